/*
 * Singleton comparator that casts both arguments to Entry and forwards them to
 * RecordingListAdapter.compareEntries4.
 */
package yuku.perekammp3.ac;

import java.util.Comparator;

final class RecordingComparator4 implements Comparator {
	private static final RecordingComparator4 instance = new RecordingComparator4();

	private RecordingComparator4() {
	}

	@SuppressWarnings("rawtypes") public static Comparator create() {
		return instance;
	}

	@Override public int compare(Object lhs, Object rhs) {
		// Passing anything but Entry throws ClassCastException.
		return RecordingListAdapter.compareEntries4((Entry) lhs, (Entry) rhs);
	}
}
