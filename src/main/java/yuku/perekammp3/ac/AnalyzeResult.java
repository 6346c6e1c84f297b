/*
 * Plain holder for what an audio analysis found: whether it is valid, why it is unsupported, and
 * its format fields. toString prints all seven fields.
 */
package yuku.perekammp3.ac;

class AnalyzeResult {
	public boolean valid;
	public String unsupportedReason;
	public int mpegVersion;
	public int layer;
	public int bitrate;
	public int samplerate;
	public AnalyzeMode mode;

	@Override public String toString() {
		return "AnalyzeResult{" +
			"valid=" + valid +
			", unsupportedReason='" + unsupportedReason + '\'' +
			", mpegVersion=" + mpegVersion +
			", layer=" + layer +
			", bitrate=" + bitrate +
			", samplerate=" + samplerate +
			", mode=" + mode +
			'}';
	}
}
