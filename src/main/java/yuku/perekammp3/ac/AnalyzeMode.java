/*
 * Channel modes an analysis can report: single channel or joint stereo.
 */
package yuku.perekammp3.ac;

public enum AnalyzeMode {
	MONO, JOINT_STEREO
}
