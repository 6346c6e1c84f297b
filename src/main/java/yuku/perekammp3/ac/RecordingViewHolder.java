/*
 * Holds one list row's play button and text views, plus the adapter it was created for.
 */
package yuku.perekammp3.ac;

import android.widget.ImageButton;
import android.widget.TextView;

class RecordingViewHolder {
	final RecordingListAdapter adapter;
	ImageButton bPlay;
	TextView lTime;
	TextView lDate;
	TextView lSize;
	TextView lDuration;
	TextView tUploadStatus;
	
	RecordingViewHolder(RecordingListAdapter adapter) {
		this.adapter = adapter;
	}
}
