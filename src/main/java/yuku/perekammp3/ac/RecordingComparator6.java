/*
 * Singleton comparator that casts both arguments to Entry and delegates to
 * RecordingListAdapter.compareEntries6.
 */
package yuku.perekammp3.ac;

import java.util.Comparator;

final class RecordingComparator6 implements Comparator {
	private static final RecordingComparator6 instance = new RecordingComparator6();

	private RecordingComparator6() {
	}

	@SuppressWarnings("rawtypes") public static Comparator create() {
		return instance;
	}

	@Override public int compare(Object lhs, Object rhs) {
		// Elements that are not Entry throw ClassCastException.
		return RecordingListAdapter.compareEntries6((Entry) lhs, (Entry) rhs);
	}
}
