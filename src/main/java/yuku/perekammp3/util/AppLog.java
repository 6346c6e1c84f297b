/*
 * Records each log call in three places: FileLog, an in-memory buffer of recent entries, and
 * android.util.Log. Every level method calls addEntry first, which writes to FileLog and appends
 * an Entry while holding the class lock. It then forwards to Log outside that lock. getEntries
 * copies the buffer for readers that build reports.
 */
package yuku.perekammp3.util;

import android.support.v4.util.CircularArray;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import yuku.perekammp3.filelog.FileLog;

public class AppLog {
	public static final String TAG = AppLog.class.getSimpleName();
	
	static final int ENTRIES_CLEANUP_THRESHOLD = 5000;
	/**
	 * Oldest entries leave from the front and new ones join at the back, so index 0 is always the
	 * oldest kept entry.
	 */
	static CircularArray<Entry> entries = new CircularArray<>(ENTRIES_CLEANUP_THRESHOLD);

	public static void d(String tag, String msg) {
		addEntry(Log.DEBUG, tag, msg, null);
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable ex) {
		addEntry(Log.DEBUG, tag, msg, ex);
		Log.d(tag, msg, ex);
	}

	public static void i(String tag, String msg, Throwable ex) {
		addEntry(Log.INFO, tag, msg, ex);
		Log.i(tag, msg, ex);
	}

	public static void i(String tag, String msg) {
		addEntry(Log.INFO, tag, msg, null);
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		addEntry(Log.WARN, tag, msg, null);
		Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable ex) {
		addEntry(Log.WARN, tag, msg, ex);
		Log.w(tag, msg, ex);
	}

	public static void e(String tag, String msg) {
		addEntry(Log.ERROR, tag, msg, null);
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable ex) {
		addEntry(Log.ERROR, tag, msg, ex);
		Log.e(tag, msg, ex);
	}

	private synchronized static void addEntry(final int priority, final String tag, final String msg, final Throwable ex) {
		// Also dump to file
		FileLog.log(priority, tag, msg, ex);

		// And add to our own log
		final Entry entry = new Entry();
		entry.timestamp = System.currentTimeMillis();
		entry.priority = priority;
		entry.tag = tag;
		entry.msg = msg;
		entry.ex = ex;

		// check if we're over threshold
		if (entries.size() > ENTRIES_CLEANUP_THRESHOLD) {
			// we're over threshold, remove an entry
			entries.popFirst();
		}

		// The size check runs before adding, so the buffer tops out at 5001 entries: at 5000
		// nothing is dropped and the add makes 5001, and from then on each call drops the oldest
		// first.
		entries.addLast(entry);
	}

	/**
	 * Copies the Entry references under the same lock as addEntry, so readers get a stable list
	 * while logging continues; the Entry objects themselves are shared, not copied.
	 */
	public synchronized static List getEntries() {
		final int size = entries.size();
		final List<Entry> res = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			res.add(entries.get(i));
		}
		return res;
	}

	public static class Entry {
		/**
		 * Timestamp entry is created
		 */
		long timestamp;

		/**
		 * Logging priority. One of the Log.* constants : {@link Log#ASSERT}, {@link Log#DEBUG}, etc.
		 */
		int priority;

		/**
		 * Tag
		 */
		String tag;

		/**
		 * Log message
		 */
		String msg;

		/**
		 * Optional exception given by the log call
		 */
		Throwable ex;

		public void clear() {
			timestamp = 0;
			priority = 0;
			tag = null;
			msg = null;
			ex = null;
		}
	}
}
