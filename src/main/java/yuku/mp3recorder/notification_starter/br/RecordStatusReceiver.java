/*
 * Maps the recording-started and recording-stopped actions onto the shared recording flag. It then
 * refreshes the starter notification, so the notification disappears while recording and returns
 * afterwards. Any other action leaves the flag as it is but still triggers a refresh.
 */
package yuku.mp3recorder.notification_starter.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import yuku.mp3recorder.notification_starter.NotificationStarterApp;
import yuku.mp3recorder.notification_starter.notif.NotifLogic;

public class RecordStatusReceiver extends BroadcastReceiver {
	public static final String TAG = RecordStatusReceiver.class.getSimpleName();
	
	@Override public void onReceive(final Context context, final Intent intent) {
		Log.d(TAG, "@@onReceive intent=" + intent.toString()); //$NON-NLS-1$

		final String action = intent.getAction();
		if ("yuku.mp3recorder.action.RECORDING_STARTED".equals(action)) { //$NON-NLS-1$
			NotificationStarterApp.setRecording(true);
		} else if ("yuku.mp3recorder.action.RECORDING_STOPPED".equals(action)) { //$NON-NLS-1$
			NotificationStarterApp.setRecording(false);
		}
		
		NotifLogic.refresh();
	}
}
