/*
 * Record tying a file_id to an upload provider, with a Status that stores codes 1, 2 and 3 for
 * queued, started and finished.
 */
package yuku.perekammp3.model;

public class UploadEntry {
	public long _id;
	public long file_id;
	public String provider;
	public Status status;
	public String info;

	public static enum Status {
		queued(1),
		started(2),
		finished(3),
		;

		public final int code;

		Status(int code) {
			this.code = code;
		}

		/**
		 * Any code other than 1, 2 or 3 returns null, so callers must handle a null status.
		 */
		public static Status fromCode(final int code) {
			for (final Status st : values()) {
				if (st.code == code) {
					return st;
				}
			}
			return null;
		}
	}

	@Override
	public String toString() {
		return "UploadEntry{" +
			"_id=" + _id +
			", file_id=" + file_id +
			", provider='" + provider + '\'' +
			", status=" + status +
			", info='" + info + '\'' +
			'}';
	}
}
