/*
 * Writes timestamped log lines to a new text file under the app's external cache logs directory,
 * one file for the process-wide instance. getInstance creates that instance lazily with
 * double-checked locking, and the constructor opens the file and starts a DispatchQueue. log hands
 * each entry to that queue, so writing and flushing happen on its thread in posting order.
 */
package yuku.perekammp3.filelog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

import yuku.perekammp3.App;
import yuku.perekammp3.filelog.time.FastDateFormat;

public class FileLog {
	private static volatile FileLog instance = null;

	/**
	 * Indexed by level, so only levels 0 to 7 are accepted; levels 2 to 7 print V, D, I, W, E and
	 * A.
	 */
	private static final String[] LEVELS = {
			" 0/",
			" 1/",
			" V/",
			" D/",
			" I/",
			" W/",
			" E/",
			" A/",
	};

	private OutputStreamWriter writer = null;
	private FastDateFormat dateFormat = null;
	private DispatchQueue dispatchQueue = null;
	private File logFile = null;

	public FileLog() {
		dateFormat = FastDateFormat.getInstance("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US);

		try {
			File dir = App.context.getExternalCacheDir();
			if (dir == null) return;

			dir = new File(dir.getAbsolutePath() + "/logs");
			// mkdirs returns false when the directory already exists, so exists() covers that
			// case.
			boolean dirOk = dir.mkdirs() || dir.exists();
			if (!dirOk) return;

			// The file name is the start time in the yyyy_MM_dd_HH_mm_ss_SSS pattern.
			logFile = new File(dir, dateFormat.format(System.currentTimeMillis()) + ".txt");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			dispatchQueue = new DispatchQueue("logQueue");
			logFile.createNewFile();
			FileOutputStream stream = new FileOutputStream(logFile);
			writer = new OutputStreamWriter(stream);
			writer.write("# log started " + dateFormat.format(System.currentTimeMillis()) + "\n");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static FileLog getInstance() {
		FileLog localInstance = instance;
		if (localInstance == null) {
			synchronized (FileLog.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new FileLog();
				}
			}
		}
		return localInstance;
	}

	public static void log(final int level, final String tag, final String message, final Throwable exception) {
		if (level < 0 || level > 7) {
			return;
		}

		FileLog fileLog = getInstance();
		OutputStreamWriter writer = fileLog.writer;
		// A null writer means the file could not be opened; entries are then dropped instead of
		// queued.
		if (writer == null) {
			return;
		}

		fileLog.dispatchQueue.post(() -> {
			writeEntry(fileLog, level, writer, tag, message, exception);
		});
	}

	static void writeEntry(final FileLog fileLog, final int level, final OutputStreamWriter writer, final String tag, final String message, final Throwable exception) {
		try {
			String date = fileLog.dateFormat.format(System.currentTimeMillis());
			String levelLabel = LEVELS[level];
			writer.write(date + levelLabel + tag + ": " + message + "\n");
			if (exception != null) {
				// Each stack frame gets its own line with the same date, level and tag prefix;
				// only the frames are written, not the exception's message.
				StackTraceElement[] trace = exception.getStackTrace();
				for (StackTraceElement traceElement : trace) {
					writer.write(date + levelLabel + tag + ": " + traceElement + "\n");
				}
			}
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
