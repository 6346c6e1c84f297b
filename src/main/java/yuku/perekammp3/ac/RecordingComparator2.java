/*
 * Shared singleton comparator that casts both arguments to Entry and delegates to
 * RecordingListAdapter.compareEntries2.
 */
package yuku.perekammp3.ac;

import java.util.Comparator;

final class RecordingComparator2 implements Comparator {
	private static final RecordingComparator2 instance = new RecordingComparator2();

	private RecordingComparator2() {
	}

	@SuppressWarnings("rawtypes") public static Comparator create() {
		return instance;
	}

	@Override public int compare(Object lhs, Object rhs) {
		// Arguments that are not Entry fail with ClassCastException.
		return RecordingListAdapter.compareEntries2((Entry) lhs, (Entry) rhs);
	}
}
