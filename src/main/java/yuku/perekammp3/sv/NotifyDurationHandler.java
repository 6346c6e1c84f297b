/*
 * Refreshes the foreground notification with the elapsed recording time once per second. Each
 * message rebuilds the text and title from the service's builder and recording state, then stores
 * the rebuilt notification back on the service. It reposts itself for as long as the service still
 * holds a notification. The service's clearNotification nulls that field and removes pending
 * messages, which ends the loop. The service is reached through a weak reference, and a null
 * result stops the handler quietly.
 */
package yuku.perekammp3.sv;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import java.lang.ref.WeakReference;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.R;
import yuku.perekammp3.U;

class NotifyDurationHandler extends Handler {
	private WeakReference serviceRef;

	public NotifyDurationHandler(WeakReference weakReference) {
		serviceRef = weakReference;
	}

	/**
	 * Handle message. When called, refresh the duration on notification,
	 * and schedule the next refresh one second later as long as a notification is shown.
	 */
	@Override
	public void handleMessage(Message msg) {
		RecordService svc = (RecordService) serviceRef.get();
		if (svc == null) return;
		final NotificationCompat.Builder notificationBuilder = svc.notificationBuilder;
		if (notificationBuilder == null) return;
		final boolean branding = svc.useBranding();
		final int recordingState = svc.getRecordingState();
		if (svc.recordThreadGroup != null) {
			int durationSeconds = svc.recordThreadGroup.getElapsedSeconds();
			// When the group reports zero seconds, the text set by updateNotification stays as it
			// is and only the rescheduling below runs.
			if (durationSeconds != 0) {
				String s = U.formatDuration(durationSeconds);
				String newNotificationText = "";
				if (recordingState == 3) { // recording
					newNotificationText = svc.getNotificationText(branding, false) + " (" + s + ")";
					notificationBuilder.setContentTitle(svc.getContentTitle(branding, false));
				} else if (recordingState == 2) { // paused
					newNotificationText = svc.getNotificationText(branding, true) + " (" + s + ")";
					notificationBuilder.setContentTitle(svc.getContentTitle(branding, true));
				}
				notificationBuilder.setContentText(newNotificationText);
				NotificationCompat.BigTextStyle newNotificationStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
				newNotificationStyle.bigText(newNotificationText);
				svc.notification = newNotificationStyle.build();
				// This preference only controls re-posting; svc.notification is rebuilt either
				// way, so with it off the visible text keeps its earlier content.
				if (Preferences.getBoolean(svc.getString(R.string.pref_updateNotificationDuration_key), true)) {
					svc.startForeground(1, svc.notification);
				}
			}
		}
		if (svc.notification != null) {
			// Removing first keeps a single pending tick, because updateNotification also sends
			// message 0 on every start, pause and resume.
			removeMessages(0);
			sendEmptyMessageDelayed(0, 1000L);
		}
	}
}
