package yuku.perekammp3.sv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.ChunkedUploader;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxLocalStorageFullException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

import yuku.afw.storage.Preferences;
import yuku.androidcrypto.DigestType;
import yuku.androidcrypto.Digester;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.PlaybackActivity;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.br.BootCompletedOrUpgradeOrDelayAlarmReceiver;
import yuku.perekammp3.br.ConnectivityChangeReceiver;
import yuku.perekammp3.model.FileIdentifier;
import yuku.perekammp3.model.UploadEntry;
import yuku.perekammp3.model.UploadEntry.Status;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;

public class UploadService extends Service {
	static final String TAG = UploadService.class.getSimpleName();

	public static final String ACTION_UPLOAD_THREAD_CHANGED = UploadService.class.getName() + ".action.UPLOAD_THREAD_CHANGED";

	static final AtomicBoolean running = new AtomicBoolean(false);
	static final AtomicBoolean rerunRequested = new AtomicBoolean(false);
	static final AtomicLong cancelledFileId = new AtomicLong(0);
	static final AtomicBoolean clearQueueFlag = new AtomicBoolean(false);
	static final AtomicInteger abortFlag = new AtomicInteger(0);

	static Pair<ChunkedUploader, FileIdentifier> currentUpload;

	static class UploadThread extends Thread {
		final String TAG = UploadThread.class.getSimpleName();
		final UploadService service;

		UploadThread(final UploadService service) {
			this.service = service;
			setName("UploadThread");
		}

		@Override public void run() {
			PowerManager pm = (PowerManager) service.getSystemService(POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Uploading recordings");
			wl.acquire();

			App.getLbm().sendBroadcast(new Intent(ACTION_UPLOAD_THREAD_CHANGED));

			try {
				ConnectivityChangeReceiver.setEnabled(true);

				// Start requests that arrive while a pass is running set rerunRequested again, so
				// this loop makes another pass and picks up entries queued after the previous
				// database read. Each start request therefore costs at most one extra pass.
				while (rerunRequested.getAndSet(false)) { // atomically test rerunRequested flag and reset it to false
					AppLog.d(TAG, "calling run2");
					processQueue();
				}
			} finally {
				// running is reset in finally, so the next onStartCommand creates a fresh thread
				// even if processQueue throws.
				running.set(false);
				uploadThread = null;
				wl.release();

				App.getLbm().sendBroadcast(new Intent(ACTION_UPLOAD_THREAD_CHANGED));

				NotificationManagerCompat.from(service).cancel("upload_service", 1);

				// sudah beres
				if (!hasPendingUploads()) {
					// The receiver stays enabled while entries remain, so a restored connection
					// can restart uploading.
					AppLog.d(TAG, "@@run Disabling connectivity change receiver because of no pending uploads");
					ConnectivityChangeReceiver.setEnabled(false);
				}
			}

			AppLog.d(TAG, "stopping self");
			service.stopSelf();
		}

		private void processQueue() {
			final NotificationManagerCompat nm = NotificationManagerCompat.from(service);
			ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// reset cancel flag
			cancelledFileId.set(0);
			clearQueueFlag.set(false);

			final List<UploadEntry> queue = InternalDb.get().listStartedOrQueuedUploadEntriesForProvider("dropbox");
			AppLog.d(TAG, "Queue size is " + queue.size());

			while (queue.size() > 0) {
				UploadEntry ue = queue.remove(0);
				final FileIdentifier fi = InternalDb.get().getFileIdentifierById(ue.file_id);
				if (fi == null) {
					AppLog.e(TAG, "UploadEntry has stale file_id");
					InternalDb.get().deleteUploadEntryById(ue._id);
					continue;
				}

				// Without a connection the pass stops and the remaining entries stay in the
				// database. The retry alarm or the connectivity receiver restarts the service
				// later.
				if (!ConnectivityChangeReceiver.isConnectionOk(cm, null)) {
					scheduleRetryAlarm();
					break;
				}

				AppLog.d(TAG, "Going to upload " + fi);

				final File file = service.findFile(fi);
				if (file == null) {
					AppLog.w(TAG, "file can't be located for fi: " + fi);
					// The recording can no longer be found, so its identifier and all of its
					// upload entries are dropped.
					InternalDb.get().deleteFileIdentifierByIdWithItsUploadEntries(fi._id);
					continue;
				}

				final String authToken = Preferences.getString(Prefkey.dropbox_access_token_secret);
				if (authToken == null) {
					AppLog.e(TAG, "Dropbox not logged in.");
					// Breaking here leaves every remaining entry queued for a later run.
					break;
				}

				if (!Preferences.getBoolean(R.string.pref_dropboxUploadEnabled_key, R.bool.pref_dropboxUploadEnabled_default)) {
					AppLog.e(TAG, "Dropbox upload not enabled.");
					break;
				}

				Notification notification = service.buildNotification(file)
					.setProgress((int) fi.size, 0, false)
					.build();
				nm.notify("upload_service", 1, notification);

				final DropboxAPI api = new DropboxAPI(new AndroidAuthSession(SettingsV11Activity.DropboxFragment.getAppKeyPair(), authToken));

				// The entry is marked started before uploading. If the process dies, it stays
				// started and listStartedOrQueuedUploadEntriesForProvider returns it again on the
				// next run.
				ue.status = Status.started;
				final StartedInfo startedInfo = new StartedInfo(0, fi.size);
				ue.info = App.getGson().toJson(startedInfo);
				InternalDb.get().updateUploadEntry(ue);

				// check again, if it is deleted before above queries
				if (takeClearQueueFlag()) {
					AppLog.d(TAG, "Clearing upload queue in ram");
					// cancelUpload(null) deletes no database entries (the discard dialog deletes them
					// itself, and after a lost connection they stay for a later pass), so only the
					// in-memory list is cleared here.
					queue.clear();
					continue;
				}

				if (isCancelled(fi)) {
					AppLog.d(TAG, "Starting upload of " + fi + " is cancelled because of cancel flag");
					continue;
				}

				try {
					Entry entry = service.uploadFile(api, ue, fi, file, startedInfo, nm);
					if (entry != null) {
						ue.status = Status.finished;
						final FinishedInfo finishedInfo = new FinishedInfo(entry);
						ue.info = App.getGson().toJson(finishedInfo);
						InternalDb.get().updateUploadEntry(ue);

						// reset retry counter since we had one successful upload
						clearRetryAlarm();
					} else {
						// entry is null, which probably means the upload is cancelled
						// we don't care at this point. An error means error.
						startedInfo.errorCode = 1;
						// The status stays started, so this entry is retried on the next pass.
						// errorCode 1 marks an incomplete or cancelled upload.
						startedInfo.errorMessage = service.getString(R.string.error_upload_incomplete);
						ue.info = App.getGson().toJson(startedInfo);
						InternalDb.get().updateUploadEntry(ue);
					}

					AppLog.d(TAG, "upload complete (can be completed or broken in the middle): " + ue);
				} catch (IOException e) {
					AppLog.e(TAG, "@@uploadOne io exception", e);
					// errorCode 2 marks an IO failure. The entry stays started and is retried
					// later.
					startedInfo.errorCode = 2;
					startedInfo.errorMessage = errorMessage(e);
					ue.info = App.getGson().toJson(startedInfo);
					InternalDb.get().updateUploadEntry(ue);
				} catch (DropboxException e) {
					AppLog.e(TAG, "@@uploadOne dropbox exception when finishing", e);
					// errorCode 3 marks a Dropbox failure, including the fatal ones rethrown from
					// uploadFile.
					startedInfo.errorCode = 3;
					startedInfo.errorMessage = errorMessage(e);
					ue.info = App.getGson().toJson(startedInfo);
					InternalDb.get().updateUploadEntry(ue);
				}
			}
		}
	}

	static String errorMessage(final Exception e) {
		final String m = e.getMessage();
		// When the message is empty, the exception class name is used, so the stored error text is
		// never blank.
		return TextUtils.isEmpty(m)? e.getClass().getSimpleName(): m;
	}

	static UploadThread uploadThread;

	/**
	 * Any bind attempt ends in a NullPointerException.
	 */
	@Override public IBinder onBind(final Intent arg0) {
		// binding is not supported
		throw null;
	}

	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		rerunRequested.set(true);
		// rerunRequested must be set before running is tested. That way a thread already inside
		// the loop sees the request even when no new thread is created here.
		boolean previouslyRunning = running.getAndSet(true);

		if (!previouslyRunning) {
			AppLog.d(TAG, "Upload thread created");
			uploadThread = new UploadThread(this);
			uploadThread.start();
		} else {
			AppLog.d(TAG, "Upload thread is already running");
		}

		// With START_STICKY the system may restart the service with a null intent. The intent is
		// never read, so that only triggers another pass.
		return START_STICKY;
	}

	@Override public void onDestroy() {
		super.onDestroy();

		AppLog.d(TAG, "@@onDestroy");
	}

	/**
	 * This value indicates whether the upload thread is still being run.
	 *
	 * It is set to true in {@link #onStartCommand(Intent, int, int)} before the upload thread is created,
	 * so {@link #uploadThread} may still be null when this returns true.
	 */
	public static boolean isRunning() {
		return running.get();
	}

	/**
	 * Queues the given recording file for upload and starts the upload service,
	 * if logged in to Dropbox and the auto upload option is on.
	 */
	public static void triggerUpload(File file) {
		// Not logged in means cannot upload. Do not upload.
		if (Preferences.getString(Prefkey.dropbox_access_token_secret) == null) {
			AppLog.d(TAG, "[Trigger upload new recordings] not triggering because access token is null");
			return;
		}

		// check if auto upload option is on?
		if (!Preferences.getBoolean(R.string.pref_dropboxAutoUpload_key, R.bool.pref_dropboxAutoUpload_default)) {
			AppLog.d(TAG, "[Trigger upload new recordings] not triggering because auto upload option is off");
			return;
		}

		FileIdentifier fi = createFileIdentifier(file, U.getRecordingDir());

		if (fi != null) {
			InternalDb.get().addForUpload(fi, "dropbox");
			startUploadService();
		} else {
			AppLog.e(TAG, "[Trigger upload new recordings] file identitier can't be made, so not uploading file " + file);
		}
	}

	public static void startUploadService() {
		Intent intent = new Intent(App.context, UploadService.class);
		App.context.startService(intent);
	}

	private File findFile(final FileIdentifier fi) {
		File file = new File(fi.filename_abs);
		// The absolute path is tried first. The relative path is then resolved against the current
		// recording directory, so a moved recording directory still matches.
		if (fileMatchesIdentifier(file, fi)) {
			return file;
		}

		if (fi.filename_rel != null) {
			file = new File(U.getRecordingDir(), fi.filename_rel);
			if (fileMatchesIdentifier(file, fi)) {
				return file;
			}
		}

		return null;
	}

	/**
	 * @return null if the absolute path is not under recordingDir.
	 */
	private static String relativePath(File file, File recordingDir) {
		final String filename_rel = recordingDir.toURI().relativize(file.toURI()).getPath();
		// relativize returns the file URI unchanged when it is not under recordingDir, and that
		// path begins with "/".
		if (filename_rel != null && filename_rel.startsWith("/")) {
			return null; // recordingDir is not an ancestor of file
		}
		return filename_rel;
	}

	/**
	 * @return null if the partial sha1 of the file can't be calculated.
	 */
	public static FileIdentifier createFileIdentifier(File file, File recordingDir) {
		final String filename_rel = relativePath(file, recordingDir);

		final String sha1_partial = partialSha1(file, file.length());
		if (sha1_partial == null) return null;

		FileIdentifier res = new FileIdentifier();
		res.filename_rel = filename_rel;
		res.filename_abs = file.getAbsolutePath();
		res.size = file.length();
		res.sha1_partial = sha1_partial;
		return res;
	}

	/** @return the {@link FileIdentifier} from the database if found, otherwise null. */
	/*nullable*/ public static FileIdentifier findIdentifier(File file, File recordingDir) {
		final String filename_rel = relativePath(file, recordingDir);

		List<FileIdentifier> candidates = InternalDb.get().listFileIdentifiersByFilename(filename_rel, file.getAbsolutePath());
		final long fileSize = file.length();
		for (FileIdentifier candidate : candidates) {
			// Sizes are compared first, so the partial hash is computed only for candidates of the
			// same length.
			if (candidate.size == fileSize) {
				String sha1_partial = partialSha1(file, fileSize);
				if (sha1_partial != null && sha1_partial.equals(candidate.sha1_partial)) {
					return candidate;
				}
			}
		}

		return null;
	}

	public static boolean fileMatchesIdentifier(File file, FileIdentifier fi) {
		if (!file.exists() || !file.canRead()) {
			AppLog.d(TAG, "file " + file + " not exists or cannot read");
			return false;
		}

		final long fileSize = file.length();
		if (fileSize != fi.size) {
			AppLog.d(TAG, "file " + file + " has size " + fileSize + " not " + fi.size);
			return false;
		}

		final String chk = partialSha1(file, fileSize);
		if (chk == null) return false;
		if (!chk.equals(fi.sha1_partial)) {
			AppLog.d(TAG, "file " + file + " has sha1_partial " + chk + " not " + fi.sha1_partial);
			return false;
		}

		AppLog.d(TAG, "checkFile true " + file.getAbsolutePath() + " " + fi.size + " " + fi.sha1_partial);
		return true;
	}

	/**
	 * Hashes the first and last 32 KB of the file together with its size.
	 *
	 * @return the encoded sha1 partial, or null on io error
	 */
	static String partialSha1(File file, long fileSize) {
		final int PART_SIZE = 32768;

		try (final RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			final byte[] sha1;

			if (fileSize <= PART_SIZE) {
				// The cast cannot overflow because fileSize is at most 32768 here. An empty file
				// hashes an empty buffer.
				byte[] buf = new byte[((int) fileSize)];
				raf.readFully(buf);
				sha1 = Digester.digest(DigestType.SHA1, buf);
			} else { // (fileSize > PART_SIZE)
				byte[] buf = new byte[PART_SIZE];
				raf.readFully(buf);
				final MessageDigest digest = DigestType.SHA1.getMessageDigest();
				assert digest != null;
				digest.update(buf);
				// For a 40000-byte file, bytes 0 to 32767 and 7232 to 39999 are hashed (the two
				// parts overlap), then the text "40000". For files of up to 32768 bytes the size
				// is not mixed in.
				raf.seek(fileSize - PART_SIZE);
				raf.readFully(buf);
				digest.update(buf);
				digest.update(("" + fileSize).getBytes());
				sha1 = digest.digest();
			}

			return Digester.encode(sha1);
		} catch (IOException ex) {
			AppLog.e(TAG, "@@getPartialSha1 file " + file + " io exception");
		}

		return null;
	}


	public static boolean hasPendingUploads() {
		return InternalDb.get().countStartedOrQueuedUploadEntriesForProvider("dropbox") > 0;
	}

	public static void cancelUpload(final FileIdentifier fi) {
		if (fi != null) { // null means clear all
			// remove the queued or started upload entry
			InternalDb.get().deleteLatestQueuedOrStartedUploadEntryForFileIdentifierById("dropbox", fi._id);
		}

		// mark it so that when we get to that entry, we know we have cancelled it
		if (fi == null) {
			// Long.MIN_VALUE is the value isCancelled treats as cancelling every file.
			cancelledFileId.set(Long.MIN_VALUE);
			clearQueueFlag.set(true);
		} else {
			cancelledFileId.set(fi._id);
		}

		// also abort if it is currently uploading
		final Pair<ChunkedUploader, FileIdentifier> currentUpload2 = currentUpload;
		if (currentUpload2 != null) {
			// clear all OR this is the one we are currently uploading
			if (fi == null || fi._id == currentUpload2.second._id) {
				// abort runs on its own thread so the caller does not wait for it.
				new Thread(() -> abortUpload(currentUpload2)).start();
			}
		}
		// however, we can still set the abortFlag since if chunkedUploader is (about to be) aborted,
		// this flag will be respected by the retry wait in uploadFile.
		abortFlag.set(1);
	}

	private static void abortUpload(final Pair<ChunkedUploader, FileIdentifier> currentUpload2) {
		currentUpload2.first.abort();
	}

	/**
	 * @return true if we need to cancel this upload, false if can continue
	 */
	static boolean isCancelled(final FileIdentifier fi) {
		// The flag is consumed when it matches and is checked twice per file, before and after the
		// chunk loop. So a cancel is honoured once; one for another file stays for that file.
		// Long.MIN_VALUE, set by cancelUpload(null), matches every file.
		final long cancelledFileId2 = cancelledFileId.get();
		return (cancelledFileId2 == Long.MIN_VALUE || cancelledFileId2 == fi._id) && cancelledFileId.compareAndSet(cancelledFileId2, 0); // reset
	}

	static boolean takeClearQueueFlag() {
		return clearQueueFlag.getAndSet(false);
	}

	public static void forgetFile(final File file) {
		final FileIdentifier fi = UploadService.findIdentifier(file, U.getRecordingDir());
		if (fi != null) {
			cancelUpload(fi);
			InternalDb.get().deleteFileIdentifierByIdWithItsUploadEntries(fi._id);
		}
	}

	public static void updateFileIdentifierPath(FileIdentifier fi, File newFile) {
		fi.filename_rel = relativePath(newFile, U.getRecordingDir());
		fi.filename_abs = newFile.getAbsolutePath();
		InternalDb.get().updateFileIdentifier(fi);
	}

	static void scheduleRetryAlarm() {
		int counter = Preferences.getInt(Prefkey.upload_retry_delay_counter, 0);

		// Example: counter 3 gives 60000 << 3 = 480000 ms, which is 8 minutes. From counter 8 on,
		// the delay is 60000 << 8 = 15360000 ms, or 256 minutes. The stored counter keeps growing
		// past 8.
		long delay = 60000L << Math.min(counter, 8); // when counter is 0, delay is 1 minute; from count 8 on the delay stays at about 4 hours
		AppLog.d(TAG, "@@setDelayAlarm alarm set for " + delay / 60000L + " minutes");

		AlarmManager am = (AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, BootCompletedOrUpgradeOrDelayAlarmReceiver.pendingIntentForDelayAlarm());

		Preferences.setInt(Prefkey.upload_retry_delay_counter, counter + 1);
	}

	static void clearRetryAlarm() {
		AppLog.d(TAG, "@@clearDelayAlarm alarm cleared");

		// 1. clear the alarm
		AlarmManager am = (AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(BootCompletedOrUpgradeOrDelayAlarmReceiver.pendingIntentForDelayAlarm());

		// 2. reset to 0 the retry counter, so that if somehow failed we start over with the shortest delay
		Preferences.setInt(Prefkey.upload_retry_delay_counter, 0);
	}

	NotificationCompat.Builder buildNotification(final File file) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(getString(R.string.notification_uploadingTo_Dropbox));
		builder.setContentText(file.getName());
		builder.setSmallIcon(android.R.drawable.stat_sys_upload);
		builder.setOngoing(true);
		builder.setContentIntent(PlaybackActivity.pendingIntentForUploadingNotification());
		return builder;
	}

	Entry uploadFile(final DropboxAPI api, final UploadEntry ue, final FileIdentifier fi, final File file, final UploadService.StartedInfo startedInfo, final NotificationManagerCompat nm) throws DropboxPartialFileException, DropboxServerException, DropboxException, IOException {
		final Entry response;
		final String destPath = "/" + Preferences.getString(R.string.pref_dropbox_upload_folder_key, R.string.pref_dropbox_upload_folder_default) + "/" + file.getName();
		final long length = file.length();

		final FileInputStream in = new FileInputStream(file);
		final ChunkedUploader uploader = api.getChunkedUploader(in);

		// currentUpload is static so cancelUpload, running on another thread, can abort this
		// uploader. finally clears it whether the upload ends normally or by exception.
		currentUpload = Pair.create(uploader, fi); // to enable aborting

		try {
			int retryCount = 0;
			while (!uploader.isComplete()) {
				try {
					// upload the next chunk of the file
					uploader.upload(new ProgressListener() {
						@Override public void onProgress(final long newBytesUploaded, final long totalBytes) {
							AppLog.d(TAG, "upload progress " + newBytesUploaded + "/" + totalBytes + " (actual len " + length + ")");

							// save the info when you're resuming
							ue.status = Status.started;
							// Progress is saved on every callback, so the stored info shows how
							// far the upload got.
							startedInfo.bytesUploaded = newBytesUploaded; // assign to field variable
							startedInfo.bytesTotal = length;
							ue.info = App.getGson().toJson(startedInfo);
							InternalDb.get().updateUploadEntry(ue);

							Notification notification = buildNotification(file)
								.setProgress((int) length, (int) newBytesUploaded, false)
								.build();
							nm.notify("upload_service", 1, notification);
						}
					});
				} catch (DropboxException e) {
					AppLog.e(TAG, "@@uploadOne dropbox exception when uploading", e);

					// These are rethrown as fatal. processQueue catches them and records errorCode
					// 3.
					if (e instanceof DropboxUnlinkedException || e instanceof DropboxLocalStorageFullException || e instanceof DropboxPartialFileException) {
						// fatal exceptions; abort upload
						throw e;
					}

					// else non-fatal exception; retry
					retryCount++;
					// Waits grow linearly: 4, 8, 12, 16 and 20 seconds, 60 s in total. After the
					// sixth failure the loop ends with the uploader incomplete, and the method
					// returns null.
					if (retryCount <= 5) {
						final int seconds = retryCount * 4;
						// abortFlag is cleared before sleeping, so only a cancelUpload that
						// happens during this sleep stops the retries.
						abortFlag.set(0);
						SystemClock.sleep(seconds * 1000);
						if (abortFlag.getAndSet(0) != 0) {
							// abort requested when sleeping for retry. abort it.
							AppLog.d(TAG, "@@uploadOne aborted when sleeping for retry");
							break;
						}
						continue;
					}

					break;
				}
			}

			// This is checked even when every chunk went up, so a cancel arriving after the last
			// chunk still prevents finish.
			if (isCancelled(fi)) {
				AppLog.d(TAG, "@@uploadOne Upload of " + fi + " is not finished because of cancel flag");
				return null;
			}

			// upload must be finished successfully
			if (uploader.isComplete()) {
				response = uploader.finish(destPath, null);
				return response;
			}
		} finally {
			currentUpload = null;
			IOUtils.closeQuietly(in);
		}

		return null;
	}

	/**
	 * Serialized into UploadEntry.info while an entry is started. errorCode 0 means no error, 1 an
	 * incomplete upload, 2 IO and 3 Dropbox.
	 */
	public static class StartedInfo {
		public long bytesUploaded;
		public long bytesTotal;
		public int errorCode;
		public String errorMessage;

		public StartedInfo() { // for json instantiation only
		}

		public StartedInfo(final long bytesUploaded, final long bytesTotal) {
			this.bytesUploaded = bytesUploaded;
			this.bytesTotal = bytesTotal;
			this.errorCode = 0;
			this.errorMessage = null;
		}
	}

	/**
	 * Serialized into UploadEntry.info once an upload has finished, holding the Dropbox entry that
	 * finish returned.
	 */
	public static class FinishedInfo {
		public Entry entry;

		public FinishedInfo() {
		}

		public FinishedInfo(final Entry entry) {
			this.entry = entry;
		}

	}
}
