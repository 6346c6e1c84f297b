/*
 * Singleton comparator that casts both arguments to Entry and delegates ordering to
 * RecordingListAdapter.compareEntries5.
 */
package yuku.perekammp3.ac;

import java.util.Comparator;

final class RecordingComparator5 implements Comparator {
	private static final RecordingComparator5 instance = new RecordingComparator5();

	private RecordingComparator5() {
	}

	@SuppressWarnings("rawtypes") public static Comparator create() {
		return instance;
	}

	@Override public int compare(Object lhs, Object rhs) {
		// Any non-Entry argument throws ClassCastException at the cast.
		return RecordingListAdapter.compareEntries5((Entry) lhs, (Entry) rhs);
	}
}
