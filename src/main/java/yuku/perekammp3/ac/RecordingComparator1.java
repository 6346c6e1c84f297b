/*
 * Singleton comparator that casts both arguments to Entry and delegates to
 * RecordingListAdapter.compareEntries1.
 */
package yuku.perekammp3.ac;

import java.util.Comparator;

final class RecordingComparator1 implements Comparator {
	private static final RecordingComparator1 instance = new RecordingComparator1();

	private RecordingComparator1() {
	}

	@SuppressWarnings("rawtypes") public static Comparator create() {
		return instance;
	}

	@Override public int compare(Object lhs, Object rhs) {
		// A non-Entry argument throws ClassCastException.
		return RecordingListAdapter.compareEntries1((Entry) lhs, (Entry) rhs);
	}
}
