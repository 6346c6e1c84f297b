/*
 * On any broadcast it receives, logs the intent and opens RahasiaActivity; the incoming intent's
 * contents are otherwise ignored.
 */
package yuku.perekammp3.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yuku.perekammp3.ac.RahasiaActivity;
import yuku.perekammp3.util.AppLog;

/**
 * Menu rahasia.
 */
public class RahasiaReceiver extends BroadcastReceiver {
	public static final String TAG = RahasiaReceiver.class.getSimpleName();

	@Override public void onReceive(Context context, Intent _intent) {
		AppLog.d(TAG, "received intent " + _intent);

		Intent intent = new Intent(context, RahasiaActivity.class);
		// A receiver's context is not an Activity, so starting one from it requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
