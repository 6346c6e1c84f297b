/*
 * Shows or cancels one starter notification, keyed by tag notification_starter and id 1, based on
 * two inputs: the enabled preference and the recording flag. It is shown only when the preference
 * is enabled and no recording is running; in every other case it is cancelled. Posting again with
 * the same tag and id replaces the existing notification rather than adding a second one.
 */
package yuku.mp3recorder.notification_starter.notif;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import yuku.afw.App;
import yuku.afw.storage.Preferences;
import yuku.mp3recorder.notification_starter.NotificationStarterApp;
import yuku.perekammp3.R;

public class NotifLogic {
	public static final String TAG = NotifLogic.class.getSimpleName();
	
	public static void refresh() {
		boolean enabled = Preferences.getBoolean(R.string.pref_notificationStarterEnabled_key, R.bool.pref_notificationStarterEnabled_default);
		boolean recording = NotificationStarterApp.isRecording();
		
		// Uses the application context held in App.context, so it can be called from receivers
		// without passing a Context, but only after the application has been created.
		Context whiteContext = App.context;
		
		NotificationManager nm = (NotificationManager) whiteContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!enabled) {
			nm.cancel("notification_starter", 1); //$NON-NLS-1$
		} else {
			if (recording) {
				nm.cancel("notification_starter", 1); //$NON-NLS-1$
			} else {
				// A fixed request code with FLAG_UPDATE_CURRENT makes every refresh reuse one
				// PendingIntent, which sends the RECORD broadcast only to this package.
				PendingIntent recordPi = PendingIntent.getBroadcast(whiteContext, 1, new Intent("yuku.mp3recorder.action.RECORD").setPackage(whiteContext.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT); //$NON-NLS-1$

				// Ongoing keeps it from being swiped away, and only-alert-once stops each repost
				// from alerting again.
				NotificationCompat.Builder nb = new NotificationCompat.Builder(whiteContext).setContentTitle(whiteContext.getString(R.string.pref_notificationStarterEnabled_notif_title)).setContentText(whiteContext.getString(R.string.pref_notificationStarterEnabled_notif_desc)).setSmallIcon(R.drawable.ic_stat_mic).setContentIntent(recordPi).setOngoing(true).setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_MIN).setColor(whiteContext.getResources().getColor(R.color.notification_background));
				
				Notification replacement = nb.build();
				
				nm.notify("notification_starter", 1, replacement); //$NON-NLS-1$
			}
		}
	}
}
