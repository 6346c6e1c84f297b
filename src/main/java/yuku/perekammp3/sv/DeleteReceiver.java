/*
 * Clears the service's summary of the last finished recording when a local broadcast reports that
 * a file with the same name was deleted, so the display stops showing it.
 */
package yuku.perekammp3.sv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yuku.perekammp3.U;

class DeleteReceiver extends BroadcastReceiver {
	final RecordService service;

	DeleteReceiver(RecordService service) {
		this.service = service;
	}

	@Override public void onReceive(Context context, Intent intent) {
		if (service.lastRecording != null) {
			String oldFilename = intent.getStringExtra("oldFilename");
			if (U.equals(service.lastRecording.settings.filename, oldFilename)) {
				service.lastRecording = null;
			}
		}
	}
}
