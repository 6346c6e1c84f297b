/*
 * Holds the duration, size and settings of a finished recording so the service can still display
 * them after the recording group is gone.
 */
package yuku.perekammp3.sv;

import yuku.perekammp3.model.RecordSettings;

class LastRecordingState {
	final long duration;
	final long recordingSize;
	final RecordSettings settings;

	public LastRecordingState(long duration, long recordingSize, RecordSettings settings) {
		this.duration = duration;
		this.recordingSize = recordingSize;
		this.settings = settings;
	}
}
