/*
 * Reads the recording state from a service, treating a missing service as state 0.
 */
package yuku.perekammp3.util;

import yuku.perekammp3.sv.RecordService;

public class RekamServiceHelper {
	public static final String TAG = RekamServiceHelper.class.getSimpleName();
	
	public static int getMerekam(RecordService broadcasterService) {
		if (broadcasterService == null) return 0;
		else return broadcasterService.getRecordingState();
	}
}
