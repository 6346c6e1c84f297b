/*
 * Reads the recording state from a service that may be null, reporting 0 when absent.
 */
package yuku.perekammp3.util;

import yuku.perekammp3.sv.RecordService;

public class RecordServiceHelper{
	public static final String TAG = RecordServiceHelper.class.getSimpleName();

	public static int getRecordingState(final RecordService recordService) {
		return  recordService == null? 0: recordService.getRecordingState();
	}
}
