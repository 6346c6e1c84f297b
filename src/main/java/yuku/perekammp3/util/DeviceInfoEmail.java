/*
 * Builds the two parts of a feedback report, a plain-text email body and a zip attachment.
 * generateBody joins localized instruction strings with device and app diagnostics from the
 * private dump helpers, each appending into one shared StringBuilder between separator lines.
 * generateAppLogAttachment writes the AppLog snapshot as applog.txt and adds recent log files from
 * the external cache directory. It returns the zip, or null on an I/O error. Neither method needs
 * the other to run first.
 */
package yuku.perekammp3.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import yuku.afw.App;
import yuku.androidcrypto.DigestType;
import yuku.androidcrypto.Digester;
import yuku.perekammp3.R;
import yuku.perekammp3.U;

public class DeviceInfoEmail {
	public static final String TAG = DeviceInfoEmail.class.getSimpleName();

	public static String generateBody() {
		final StringBuilder sb = new StringBuilder();

		sb.append(App.context.getString(R.string.feedback_email_write));
		sb.append(App.context.getString(R.string.feedback_email_notification));
		sb.append(App.context.getString(R.string.feedback_email_java_heap));
		sb.append(App.context.getString(R.string.feedback_email_internal_log));
		sb.append(App.context.getString(R.string.feedback_email_secret_data));
		sb.append(App.context.getString(R.string.feedback_email_installer));
		sb.append("=======================\n");
		sb.append(App.context.getString(R.string.feedback_email_welcome));
		sb.append("-----------------------\n");
		sb.append(U.getBuildAndVersion());
		sb.append("-----------------------\n");
		dumpApplicationInfo(sb);
		sb.append("-----------------------\n");
		sb.append(U.dumpSettingsExceptSensitive());
		sb.append("-----------------------\n");
		dumpMountAndEnvironment(sb);
		sb.append("-----------------------\n");
		dumpNativeLib(sb);
		sb.append("=======================\n");

		return sb.toString();
	}

	private static void dumpMountAndEnvironment(StringBuilder sb) {
		sb.append("ext state = ").append(Environment.getExternalStorageState()).append('\n');
		sb.append("data dir = ").append(Environment.getDataDirectory()).append('\n');
		sb.append("ext dir = ").append(Environment.getExternalStorageDirectory()).append('\n');
		sb.append("root dir = ").append(Environment.getRootDirectory()).append('\n');

		try {
			// Each mount line is copied as is, except lines containing /asec/; a read failure
			// appends a failed line and the df step still runs.
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/mounts"), "utf-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.contains("/asec/")) {
					sb.append(line).append('\n');
				}
			}
			in.close();
		} catch (Exception e) {
			sb.append("failed: " + e.getMessage()).append('\n');
		}

		try {
			ProcessBuilder pb = new ProcessBuilder("df");
			// Merging stderr into stdout lets one reader collect both, so an error message from df
			// lands in the report like its normal output.
			final Process process = pb.redirectErrorStream(true).start();
			InputStream is = process.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.contains("/asec/")) {
					sb.append(line).append('\n');
				}
			}
			in.close();
			process.waitFor();
		} catch (Exception e) {
			sb.append("failed: " + e.getMessage()).append('\n');
		}
	}

	/**
	 * Dumps the contents of the native library directory.
	 */
	private static void dumpNativeLib(StringBuilder sb) {
		final ApplicationInfo ai = App.context.getApplicationInfo();
		final File libDir = new File(ai.nativeLibraryDir);

		sb.append("lib dir = ").append(libDir.getAbsolutePath()).append('\n');

		File[] files = libDir.listFiles();
		// listFiles returns null when the directory cannot be listed, which is reported as
		// contents: null instead of a count.
		if (files == null) {
			sb.append("contents: null").append('\n');
		} else {
			sb.append("contents: " + files.length).append('\n');
			for (File file : files) {
				// Each file line is name, size in bytes and the first 8 hex characters of its MD5,
				// or null when the digest comes back null.
				final byte[] md5 = Digester.digest(DigestType.MD5, file);
				sb.append("- ")
					.append(file.getName())
					.append(' ')
					.append(file.length())
					.append(' ')
					.append(md5 == null? "null": Digester.toHex(md5).substring(0, 8))
					.append('\n');
			}
		}
	}

	private static void dumpApplicationInfo(final StringBuilder sb) {
		PackageManager pm = App.context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(App.context.getPackageName(), 0);
			sb.append("Application info flags:");
			// flagNames and flagValues are parallel arrays: index i names the bit in
			// flagValues[i].
			final String flagNames[] = {
				"FLAG_DEBUGGABLE",
				"FLAG_EXTERNAL_STORAGE",
				"FLAG_INSTALLED",
				"FLAG_IS_DATA_ONLY",
				"FLAG_STOPPED",
				"FLAG_SYSTEM",
				"FLAG_UPDATED_SYSTEM_APP",
				"FLAG_VM_SAFE_MODE",
			};
			final int flagValues[] = {
				ApplicationInfo.FLAG_DEBUGGABLE,
				ApplicationInfo.FLAG_EXTERNAL_STORAGE,
				ApplicationInfo.FLAG_INSTALLED,
				ApplicationInfo.FLAG_IS_DATA_ONLY,
				ApplicationInfo.FLAG_STOPPED,
				ApplicationInfo.FLAG_SYSTEM,
				ApplicationInfo.FLAG_UPDATED_SYSTEM_APP,
				ApplicationInfo.FLAG_VM_SAFE_MODE,
			};
			final int flags = ai.flags;
			for (int i = 0; i < flagValues.length; i++) {
				// Each set bit adds its name after a space; flags holding only FLAG_DEBUGGABLE and
				// FLAG_INSTALLED give Application info flags: FLAG_DEBUGGABLE FLAG_INSTALLED.
				if ((flagValues[i] & flags) != 0) {
					sb.append(' ').append(flagNames[i]);
				}
			}
			sb.append('\n');
		} catch (PackageManager.NameNotFoundException e) {
			// Nothing is appended on this failure, so this section between separators stays empty.
			AppLog.e(TAG, "NameNotFoundException exception", e);
		}
	}

	/**
	 * Generate the attachment, which is a zipped file of the app log entries and the most recent log files.
	 *
	 * @return null if there was error, or the attachment file.
	 */
	public static File generateAppLogAttachment() {
		// The snapshot is taken before the zip is written, so entries logged meanwhile, including
		// an error logged below, are not in applog.txt.
		final List<AppLog.Entry> logEntries = AppLog.getEntries();

		final File cacheDir = App.context.getExternalCacheDir();
		final File tempZip = new File(cacheDir, "applog.zip");

		try (final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempZip))) {
			zos.putNextEntry(new ZipEntry("applog.txt"));

			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			final Date d = new Date();
			// Indexed by the android.util.Log priority, where 2 to 7 are VERBOSE to ASSERT; WARN,
			// which is 5, prints W.
			final char priority_chars[] = { '0', '1', 'V', 'D', 'I', 'W', 'E', 'A', '8' };

			final PrintWriter w = new PrintWriter(new PrintStream(zos, false, "utf-8"));
			final int len = logEntries.size();
			for (int i = 0; i < len; i++) {
				final AppLog.Entry logentry = logEntries.get(i);

				d.setTime(logentry.timestamp);

				w.print(sdf.format(d));
				w.print(' ');
				w.print(logentry.priority >= 0 && logentry.priority <= 8? priority_chars[logentry.priority]: '?');
				w.print(' ');
				w.print(logentry.tag);
				w.print(':');
				w.print(' ');
				w.println(logentry.msg);

				if (logentry.ex != null) {
					w.print("ex ");
					logentry.ex.printStackTrace(w);
				}
			}
			// The writer buffers text, so this flush must come before the next putNextEntry, or
			// log text would land inside the following file's entry instead of applog.txt.
			w.flush();

			// also the log dir
			final File dir = App.context.getExternalCacheDir();
			if (dir != null) {
				final File logsDir = new File(dir, "logs");
				if (logsDir.exists()) {
					File[] files = logsDir.listFiles();
					if (files != null && files.length > 0) {
						// sort according to newest date first
						Arrays.sort(files, (a, b) -> Long.signum(b.lastModified() - a.lastModified()));
						// Only the five newest files are considered; a file over 2,000,000 bytes
						// is skipped but still uses one of the five places.
						for (int i = 0, limit = Math.min(files.length, 5); i < limit; i++) {
							final File logFile = files[i];
							if (logFile.length() <= 2_000_000) {
								zos.putNextEntry(new ZipEntry(logFile.getName()));
								FileUtils.copyFile(logFile, zos);
							}
						}
					}
				}
			}

			zos.closeEntry();
			zos.close();

			return tempZip;
		} catch (IOException e) {
			AppLog.e(TAG, "Error in creating applog.zip", e);
			return null;
		}
	}
}
