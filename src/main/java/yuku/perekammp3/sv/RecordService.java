/*
 * Runs recording inside an Android service that owns at most one RecordThreadGroup at a time and
 * serves bound clients through RekamBinder. startRecord creates and starts the group, which then
 * calls back onRecordingStarted, onRecordingFinished and onMessage. These callbacks update the
 * foreground notification, the last-recording summary and a queue of dialog messages, and they
 * broadcast state changes. fillDisplay turns the running group, or the last finished recording
 * when idle, into a RecordDisplay for the UI. The call, rename and delete listeners are registered
 * in onCreate, removed in onDestroy, and read or edit this service's fields directly.
 */
package yuku.perekammp3.sv;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.RekamActivity;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.AlertDialogActivity;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.br.CommonRecordingWidget;
import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.locale.ac.EditQueryActivity;
import yuku.perekammp3.model.RecordDisplay;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.model.RecordSettings.FileType;
import yuku.perekammp3.model.RecordStatus;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.FreeSpace;

/**
 * Record works inside a service. This has these responsibilities:
 * 
 * - Detect phone calls and react to them while recording
 * - Start recording on demand, displays notification (can be configured to not show in notification bar)
 * - Stop recording on demand, removes notification
 * - Communicate with recording threads
 */
public class RecordService extends Service implements RecordThreadGroup.RecordEventListener {
	public static final String TAG = RecordService.class.getSimpleName();

	/**
	 * Messages from the recording group waiting to be shown as dialogs, keyed by an increasing
	 * nonce; fillDisplay exposes the lowest key, which is the oldest message, until
	 * removeDialogMessage drops it.
	 */
	SparseArray<String> dialogMessages = new SparseArray<String>();
	/**
	 * Incremented under lock before each append, so keys start at 1 and only grow, which keeps
	 * SparseArray.append ordered.
	 */
	int dialogCounter = 0;
	/**
	 * Guards the appends in onMessage, the reads in fillDisplay and the removals in
	 * removeDialogMessage of dialogMessages.
	 */
	final Object lock = new Object();

	//# data providers

	/** Parameters of the last finished recording, as given by RecordThreadGroup when it stopped.
	 * This is null while recording, or after the file of that recording has been deleted.
	 */
	LastRecordingState lastRecording;

	//# notification

	NotificationCompat.Builder notificationBuilder;
	/**
	 * Set while a recording notification is shown; NotifyDurationHandler keeps ticking only while
	 * this is non-null, and clearNotification nulls it to end that loop.
	 */
	Notification notification;

	/**
	 * Created along with the service, so runnables posted here, such as the toast in onMessage,
	 * run on that thread's looper whichever thread onMessage is called on.
	 */
	Handler handler = new Handler();
	Handler durationHandler = new NotifyDurationHandler(new WeakReference<RecordService>(this));

	//# state of this service

	/** The recordThreadGroup which actually records. This is null if there are no things recording. */
	RecordThreadGroup recordThreadGroup;

	/**
	 * Registers the call listener and two local receivers; onDestroy undoes all three, so any
	 * registration added here needs a matching removal there.
	 */
	@Override public void onCreate() {
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		App.getLbm().registerReceiver(renameReceiver, new IntentFilter(ACTION_notifyRenameLastRecording));
		App.getLbm().registerReceiver(deleteReceiver, new IntentFilter(ACTION_notifyDeleteLastRecording));
	}

	/**
	 * A non-null group at this point means the service is going away while recording, so an error
	 * dialog is launched; NEW_TASK is required because it starts from a service context.
	 */
	@Override public void onDestroy() {
		if (recordThreadGroup != null) {
			Intent intent = AlertDialogActivity.createOkIntent(null, "Internal Error\n\nRecordService destroyed before recording thread is terminated. Please contact support@vendor.example to let us know about this and fix it immediately.");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		}

		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		App.getLbm().unregisterReceiver(renameReceiver);
		App.getLbm().unregisterReceiver(deleteReceiver);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Not sticky: if the system kills the service it is not restarted with a null intent, and
		// clients use it by binding.
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent) {
		// Each bind gets a new RekamBinder wrapping this service; clients unwrap it with
		// fromBinder.
		return new RekamBinder(this);
	}

	/**
	 * Builds a fresh notification builder for the running or paused state, makes the service
	 * foreground with it and starts the duration ticks. The builder stays in a field because
	 * NotifyDurationHandler rewrites its title and text every second. Branding picks the icon set
	 * that has pause or resume plus stop actions; the alternate set has no actions.
	 */
	private void updateNotification(final boolean paused) {
		Intent statusIntent = new Intent(App.context, RekamActivity.class);
		statusIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across every rebuild
		// instead of piling up new ones.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 1, statusIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final boolean branding = useBranding();
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setContentIntent(contentIntent);

		CharSequence notificationText = getNotificationText(branding, paused);
		notificationBuilder.setContentTitle(getContentTitle(branding, paused));
		notificationBuilder.setContentText(notificationText);

		if (branding) {
			notificationBuilder.setWhen(0L);
			PendingIntent stopIntent =  RecordingOperationReceiver.getPendingIntent("yuku.mp3recorder.action.STOP", RecordingOperationReceiver.Source.notification, true);

			if (paused) {
				PendingIntent resumeIntent =  RecordingOperationReceiver.getPendingIntent("yuku.mp3recorder.action.RESUME", RecordingOperationReceiver.Source.notification, true);
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_bulat_pause);
				notificationBuilder.setTicker(getString(R.string.recording_paused_status_ticker));
				notificationBuilder.addAction(R.drawable.ic_notif_action_resume, getString(R.string.notif_action_resume), resumeIntent);
				notificationBuilder.addAction(R.drawable.ic_notif_action_stop, getString(R.string.notif_action_stop), stopIntent);
			} else {
				PendingIntent pauseIntent =  RecordingOperationReceiver.getPendingIntent("yuku.mp3recorder.action.PAUSE", RecordingOperationReceiver.Source.notification, true);
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_bulat_rekam);
				notificationBuilder.setTicker(getString(R.string.recording_started_status_ticker));
				notificationBuilder.addAction(R.drawable.ic_notif_action_pause, getString(R.string.notif_action_pause), pauseIntent);
				notificationBuilder.addAction(R.drawable.ic_notif_action_stop, getString(R.string.notif_action_stop), stopIntent);
			}

		} else {
			// alternate icon
			if (paused) {
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_ketupat_pause);
				notificationBuilder.setTicker(getString(R.string.recording_paused_status_ticker_alt));
			} else {
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_ketupat_rekam);
				notificationBuilder.setTicker(getString(R.string.recording_started_status_ticker_alt));
			}
		}

		notificationBuilder.setCategory(NotificationCompat.CATEGORY_STATUS);
		notificationBuilder.setColor(getResources().getColor(R.color.notification_background));

		// A hidden notification still exists, because startForeground needs one; it is only made
		// secret on the lock screen and given minimum priority.
		if (shouldShowNotification()) {
			notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		} else {
			notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
		}

		NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
		notificationStyle.bigText(notificationText);
		notification = notificationStyle.build();

		// Id 1 is also used by NotifyDurationHandler, so its updates replace this notification
		// rather than adding a second one.
		startForeground(1, notification);
		durationHandler.sendEmptyMessage(0);
	}

	/**
	 * With no group this defaults to branding; otherwise it follows the group's alternateIcon
	 * setting.
	 */
	final boolean useBranding() {
		return recordThreadGroup == null || !recordThreadGroup.settings.alternateIcon;
	}

	private boolean shouldShowNotification() {
		return recordThreadGroup == null ? true : !recordThreadGroup.settings.hideNotification;
	}

	/**
	 * The null check makes a repeated call do nothing; removing message 0 stops the duration loop
	 * from rebuilding the notification after it is gone.
	 */
	private void clearNotification() {
		if (notification != null) {
			notification = null;
			stopForeground(true);
			durationHandler.removeMessages(0);
		}
	}

	/**
	 * The title depends only on branding; paused is accepted so both text helpers share one
	 * signature.
	 */
	CharSequence getContentTitle(boolean branding, boolean paused) {
		return branding? getString(R.string.app_name_branding): getString(R.string.app_name_alt);
	}

	final CharSequence getNotificationText(boolean branding, boolean paused) {
		if (branding) {
			return paused? getString(R.string.recording_paused_status_content): getString(R.string.recording_started_status_content);
		} else {
			return paused? getString(R.string.recording_paused_status_content_alt): getString(R.string.recording_started_status_content_alt);
		}
	}

	/**
	 * Sends the action as a global broadcast. When Prefkey.localeQueries is above zero, it also
	 * sends a re-query request naming EditQueryActivity, so a listening plugin host re-evaluates
	 * that condition.
	 */
	void sendStateBroadcast(String action) {
		// global broadcast for other apps to respond
		sendBroadcast(new Intent(action));

		// ask Locale to requery if there are any queries configured
		if (Preferences.getInt(Prefkey.localeQueries, 0) > 0) {
			Intent intent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
			intent.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditQueryActivity.class.getName());
			sendBroadcast(intent);
		}
	}

	@Override public void onRecordingStarted() {
		AppLog.d(TAG, "@@onRecordingStart");

		updateNotification(false);

		sendStateBroadcast("yuku.mp3recorder.action.RECORDING_STARTED");
	}

	/**
	 * Called by the group when it stops. The summary for fillDisplay is saved first. On a sudden
	 * stop the group is released, and if the reason asks to notify the user, the file either opens
	 * the rename popup or goes straight to upload, depending on the rename-popup preference.
	 */
	@Override public void onRecordingFinished(long duration, long recordingSize, RecordSettings settings, RecordThreadGroup.StoppedSuddenlyReason stoppedSuddenly) {
		AppLog.d(TAG, "@@onRecordingStop");

		clearNotification();

		{
			lastRecording = new LastRecordingState(duration, recordingSize, settings);

			if (stoppedSuddenly != null) {
				// Must be read before stopRecording, which sets recordThreadGroup to null and
				// would leave the filename null.
				RecordStatus status = getRecordStatus();

				// Releases the group so a new recording can start; if the field was already
				// cleared, stopRecording just returns 2.
				stopRecording();

				if (stoppedSuddenly.notifyUser) {
					String recordFilename = status.filename;
					if (recordFilename != null) {
						if (Preferences.getBoolean(R.string.pref_rename_popup_key, R.bool.pref_rename_popup_default)) {
							startActivity(RenamePopupActivity.createIntent(recordFilename, stoppedSuddenly.getMessage()));
						} else {
							UploadService.triggerUpload(new File(recordFilename));
						}
					}
				}
			}
		}

		sendStateBroadcast("yuku.mp3recorder.action.RECORDING_STOPPED");
	}

	@Override public void onMessage(final String msg, boolean showMessage) {
		AppLog.d(TAG, "@@onRecordingInterruptedShowMessage reason=" + msg);

		synchronized (lock) {
			// The increment and append happen together under the lock, so concurrent calls cannot
			// share a key or append keys out of order.
			dialogCounter++;
			dialogMessages.append(dialogCounter, msg);
		}

		if (showMessage) {
			handler.post(new Runnable() { @Override public void run() {
				showInterruptToast(msg);
			}});
		}
	}

	/**
	 * Builds the toast as the app name in bold, a blank line, then msg.
	 */
	final void showInterruptToast(String msg) {
		SpannableStringBuilder toastSpannable = new SpannableStringBuilder();

		String head = getString(R.string.app_name_branding);
		toastSpannable.append(head);
		toastSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, head.length(), 0);

		toastSpannable.append("\n\n");
		toastSpannable.append(msg);

		Toast.makeText(App.context, toastSpannable, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns 1 when started, 2 when already recording, otherwise the group's errorCode.
	 * Widgets are refreshed on every path except "already recording".
	 */
	public long startRecord(final RecordSettings recordSettings) {
		AppLog.d(TAG, "@@startRecord");

		if (recordThreadGroup != null) {
			return 2L; // already recording
		}

		// Assigned before prepare. On failure, errorCode is read first and the field is reset, so
		// getRecordingState reports 1 again.
		recordThreadGroup = new RecordThreadGroup(recordSettings, this);
		try {
			if (recordThreadGroup.prepare()) {
				recordThreadGroup.start();
				// lastRecording stays null while this group records; onRecordingFinished sets it
				// again when the group stops.
				lastRecording = null;
				return 1L; // started
			} else {
				long result = recordThreadGroup.errorCode;
				recordThreadGroup = null;
				return result;
			}
		} finally {
			CommonRecordingWidget.updateWidgets();
		}
	}

	/**
	 * Returns 1 after stopping, or 2 if nothing was recording. requestStop and waitForEncodeFinish
	 * both run on the calling thread before the field is cleared.
	 */
	public int stopRecording() {
		AppLog.d(TAG, "@@stopRecord");

		if (recordThreadGroup == null) {
			return 2; // not recording
		}

		try {
			recordThreadGroup.requestStop();
			recordThreadGroup.waitForEncodeFinish();
			// Cleared only after both calls return; if either throws, the field stays set and the
			// finally block still refreshes the widgets.
			recordThreadGroup = null;
			return 1; // ok
		} finally {
			CommonRecordingWidget.updateWidgets();
		}
	}

	public float getGain() {
		// This getter and the ones below return a value meaning idle (-1, null, or
		// Integer.MIN_VALUE for Vorbis quality) and otherwise read the running group's settings.
		return recordThreadGroup == null ? -1.0f : recordThreadGroup.settings.gainMult;
	}

	/** Sets the gain (returns true), or false if it can't be set */
	public boolean setGain(final float gain) {
		if (recordThreadGroup == null) return false;
		// Writes into the settings object the running group holds, so no copy needs updating;
		// setStopTimerSeconds works the same way.
		recordThreadGroup.settings.gainMult = gain;
		return true;
	}

	public FileType getFileType() {
		return recordThreadGroup == null ? null : recordThreadGroup.settings.filetype;
	}

	public int getBitrate() {
		return recordThreadGroup == null ? -1 : recordThreadGroup.settings.bitrate;
	}

	public int getVorbisQuality() {
		return recordThreadGroup == null ? Integer.MIN_VALUE : recordThreadGroup.settings.vorbis_quality;
	}

	public int getStopTimerSeconds() {
		return recordThreadGroup == null ? -1 : recordThreadGroup.settings.stopTimerSeconds;
	}

	/** Sets the stopTimerSeconds */
	public boolean setStopTimerSeconds(final int stopTimerSeconds) {
		if (recordThreadGroup == null) return false;
		recordThreadGroup.settings.stopTimerSeconds = stopTimerSeconds;
		return true;
	}

	public RecordStatus getRecordStatus() {
		RecordStatus res = new RecordStatus();
		// The filename is null when idle; onRecordingFinished reads it before calling
		// stopRecording for that reason.
		res.filename = recordThreadGroup == null ? null : recordThreadGroup.settings.filename;
		return res;
	}

	/** 1: not recording, 2: paused, 3: recording */
	public int getRecordingState() {
		// NotifyDurationHandler compares against these same values, 2 and 3, to choose the paused
		// or recording text.
		return recordThreadGroup == null ? 1 : (recordThreadGroup.paused ? 2 : 3);
	}

	/**
	 * Returns 1 if the group accepted the change, 2 if it refused, and 3 if nothing is recording.
	 * On success, the notification is rebuilt and a paused or resumed broadcast is sent. Widgets
	 * are refreshed on every path except "not recording".
	 */
	public int setPauseState(final boolean stateRequest) {
		AppLog.d(TAG, "@@setPauseState " + stateRequest);

		if (recordThreadGroup == null) {
			return 3; // not recording
		}
		try {
			boolean success = recordThreadGroup.setPaused(stateRequest);
			if (success) {
				if (stateRequest) {
					// paused, show the paused text
					updateNotification(true);

					sendStateBroadcast("yuku.mp3recorder.action.RECORDING_PAUSED");
				} else {
					// resumed, set it back to recording
					updateNotification(false);

					sendStateBroadcast("yuku.mp3recorder.action.RECORDING_RESUMED");
				}
			}
			return success ? 1 : 2;
		} finally {
			CommonRecordingWidget.updateWidgets();
		}
	}

	/** Changes the content on <code>updateTo</code> and returns it. If it is null, create a new record display and return it. */
	public RecordDisplay fillDisplay(RecordDisplay updateTo) {
		if (updateTo == null) updateTo = new RecordDisplay();

		RecordThreadGroup trd = recordThreadGroup; // copy reference first

		// Every check below uses the local copy trd, so all branches see the same group even if
		// the field is cleared while this method runs.
		if (trd == null) {
			updateTo.bRecord_ev = true;
			updateTo.bPause_ev = false;
			updateTo.bPause_on = false;
			updateTo.bStop_enabled = false;
		} else {
			if (trd.paused) {
				updateTo.bRecord_ev = false;
				updateTo.bPause_ev = true;
				updateTo.bPause_on = true;
				updateTo.bStop_enabled = true;
			} else {
				updateTo.bRecord_ev = false;
				updateTo.bPause_ev = true;
				updateTo.bPause_on = false;
				updateTo.bStop_enabled = true;
			}
		}

		// Free space is queried on every call, whether idle or recording.
		updateTo.diskSpaceRemaining = FreeSpace.getFreeSpace(U.getRecordingDir().getAbsolutePath());

		if (trd == null) {
			// When idle, the last finished recording is shown if it is still known; otherwise the
			// fields get placeholders: size -1, an empty name and zeros.
			if (lastRecording == null) {
				updateTo.peak = 0;
				updateTo.currentRecordingSize = -1L;
				updateTo.recordingFilename = "";
				updateTo.durationInSeconds = 0L;
				updateTo.actualByterate = 0L;
			} else {
				updateTo.peak = 0;
				updateTo.currentRecordingSize = lastRecording.recordingSize;
				updateTo.recordingFilename = lastRecording.settings.filename;
				updateTo.durationInSeconds = lastRecording.duration;
				updateTo.actualByterate = lastRecording.settings.getActualByterate();
			}
		} else {
			int peak;
			if (trd.paused) {
				peak = -1;  // no level while paused
			} else {
				peak = trd.peakLevel;
			}

			updateTo.peak = peak;
			updateTo.currentRecordingSize = trd.getFileSize();
			updateTo.recordingFilename = trd.settings.filename;
			updateTo.durationInSeconds = trd.getElapsedSeconds();
			updateTo.actualByterate = trd.settings.getActualByterate();
		}

		synchronized (lock) {
			// Only the oldest pending message is exposed. When the queue is empty, dialogNonce and
			// dialogMessage are left untouched, so a reused updateTo keeps whatever values it
			// held.
			if (dialogMessages.size() > 0) {
				int k = dialogMessages.keyAt(0);
				String v = dialogMessages.valueAt(0);
				updateTo.dialogNonce = k;
				updateTo.dialogMessage = v;
			}
		}

		return updateTo;
	}

	/**
	 * Called with a nonce from fillDisplay once its dialog has been handled, which lets the next
	 * queued message appear; an unknown nonce changes nothing.
	 */
	public void removeDialogMessage(int dialogNonce) {
		synchronized (lock) {
			dialogMessages.remove(dialogNonce);
		}
	}

	/** Returns a service instance from the binder, if the binder is supplied by this RecordService. If not, null is returned. */
	public static RecordService fromBinder(IBinder binder) {
		if (binder instanceof RekamBinder) {
			return ((RekamBinder)binder).getService();
		}
		return null;
	}

	PhoneStateListener phoneStateListener = new CallStateListener(this);


	final BroadcastReceiver renameReceiver = new RenameReceiver(this);

	/**
	 * The action names are private, so senders go through the static helpers below, which
	 * broadcast only through the app-local manager.
	 */
	private static final String ACTION_notifyRenameLastRecording = "RecordService#notifyRenameLastRecording";

	/**
	 * Static, so callers without a bound service can report a rename; if the service is not
	 * running, no receiver is registered and the broadcast has no effect.
	 */
	public static void notifyRenameLastRecording(String oldFilename, String newFilename) {
		Intent intent = new Intent(ACTION_notifyRenameLastRecording)
			.putExtra("oldFilename", oldFilename)
			.putExtra("newFilename", newFilename);
		App.getLbm().sendBroadcast(intent);
	}

	final BroadcastReceiver deleteReceiver = new DeleteReceiver(this);

	private static final String ACTION_notifyDeleteLastRecording = "RecordService#notifyDeleteLastRecording";

	/**
	 * When the name matches, DeleteReceiver clears lastRecording, so fillDisplay falls back to its
	 * idle placeholders.
	 */
	public static void notifyDeleteLastRecording(String oldFilename) {
		App.getLbm().sendBroadcast(new Intent(ACTION_notifyDeleteLastRecording)
			.putExtra("oldFilename", oldFilename));
	}

}
