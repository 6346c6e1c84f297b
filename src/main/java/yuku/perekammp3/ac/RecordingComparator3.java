/*
 * Singleton comparator whose compare casts both arguments to Entry and defers to
 * RecordingListAdapter.compareEntries3.
 */
package yuku.perekammp3.ac;

import java.util.Comparator;

final class RecordingComparator3 implements Comparator {
	private static final RecordingComparator3 instance = new RecordingComparator3();

	private RecordingComparator3() {
	}

	@SuppressWarnings("rawtypes") public static Comparator create() {
		return instance;
	}

	@Override public int compare(Object lhs, Object rhs) {
		// A non-Entry argument makes the cast throw ClassCastException.
		return RecordingListAdapter.compareEntries3((Entry) lhs, (Entry) rhs);
	}
}
