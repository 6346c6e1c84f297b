/*
 * Rebuilds the starter notification whenever this receiver fires. The intent is only logged,
 * because NotifLogic.refresh works out the whole state from the preference and the recording flag.
 */
package yuku.mp3recorder.notification_starter.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import yuku.mp3recorder.notification_starter.notif.NotifLogic;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
	public static final String TAG = MyPackageReplacedReceiver.class.getSimpleName();
	
	@Override public void onReceive(final Context context, final Intent intent) {
		Log.d(TAG, "@@onReceive intent=" + intent.toString()); //$NON-NLS-1$
		
		NotifLogic.refresh();
	}
}
