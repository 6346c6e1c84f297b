package yuku.perekammp3.sv;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.R;
import yuku.perekammp3.util.AppLog;

/**
 * Responds to phone calls while recording.
 */
class CallStateListener extends PhoneStateListener {
	final RecordService service;

	CallStateListener(RecordService service) {
		this.service = service;
	}

	/**
	 * Only the off-hook state acts; ringing and idle are ignored. A preference lets recording
	 * continue through calls.
	 */
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		AppLog.d(RecordService.TAG, "@@onCallStateChanged state=" + state);

		// Only continue if it's actually an offhook state.
		if (state != TelephonyManager.CALL_STATE_OFFHOOK) return;

		// recording during phone calls is allowed, nothing to do
		if (Preferences.getBoolean(service.getString(R.string.pref_recordDuringPhoneCalls_key), service.getResources().getBoolean(R.bool.pref_recordDuringPhoneCalls_default))) return;

		// Nothing happens when not recording.
		if (service.recordThreadGroup != null) {
			service.recordThreadGroup.onPhoneCall();
		}
	}
}
