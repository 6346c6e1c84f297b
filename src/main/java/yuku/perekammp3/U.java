/*
 * Collects static helpers in four groups: recording-directory paths taken from preferences, short
 * display strings for durations and sizes, the two display lines for a recording's name, and
 * diagnostic dumps of the build, settings and intents. The formatting helpers share one per-thread
 * StringBuilder, clear it first, and return a new String so the builder can be reused on the next
 * call. Date display relies on Formatter, which is set up once on first use. Unit suffixes come
 * from LocaleSpecificStrings, which reads them from App.context when that class first loads, so
 * App.context must be set before any size or duration is formatted.
 */
package yuku.perekammp3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import yuku.afw.storage.Preferences;
import yuku.capjempol.HitungCapJempol;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.util.AppLog;

/**
 * Static helpers for recording paths, display formatting and diagnostics. The file-name format,
 * builders and matchers are per-thread; Formatter's date and time formats are shared by all threads.
 */
public class U {
	private static final String TAG = U.class.getSimpleName();

	private static final ThreadLocal<SimpleDateFormat> filenameFormat = new FilenameDateFormat();
	private static final ThreadLocal<StringBuilder> tmpStringBuilder = new TmpStringBuilder();
	/**
	 * Matcher objects hold state between reset and matches, so each thread needs its own; these
	 * two are package-visible so other classes can share them.
	 */
	static final ThreadLocal<Matcher> originalTimestampMatcher = new OriginalTimestampMatcher();
	static final ThreadLocal<Matcher> extensionMatcher = new ExtensionMatcher();

	/** 
	 * Create a new filename in the recording directory, 
	 * with the name <code>recording-YYYYMMDD-hhmmss.ext</code>.
	 */
	public static String getNewRecordingFilename(RecordSettings.FileType fileType) {
		// Also creates the directory if it is missing, as a side effect of getRecordingDir.
		File recordingDir = getRecordingDir();
		// The timestamp uses the default time zone and has one-second resolution, so two calls
		// within the same second give the same path.
		final String filename = "recording-" + filenameFormat.get().format(new Date()) + "." + fileType.extension;
		return new File(recordingDir, filename).getAbsolutePath();
	}

	public static File getRecordingDir() {
		// Returns null when the user has never picked a folder, and that selects the default
		// below.
		final String folder = Preferences.getString(App.context.getString(R.string.pref_recordingDir_key));
		File res;
		if (folder == null) {
			res = getDefaultRecordingDir();
		} else {
			res = new File(folder);
		}
		
		// mkdirs also creates any missing parent folders. The path is returned whether or not
		// creation succeeded.
		if (!res.exists()) {
			res.mkdirs();
		}
		return res;
	}

	public static boolean isDefaultRecordingDir() {
		// Compares absolute path strings. Going through getRecordingDir may create the chosen
		// folder.
		return getRecordingDir().getAbsolutePath().equals(getDefaultRecordingDir().getAbsolutePath());
	}

	public static File getDefaultRecordingDir() {
		// Only builds the path; unlike getRecordingDir, it does not create the folder.
		File res = new File(Environment.getExternalStorageDirectory(), "Recordings");
		return res;
	}

	/**
	 * Helper that formats a number of seconds into hh:mm:ss format.
	 * hh: is omitted if duration < 1 hrs.
	 */
	public static String formatDuration(final long durSeconds) {
		// The builder is shared with the other format methods on this thread, so it must be
		// emptied before each use.
		StringBuilder sb = tmpStringBuilder.get();
		sb.setLength(0);
		
		// Under one minute, the minutes field is always "00": 7 gives "00:07" and 45 gives
		// "00:45".
		if (durSeconds < 10) {
			sb.append("00:0").append(durSeconds);
		} else if (durSeconds < 60) {
			sb.append("00:").append(durSeconds);
		} else if (durSeconds < 3600) { // < 1 hour
			// Example: 754 s gives mins 12 and secs 34, so the result is "12:34". Both fields are
			// padded to two digits.
			final long mins = durSeconds / 60;
			final long secs = durSeconds - mins * 60;
			if (mins < 10) sb.append('0');
			sb.append(mins);
			sb.append(':');
			if (secs < 10) sb.append('0');
			sb.append(secs);
		} else {
			// Example: 3725 s gives hrs 1, mins (3725-3600)/60 = 1 and secs 5, so the result is
			// "1:01:05". The hours field is not padded.
			final long hrs = durSeconds / 3600;
			final long mins = (durSeconds - hrs * 3600) / 60;
			final long secs = durSeconds % 60;
			sb.append(hrs).append(':');
			if (mins < 10) sb.append('0');
			sb.append(mins).append(':');
			if (secs < 10) sb.append('0');
			sb.append(secs);
		}
		
		return sb.toString();
	}

	public static String formatFilename(String candidate) {
		// Null gives "". Otherwise it keeps the text after the last '/': "/a/b/c.mp3" gives
		// "c.mp3", and a trailing slash gives "".
		if (candidate == null) return "";
		
		String res = candidate;
		
		int pos = res.lastIndexOf('/');
		if (pos != -1) {
			res = res.substring(pos + 1);
		}
		
		return res;
	}

	public static String formatFreeSpaceBytesRemaining(long availableBytes) {
		// Shifting right by 20 divides by 1,048,576 and drops the remainder, so 1,572,864 bytes
		// gives 1 MB.
		long availableMB = availableBytes >> 20;

		StringBuilder sb = tmpStringBuilder.get();
		sb.setLength(0);

		// Values from 1000 to 1023 MB are shown as "1.0" GB, so the MB form never has more than
		// three digits.
		if (availableMB < 1000) { // < 1000 MB
			sb.append(availableMB).append(' ').append(LocaleSpecificStrings.size_mb);
		} else if (availableMB < 1024) { // >= 1000 MB but < 1 GB
			sb.append("1.0 ").append(LocaleSpecificStrings.size_gb);
		} else { // >= 1 GB
			// The result is cut to one decimal, not rounded: 1536 MB gives 1536*10/1024 = 15, then
			// 15/10.0f = 1.5.
			sb.append(availableMB * 10 / 1024 / 10.0f).append(' ').append(LocaleSpecificStrings.size_gb);
		}

		return sb.toString();
	}

	public static String formatFreeSpaceDurationRemaining(long availableBytes, long estimatedOutputBytesPerSecond) {
		// Uses integer division and truncates. A rate of zero throws ArithmeticException. Example:
		// 90,000,000 bytes at 16,000 B/s gives 5625 s, which is 93 minutes.
		int availableMin = (int) (availableBytes / estimatedOutputBytesPerSecond / 60);
		
		String res;
		if (availableMin < 1) {
			res = LocaleSpecificStrings.duration_less_than_min;
		} else {
			StringBuilder sb = tmpStringBuilder.get();
			sb.setLength(0);

			// 45 min gives "45" plus duration_mins. 135 min gives h = 2 and 15 left over, joined
			// with duration_h and duration_m. 720 min gives "12" plus duration_hours.
			if (availableMin < 60) { // < 1 hour
				sb.append(availableMin).append(LocaleSpecificStrings.duration_mins);
			} else if (availableMin < 600) { // >= 1 hour  but < 10 hours
			 	int h = availableMin / 60;
				sb.append(h).append(LocaleSpecificStrings.duration_h).append(' ').append(availableMin - h * 60).append(LocaleSpecificStrings.duration_m);
			} else {
				sb.append(availableMin / 60).append(' ').append(LocaleSpecificStrings.duration_hours);
			}
			res = sb.toString();
		}
		
		return res;
	}

	public static String formatOutputSize(long size) {
		StringBuilder sb = tmpStringBuilder.get();
		sb.setLength(0);

		// Below 1,024,000 bytes the value is shown in whole kB, truncated: 5000 bytes gives 4.
		if (size < 1000 * 1024) { // < 1000 kB
			sb.append(size / 1024).append(' ').append(LocaleSpecificStrings.size_kb);
		} else if (size < 1024 * 1024) { // >= 1000 kB but < 1 MB
			sb.append("1.0 ").append(LocaleSpecificStrings.size_mb);
		} else { // >= 1 MB
			// One decimal, truncated: 3,670,016 bytes gives 36,700,160/1024/1024 = 35, which is
			// shown as 3.5.
			sb.append(size * 10 / 1024 / 1024 / 10.0f).append(' ').append(LocaleSpecificStrings.size_mb);
		}

		return sb.toString();
	}
	
	public static void replaceUrlSpansWithBridgePage(Spannable text) {
		// Each URLSpan is replaced by a UrlClickSpan with the same range and flags. Taps then open
		// a confirmation step instead of following the link directly.
		URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
		if (spans != null) {
			for (URLSpan span: spans) {
				final String url = span.getURL();
				int start = text.getSpanStart(span);
				int end = text.getSpanEnd(span);
				int flags = text.getSpanFlags(span);
				
				text.removeSpan(span);
				text.setSpan(new UrlClickSpan(url), start, end, flags);
			}
		}
	}

	/**
	 * Replaces original timestamp pattern from the filename with a date and a
	 * time. The date and time are formatted in a "pretty" format (the lengthy
	 * format), according to the user's locale. If the formatted date is today's
	 * date, then the 'today' string is appended to the date.
	 * 
	 * <p>
	 * If such pattern is not used in the filename, then an informational
	 * sentence is placed instead.
	 * 
	 * @return a pair of the two formatted lines and whether the original name was kept.
	 */
	public static Pair<String[], Boolean> formatRecordingFilename(String origName, Date lastModified, boolean isRecording) {
		// Runs only once per process. Today's date is formatted anew at every call.
		Formatter.initFormatter(App.context);

		// res[0] is the headline (a date, or the name) and res[1] is the detail line.
		String[] res = new String[2]; 
		
		// Pattern: recording-yyyymmdd-hhmmss.ext
		
		Matcher m = originalTimestampMatcher.get();
		// matches() needs the whole string to fit the pattern. A name with a folder part in front
		// therefore falls through to the else branch.
		m.reset(origName);
		if (m.matches()) {
			String date = Formatter.formatDate.format(lastModified);
			// Today is detected by comparing the two formatted strings, so it means the same
			// calendar day as the long date format shows it.
			if (date.equals(Formatter.formatDate.format(new Date()))) { // today
				res[0] = date + " " + App.context.getString(R.string.pattern_today);
			} else {
				res[0] = date;
			}
			
			res[1] = App.context.getString(R.string.list_format_pretty_time, Formatter.formatTime.format(lastModified));
			
			// false means the name was replaced by the date.
			return Pair.create(res, false);
		} else {
			res[0] = origName;
			
			// remove extension
			if (!isRecording) {
				// p >= 1 keeps names such as ".mp3" whole. The ending is stripped only if it fully
				// matches a known extension, ignoring case. While a file is still recording, its
				// extension is kept.
				int p = origName.lastIndexOf('.');
				if (p >= 1) {
					String extension = origName.substring(p + 1);
					m = extensionMatcher.get();
					m.reset(extension);
					if (m.matches()) {
						res[0] = origName.substring(0, p);
					}
				}
			}
			
			// A custom name gets both the date and the time on the detail line.
			res[1] = App.context.getString(R.string.list_format_pretty, Formatter.formatDate.format(lastModified), Formatter.formatTime.format(lastModified));
			
			return Pair.create(res, true);
		}
	}

	public static String getBuildAndVersion() {
		final PackageInfo pi;
		try {
			pi = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package should always be found, so this failure is rethrown unchecked
			// rather than declared.
			throw new RuntimeException(e);
		}

		// A new format on every call keeps this method off the shared per-thread state. The output
		// includes the zone offset.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

		StringBuilder res = new StringBuilder();

		res.append("app.packageName=").append(pi.packageName).append('\n');
		res.append("app.versionCode=").append(pi.versionCode).append('\n');
		res.append("app.versionName=").append(pi.versionName).append('\n');
		res.append("app.commitHash=").append(App.context.getString(R.string.commit_hash)).append('\n');
		res.append("app.dist=").append(App.context.getString(R.string.dist)).append('\n');

		res.append("app.firstInstallTime=").append(fmt.format(new Date(pi.firstInstallTime))).append('\n');
		// lastUpdateTime is passed as a long. DateFormat.format(Object) accepts a Number and
		// treats it as epoch milliseconds.
		res.append("app.lastUpdateTime=").append(fmt.format(pi.lastUpdateTime)).append('\n');
		// Adds its own key=value line, ending in a newline, like the lines around it.
		res.append(getCapJempol());
		res.append("build.board=").append(Build.BOARD).append('\n');
		res.append("build.brand=").append(Build.BRAND).append('\n');
		res.append("build.cpu_abi=").append(Build.CPU_ABI).append('\n');
		res.append("build.cpu_abi2=").append(Build.CPU_ABI2).append('\n');
		res.append("build.device=").append(Build.DEVICE).append('\n');
		res.append("build.display=").append(Build.DISPLAY).append('\n');
		res.append("build.fingerprint=").append(Build.FINGERPRINT).append('\n');
		res.append("build.host=").append(Build.HOST).append('\n');
		res.append("build.id=").append(Build.ID).append('\n');
		res.append("build.model=").append(Build.MODEL).append('\n');
		res.append("build.product=").append(Build.PRODUCT).append('\n');
		res.append("build.tags=").append(Build.TAGS).append('\n');
		res.append("build.type=").append(Build.TYPE).append('\n');
		res.append("version.sdk_int=").append(Build.VERSION.SDK_INT).append('\n');
		res.append("version.release=").append(Build.VERSION.RELEASE).append('\n');
		res.append("version.incremental=").append(Build.VERSION.INCREMENTAL).append('\n');

		return res.toString();
	}

	private static String getCapJempol() {
		StringBuilder res = new StringBuilder();
		res.append("app.capjempol=").append(HitungCapJempol.compute(App.context)).append('\n');
		return res.toString();
	}

	/**
	 * Mult = e^(dB/8.685889638079999)
	 */
	public static float dbToMult(float dB) {
		// Example: 0 dB gives 1.0. A larger dB gives a larger multiplier, and a negative dB gives
		// one below 1.
		return (float) Math.exp(dB / 8.685889638079999);
	}
	
	/**
	 * Inverse of {@link #dbToMult(float)}
	 */
	public static float multToDb(float mult) {
		// A mult of 0 gives negative infinity, and a negative mult gives NaN.
		return (float) (Math.log(mult) * 8.685889638079999);
	}

	/**
	 * Handy function to compare two objects, including those which may be null
	 */
	public static boolean equals(Object o1, Object o2) {
		// Returns true when both arguments are the same reference or both are null. If only o1 is
		// null, it returns false. Otherwise the result comes from o1.equals.
		if (o1 == o2) return true;
		if (o1 == null) return false;
		return o1.equals(o2);
	}

	public static void scanMedia(String filename) {
		AppLog.d(TAG, "Asking MediaScanner to scan " + filename);
		// The scan runs asynchronously and no MIME type is supplied. The callback only logs the
		// resulting URI.
		MediaScannerConnection.scanFile(App.context, new String[] { filename }, null, (scanPath, scanUri) -> AppLog.d(TAG, "MediaScanner onScanCompleted. uri=" + scanUri));
	}

	/**
	 * Use this to combine the components of an error code into a single long value.
	 */
	public static long errorCode(int category, int errorCode) {
		// The category fills the high 32 bits and the code the low 32. The mask stops a negative
		// code from sign-extending over the category: category 2 with code -1 gives
		// 0x00000002FFFFFFFF.
		return ((long) category << 32) | ((long) errorCode & 0xffffffffL);
	}

	public static String dumpSettingsExceptSensitive() {
		StringBuilder res = new StringBuilder();

		Map<String, ?> keyValues = Preferences.getAll();

		List<String> keys = new ArrayList<>(keyValues.keySet());
		// Sorting the keys makes the dump order repeatable from one run to the next.
		Collections.sort(keys);
		for (String key: keys) {
			// Keys containing "uniqueId" are left out entirely. Keys ending in "_secret" are
			// listed, but with their value masked.
			if (key.contains("uniqueId")) continue;

			Object value = keyValues.get(key);
			res.append(key).append(" = ");

			if (value == null) {
				res.append("(null)");
			} else {
				String shown = value.toString();
				if (key.endsWith("_secret")) {
					// "." matches each character except line terminators, so the mask has the same
					// length as the value.
					shown = shown.replaceAll(".", "*");
				}

				// Each line reads like "key = (Float) 1.5": the runtime type's simple name, then
				// its toString.
				res.append("(").append(value.getClass().getSimpleName()).append(") ")
					.append(shown);
			}

			res.append('\n');
		}

		return res.toString();
	}

	public static void dumpIntent(Intent intent, String sourceName) {
		AppLog.d(TAG, "Got intent via " + sourceName);
		// A null intent is logged and nothing more is read from it.
		if (intent == null) {
			AppLog.d(TAG, "  intent is null");
			return;
		}

		AppLog.d(TAG, "  action: " + intent.getAction());
		AppLog.d(TAG, "  data uri: " + intent.getData());
		AppLog.d(TAG, "  component: " + intent.getComponent());
		AppLog.d(TAG, "  flags: 0x" + Integer.toHexString(intent.getFlags()));
		AppLog.d(TAG, "  mime: " + intent.getType());
		Bundle extras = intent.getExtras();
		// Logs the number of extras, then one line per key below it.
		AppLog.d(TAG, "  extras: " + (extras == null? "null": extras.size()));
		if (extras != null) {
			for (String extraKey: extras.keySet()) {
				AppLog.d(TAG, "    " + extraKey + " = " + extras.get(extraKey));
			}
		}
	}

	public static String inputStreamUtf8ToString(InputStream inputStream) throws IOException {
		return inputStreamToString(inputStream, "utf-8");
	}

	public static String inputStreamToString(InputStream inputStream, String charset) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int readCount;

		// Reads until read returns -1 and holds the whole stream in memory. The stream is left
		// open for the caller to close.
		while ((readCount = inputStream.read(buffer)) >= 0) {
			baos.write(buffer, 0, readCount);
		}

		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		return new String(baos.toByteArray(), charset);
	}

	/**
	 * Shared by all threads and filled once per process. The locale and 24-hour setting seen at
	 * first use stay in effect until the process ends.
	 */
	static class Formatter {
		static boolean formatterInitted = false;
		static DateFormat formatDate = null;
		static DateFormat formatTime = null;
		
		/**
		 * Initializes the date and time formatters based on user's locale.
		 */
		static synchronized void initFormatter(Context context) {
			// Later calls return at once, even if the locale or the context has changed since.
			if (formatterInitted) return;
			
			formatterInitted = true;
			
			String language = Locale.getDefault().getLanguage();
			
			if (U.equals(language.toLowerCase(Locale.US), "ko")) {
				// For Korean, use the English long date format and a fixed time format.
				formatDate = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);
				
				// Follows the device's 12/24-hour setting, but with fixed US patterns.
				if (android.text.format.DateFormat.is24HourFormat(context)) {
					formatTime = new SimpleDateFormat("HH:mm", Locale.US);
				} else {
					formatTime = new SimpleDateFormat("h:mm a", Locale.US);
				}
			} else {
				// Both formats come from the context's locale and user settings.
				formatDate = android.text.format.DateFormat.getLongDateFormat(context);
				formatTime = android.text.format.DateFormat.getTimeFormat(context);
			}
		}
	}

	/**
	 * This class contains functions that exist just to help literal string arrays 
	 * built in a more natural way.
	 */
	public static class Literals {
		@SafeVarargs
		public static <E> E[] Array(E... values) {
			// Returns the varargs array itself. If the caller passes an existing array, that same
			// array is returned.
			return values;
		}
		
		public static String[] ToStringArray(Object... objs) {
			String[] res = new String[objs.length];
			
			for (int i = 0, len = res.length; i < len; i++) {
				// Null elements stay null rather than becoming the string "null".
				res[i] = objs[i] == null ? null : objs[i].toString();
			}
			
			return res;
		}
		
		@SafeVarargs
		public static <E> List<E> List(E... values) {
			// The list is fixed-size and backed by the varargs array: set works, but add or remove
			// throws.
			return Arrays.asList(values);
		}
	}

	/**
	 * Holds unit suffixes loaded from resources. Call reload to pick up new strings after they
	 * change.
	 */
	public static class LocaleSpecificStrings {
		public static String duration_hours;
		public static String duration_h;
		public static String duration_mins;
		public static String duration_m;
		public static String duration_less_than_min;
		public static String size_kb;
		public static String size_mb;
		public static String size_gb;

		static {
			// Runs on first use of this class, so App.context must already be set by then.
			reload();
		}

		public static void reload() {
			duration_hours = App.context.getString(R.string.duration_hours);
			duration_h = App.context.getString(R.string.duration_h);
			duration_mins = App.context.getString(R.string.duration_mins);
			duration_m = App.context.getString(R.string.duration_m);
			duration_less_than_min = App.context.getString(R.string.duration_less_than_min);
			
			size_kb = App.context.getString(R.string.size_kb);
			size_mb = App.context.getString(R.string.size_mb);
			size_gb = App.context.getString(R.string.size_gb);
		}
	}
}
