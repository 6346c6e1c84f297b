// Stand-in for the retired Dropbox Core API v1 SDK's API object (not served by any registry): the account is a local folder.
package com.dropbox.client2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.StandinAccount;

/**
 * Calls on the stand-in account (see {@link StandinAccount}). accountInfo() and the uploader's upload()
 * and finish() need a session holding a token that the stand-in issued, else they throw
 * {@link DropboxUnlinkedException}.
 */
public class DropboxAPI<S extends AndroidAuthSession> {
	private final S session;

	public DropboxAPI(S session) {
		this.session = session;
	}

	public S getSession() {
		return session;
	}

	/**
	 * No request leaves the device here: the token is checked against StandinAccount and only an
	 * email comes back, whereas the SDK's accountInfo() asks the Dropbox server.
	 */
	public Account accountInfo() throws DropboxException {
		requireLinked();
		return new Account(StandinAccount.email());
	}

	/** An uploader that reads the stream to its end; its length is not known beforehand. */
	public ChunkedUploader getChunkedUploader(InputStream is) {
		return new ChunkedUploader(is);
	}

	void requireLinked() throws DropboxUnlinkedException {
		if (!session.isLinked()) throw new DropboxUnlinkedException("session is not linked");
		if (!StandinAccount.isIssued(session.getOAuth2AccessToken())) throw new DropboxUnlinkedException("access token was not issued for this account");
	}

	/**
	 * This stub keeps only the email; the SDK's Account also has fields such as displayName, uid
	 * and quota.
	 */
	public static class Account {
		public String email;

		public Account(String email) {
			this.email = email;
		}
	}

	/** Metadata of a file in the account. */
	public static class Entry {
		/** Path in the account, starting with "/". */
		public String path;
		public long bytes;
		/** Size for people, e.g. "2.3 MB". */
		public String size;
		/** Time of the last change, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
		public String modified;
		public String rev;
		/**
		 * The SDK's Entry also has fields such as hash, mimeType and contents, which this stub
		 * leaves out.
		 */
		public boolean isDir;

		public Entry() {
		}
	}

	/**
	 * Uploads a stream in chunks into a file of the account folder's {@code .standin}; finish()
	 * then gives it its path.
	 */
	public class ChunkedUploader {
		static final int CHUNK_SIZE = 64 * 1024;

		private final InputStream stream;
		private final long total = -1;
		private File partFile;
		private long offset;
		private boolean complete;
		private volatile boolean aborted;
		private boolean uploading;

		ChunkedUploader(InputStream stream) {
			this.stream = stream;
		}

		public boolean isComplete() {
			return complete;
		}

		/** Reads the rest of the stream, reporting progress, until it ends or {@link #abort()} is called. */
		public void upload(ProgressListener listener) throws DropboxException {
			requireLinked();
			synchronized (this) {
				if (aborted) throw new DropboxPartialFileException(offset);
				uploading = true;
			}
			try {
				if (partFile == null) partFile = File.createTempFile("upload-", ".part", StandinAccount.internalDir());
				long lastReport = 0;
				long lastReported = -1;
				byte[] buf = new byte[CHUNK_SIZE];
				try (OutputStream out = new FileOutputStream(partFile, true)) {
					while (true) {
						if (aborted) {
							stream.close();
							throw new DropboxPartialFileException(offset);
						}
						int n = stream.read(buf);
						if (n < 0) break;
						out.write(buf, 0, n);
						offset += n;
						long now = System.currentTimeMillis();
						if (listener != null && now - lastReport >= listener.progressInterval()) {
							lastReport = now;
							lastReported = offset;
							listener.onProgress(offset, total);
						}
					}
				}
				stream.close();
				complete = true;
				if (listener != null && lastReported != offset) listener.onProgress(offset, total);
			} catch (IOException e) {
				throw new DropboxException(e.getMessage(), e);
			} finally {
				synchronized (this) {
					uploading = false;
					if (aborted) discardPart();
				}
			}
		}

		/**
		 * Puts the uploaded file at path in the account. When a file already has that name, the new
		 * one gets a numbered name ("a (1).mp3").
		 * @param parentRev the revision the upload replaces; null for a new file
		 */
		public Entry finish(String path, String parentRev) throws DropboxException {
			requireLinked();
			if (aborted || !complete) throw new DropboxPartialFileException(offset);

			File root = StandinAccount.dir();
			File target = new File(root, path);
			try {
				String rootPath = root.getCanonicalPath() + File.separator;
				String targetPath = target.getCanonicalPath();
				if (!targetPath.startsWith(rootPath) || (targetPath + File.separator).startsWith(StandinAccount.internalDir().getCanonicalPath() + File.separator)) {
					throw new DropboxServerException("path outside the account: " + path);
				}
				File parent = target.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new DropboxServerException("cannot make folder " + parent);
				}
				String name = target.getName();
				int dot = name.lastIndexOf('.');
				String base = dot > 0 ? name.substring(0, dot) : name;
				String ext = dot > 0 ? name.substring(dot) : "";
				for (int i = 1; target.exists(); i++) {
					target = new File(parent, base + " (" + i + ")" + ext);
				}
				if (!partFile.renameTo(target)) {
					throw new DropboxServerException("cannot store " + target);
				}

				Entry res = new Entry();
				res.path = "/" + target.getCanonicalPath().substring(rootPath.length()).replace(File.separatorChar, '/');
				res.bytes = target.length();
				res.size = readableSize(res.bytes);
				SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				res.modified = format.format(new Date(target.lastModified()));
				// Here the rev is built locally from the file's modified time and size in hex; the
				// Dropbox service issues its own revision ids.
				res.rev = Long.toHexString(target.lastModified()) + Long.toHexString(res.bytes);
				res.isDir = false;
				return res;
			} catch (IOException e) {
				throw new DropboxException(e.getMessage(), e);
			}
		}

		/** Stops the upload; a running or later upload() throws DropboxPartialFileException. */
		public void abort() {
			aborted = true;
			synchronized (this) {
				if (!uploading) discardPart();
			}
		}

		private void discardPart() {
			if (partFile != null) {
				partFile.delete();
			}
		}
	}

	static String readableSize(long bytes) {
		if (bytes < 1024) return bytes + " bytes";
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = -1;
		do {
			value /= 1024;
			unit++;
		} while (value >= 1024 && unit < units.length - 1);
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}
}
