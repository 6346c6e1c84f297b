/*
 * Keeps the last finished recording's filename in step with renames: when a local broadcast
 * carries a matching old filename, the stored settings object takes the new name in place.
 */
package yuku.perekammp3.sv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yuku.perekammp3.U;

class RenameReceiver extends BroadcastReceiver {
	final RecordService service;

	RenameReceiver(RecordService service) {
		this.service = service;
	}

	@Override public void onReceive(Context context, Intent intent) {
		if (service.lastRecording != null) {
			String oldFilename = intent.getStringExtra("oldFilename");
			if (U.equals(service.lastRecording.settings.filename, oldFilename)) {
				service.lastRecording.settings.filename = intent.getStringExtra("newFilename");
			}
		}
	}
}
