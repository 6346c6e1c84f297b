/*
 * Starts pending uploads after a broadcast: when uploads are waiting, it re-enables the
 * connectivity receiver and starts the upload service, and otherwise it only logs. The delay-alarm
 * pending intent built here targets this same receiver.
 */
package yuku.perekammp3.br;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import yuku.perekammp3.App;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;

public class BootCompletedOrUpgradeOrDelayAlarmReceiver extends BroadcastReceiver {
	static final String TAG = BootCompletedOrUpgradeOrDelayAlarmReceiver.class.getSimpleName();

	public static final int REQCODE_DELAY_ALARM = 1;

	public static PendingIntent pendingIntentForDelayAlarm() {
		// The data URI and request code 1 give the intent a fixed identity, so FLAG_UPDATE_CURRENT
		// returns the same pending intent on each call instead of making a new one.
		return PendingIntent.getBroadcast(App.context, REQCODE_DELAY_ALARM, new Intent(App.context, BootCompletedOrUpgradeOrDelayAlarmReceiver.class).setData(Uri.parse("delay_alarm:" + REQCODE_DELAY_ALARM)), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override public void onReceive(Context context, Intent intent) {
		AppLog.d(TAG, "@@onReceive called by intent: " + intent.toUri(Intent.URI_INTENT_SCHEME));

		if (UploadService.hasPendingUploads()) {
			AppLog.d(TAG, "@@onReceive has pending uploads");
			ConnectivityChangeReceiver.setEnabled(true);
			UploadService.startUploadService();
		} else {
			AppLog.d(TAG, "@@onReceive no pending uploads");
		}
	}
}
