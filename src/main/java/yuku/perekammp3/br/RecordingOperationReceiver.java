package yuku.perekammp3.br;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.RekamActivity;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.model.RecordStatus;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.RecordServiceHelper;

/**
 * Converts notification and widget actions to one of the primitive actions record, pause, resume
 * or stop, then either opens RekamActivity with it or applies it to RecordService.
 */
public class RecordingOperationReceiver extends WakefulBroadcastReceiver {
	public static final String TAG = RecordingOperationReceiver.class.getSimpleName();

	/** Where the pending intent comes from; each source has its own request code. */
	public enum Source {
		notification(1),
		widget(2);

		int reqCode;
		Source(int reqCode) {
			this.reqCode = reqCode;
		}
	}

	/**
	 * The same action and source give the same PendingIntent, and FLAG_UPDATE_CURRENT overwrites
	 * its openActivity extra with the latest value. setPackage keeps the broadcast inside this
	 * app.
	 */
	public static PendingIntent getPendingIntent(String action, Source source, boolean openActivity) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_openActivity, openActivity);
		intent.setPackage(App.context.getPackageName());
		PendingIntent pending = PendingIntent.getBroadcast(App.context, source.reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pending;
	}

	public static final String EXTRA_openActivity = "openActivity"; // boolean

	/** add and start recording */
	public static final String ACTION_RECORD = "yuku.mp3recorder.action.RECORD";

	/** pause currently active recording and resume */
	public static final String ACTION_PAUSE = "yuku.mp3recorder.action.PAUSE";
	public static final String ACTION_RESUME = "yuku.mp3recorder.action.RESUME";

	/** stop active recording */
	public static final String ACTION_STOP = "yuku.mp3recorder.action.STOP";

	/** the action to be passed to Activity if we receive Primitive Actions */
	public static final String EXTRA_originalAction = "originalAction";

	/**
	 * One of the following:<ul>
	 * <li>{@link #ACTION_RECORD} if RecordService is off
	 * <li>{@link #ACTION_STOP} if currently recording OR paused
	 * </ul>
	 */
	public static final String ACTION_TOGGLE_RECORD = "yuku.mp3recorder.action.TOGGLE_RECORD";

	/**
	 * One of the following:<ul>
	 * <li>{@link #ACTION_RESUME} if currently paused OR stopped
	 * <li>{@link #ACTION_PAUSE} if currently recording
	 * </ul>
	 */
	public static final String ACTION_TOGGLE_PAUSE = "yuku.mp3recorder.action.TOGGLE_PAUSE";

	@Override public void onReceive(Context context, Intent intent) {
		U.dumpIntent(intent, "RecordingOperationReceiver#onReceive");

		// A null intent or a null action ends silently.
		if (intent == null) return;

		boolean openActivity = intent.getBooleanExtra(EXTRA_openActivity, false);

		final String originalAction = intent.getAction();
		if (originalAction == null) return;

		String primitiveAction = originalAction; // will possibly change below

		switch (originalAction) {
			case ACTION_TOGGLE_RECORD: {
				// peekService only returns a binder when RecordService is already bound; it never
				// starts the service.
				IBinder peekService = peekService(context, S.getRecordServiceIntent());
				if (peekService == null) {
					// RecordService is stopped. The action should be to record.
					AppLog.d(TAG, "Received action " + originalAction + " when RecordService is not running");
					primitiveAction = ACTION_RECORD;
				} else {
					RecordService recordService = RecordService.fromBinder(peekService);
					int state = RecordServiceHelper.getRecordingState(recordService);
					if (state == 1) {
						// The RecordService is stopped. toggle should start recording.
						primitiveAction = ACTION_RECORD;
					} else {
						// The RecordService is recording OR paused. toggle should stop it.
						primitiveAction = ACTION_STOP;
					}
				}
				break;
			}
			case ACTION_TOGGLE_PAUSE: {
				IBinder peekService = peekService(context, S.getRecordServiceIntent());
				if (peekService == null) {
					// RecordService is stopped. The action should be to resume.
					AppLog.d(TAG, "Received action " + originalAction + " when RecordService is not running");
					primitiveAction = ACTION_RESUME;
				} else {
					RecordService recordService = RecordService.fromBinder(peekService);
					int state = RecordServiceHelper.getRecordingState(recordService);
					if (state == 2 || state == 1) {
						// The RecordService is paused OR stopped. toggle should resume it.
						primitiveAction = ACTION_RESUME;
					} else {
						// The RecordService is recording. toggle should pause it.
						primitiveAction = ACTION_PAUSE;
					}
				}
				break;
			}
			default:
				// currently we don't change the default
				break;
		}

		if (!U.equals(originalAction, primitiveAction)) {
			AppLog.d(TAG, "Received action " + originalAction + " converted to primitive action " + primitiveAction);
		}

		// Only pause, resume and stop open the activity; any other action, RECORD included, does
		// nothing on this path, and nothing is sent to the service.
		if (openActivity) {
			// launch activity
			boolean shouldResumeActivity = primitiveAction.equals(ACTION_PAUSE) || primitiveAction.equals(ACTION_RESUME) || primitiveAction.equals(ACTION_STOP);
			if (shouldResumeActivity) {
				Intent activityIntent = new Intent(context, RekamActivity.class);
				activityIntent.putExtra(EXTRA_originalAction, primitiveAction);
				// CLEAR_TOP brings an existing RekamActivity forward, removing activities above
				// it; NEW_TASK is required when starting an activity from a receiver context.
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(activityIntent);
			}

		} else {
			// send to RecordService

			switch (primitiveAction) {
				case ACTION_RECORD: {
					// recording is started by StartRecordService while holding a wake lock
					Intent startRecordIntent = new Intent(App.context, StartRecordService.class);
					startRecordIntent.putExtra(EXTRA_originalAction, primitiveAction);
					// The wake lock is released only when StartRecordService calls
					// completeWakefulIntent.
					startWakefulService(context, startRecordIntent);
					break;
				}
				case ACTION_STOP:
				case ACTION_PAUSE:
				case ACTION_RESUME: {
					RecordService recordService;

					IBinder peekService = peekService(context, S.getRecordServiceIntent());
					if (peekService == null) {
						// RecordService is stopped. There's nothing to pause/resume/stop.
						String msg = "Primitive action " + primitiveAction + " when RecordService is not running, so doing nothing";
						AppLog.w(TAG, msg);

						recordService = null;
					} else {
						recordService = RecordService.fromBinder(peekService);
					}

					long result = 0;

					if (recordService == null) {
						// -1 marks that there was no service to act on; the result is only logged.
						result = -1;

						CommonRecordingWidget.updateWidgets(); // force refresh widgets
					} else {
						switch (primitiveAction) {
							case ACTION_PAUSE: {
								result = recordService.setPauseState(true);
								break;
							}
							case ACTION_RESUME: {
								result = recordService.setPauseState(false);
								break;
							}
							case ACTION_STOP: {
								// Status is captured before stopRecording; the filename used below
								// comes from this snapshot.
								RecordStatus status = recordService.getRecordStatus();
								result = recordService.stopRecording();

								String filename = status.filename;
								if (filename != null) {
									// With the rename popup on, no upload is triggered here.
									if (Preferences.getBoolean(R.string.pref_rename_popup_key, R.bool.pref_rename_popup_default)) {
										Intent rename = RenamePopupActivity.createIntent(filename, null);
										context.startActivity(rename);
									} else {
										UploadService.triggerUpload(new File(filename));
									}
								}
								break;
							}
						}
					}

					AppLog.d(TAG, "Result: 0x" + Long.toHexString(result));
					break;
				}
				default:
					// Any action other than the four primitives ends up here, including an unknown
					// original action passed through unchanged.
					throw new RuntimeException("Action not supported: " + primitiveAction);
			}
		}
	}

	/**
	 * Service that will wakefully start recording right after it binds to RecordService
	 */
	public static class StartRecordService extends IntentService {
		public StartRecordService() {
			super(StartRecordService.class.getSimpleName());
		}

		RecordService recordService_;
		/**
		 * Synchronized because actions are added on the IntentService worker thread and removed in
		 * onServiceConnected on the main thread.
		 */
		List queuedActions_ = Collections.synchronizedList(new ArrayList());

		ServiceConnection serviceConnection = new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName className, IBinder service) {
				recordService_ = RecordService.fromBinder(service);
				tryProcessQueuedActions();
			}

			@Override public void onServiceDisconnected(ComponentName className) {
				recordService_ = null;
			}
		};

		/**
		 * Every intent handled, each holding its own wake lock, until the queue is processed.
		 */
		List startingIntents_ = Collections.synchronizedList(new ArrayList());

		/**
		 * Only queues the action and binds; the binding keeps this service from being destroyed
		 * after onHandleIntent returns.
		 */
		@Override protected void onHandleIntent(Intent startingIntent) {
			startingIntents_.add(startingIntent);
			// we already got a wake lock of PowerManager.PARTIAL_WAKE_LOCK here.

			queuedActions_.add(startingIntent.getStringExtra(EXTRA_originalAction));

			bindService(S.getRecordServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
			// do the processing in onServiceConnected callback
		}

		void tryProcessQueuedActions() {
			// Actions stay queued until the connection is up; onServiceConnected calls this again.
			if (recordService_ == null) {
				AppLog.d(TAG, "tryProcessQueuedActions stopped because service is not ready");
				return;
			}

			while (queuedActions_.size() > 0) {
				String action = (String) queuedActions_.remove(0);
				AppLog.d(TAG, "Processing queued action: " + action + " remaining: " + queuedActions_.size());

				long result;

				if (ACTION_RECORD.equals(action)) {
					// first, start the service
					startService(S.getRecordServiceIntent());

					// Because the service was started, RecordService keeps running after this
					// service unbinds.
					result = recordService_.startRecord(S.buildRecordSettingsFromPreferences());
				} else {
					throw new RuntimeException("Action not supported: " + action);
				}

				AppLog.d(TAG, "Result: 0x" + Long.toHexString(result));
			}

			// Unbinds only after the queue is empty; completeWakefulIntent then releases the wake
			// locks taken by startWakefulService.
			unbindService(serviceConnection);
			while (startingIntents_.size() > 0) {
				completeWakefulIntent((Intent) startingIntents_.remove(0));
			}
		}

	}

}
