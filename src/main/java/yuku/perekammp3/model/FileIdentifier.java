/*
 * Plain holder for one file's _id, relative and absolute filename, size and sha1_partial value;
 * toString prints all five fields for logging.
 */
package yuku.perekammp3.model;

public class FileIdentifier {
	public long _id;
	public String filename_rel;
	public String filename_abs;
	public long size;
	public String sha1_partial;

	@Override
	public String toString() {
		return "FileIdentifier{" +
			"_id=" + _id +
			", filename_rel='" + filename_rel + '\'' +
			", filename_abs='" + filename_abs + '\'' +
			", size=" + size +
			", sha1_partial='" + sha1_partial + '\'' +
			'}';
	}
}
