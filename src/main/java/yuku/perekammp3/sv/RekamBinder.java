/*
 * Binder handed to clients; it just returns the RecordService that created it.
 */
package yuku.perekammp3.sv;

import android.os.Binder;

class RekamBinder extends Binder {
	final RecordService service;

	RekamBinder(RecordService service) {
		this.service = service;
	}

	public RecordService getService() {
		return service;
	}
}
