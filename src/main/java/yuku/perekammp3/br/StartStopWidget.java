/*
 * A widget type that adds nothing to CommonRecordingWidget beyond its log tag.
 */
package yuku.perekammp3.br;

public class StartStopWidget extends CommonRecordingWidget {
	public static final String TAG = StartStopWidget.class.getSimpleName();
}
