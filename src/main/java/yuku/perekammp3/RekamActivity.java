/*
 * Drives the main recording screen by binding to the recording service in onStart and polling it
 * through UpdateDisplayHandler, which pulls a display snapshot each tick and pushes it into
 * buttons, meter and labels. Button presses for record, pause and stop, and the quick-setting
 * buttons, act on the bound service or on stored preferences. Actions that arrive by intent, and
 * the start-on-open preference, are queued and run only after onServiceConnected sets
 * recordService_. The quick-setting labels show the service's values while the recording state is
 * 2 or 3 and the stored preferences otherwise. Preference changes and a stop broadcast refresh
 * those labels.
 */
package yuku.perekammp3;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.deskclock.TimerSetupView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

import yuku.afw.V;
import yuku.afw.storage.Preferences;
import yuku.perekammp3.ac.PlaybackActivity;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.dialog.GainDialog;
import yuku.perekammp3.dialog.RenameDialog;
import yuku.perekammp3.model.RecordDisplay;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.model.RecordStatus;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.FiletypeUiUtil;
import yuku.perekammp3.util.FreeSpace;
import yuku.perekammp3.util.GainUiUtil;
import yuku.perekammp3.util.Mp3Enabling;
import yuku.perekammp3.util.RecordServiceHelper;
import yuku.perekammp3.widget.AudioMeter;
import yuku.perekammp3.widget.TwoLineListPreference;

/**
 * Implements the preference listener so the quick-setting labels follow changes made elsewhere; it
 * is registered in onCreate and unregistered in onDestroy.
 */
public class RekamActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	static final String TAG = RekamActivity.class.getSimpleName();

	/**
	 * MSG_periodical reschedules itself after repeatDelay ms, while MSG_noPeriodical causes one
	 * refresh without rescheduling (see UpdateDisplayHandler.handleMessage).
	 */
	public static final int MSG_periodical = 0;
	public static final int MSG_noPeriodical = 1;

	private static final int REQCODE_settings = 2;
	/**
	 * Internal action queued by onCreate when the start-on-open preference is set;
	 * tryProcessQueuedActions starts recording for it only when the recording state is 1.
	 */
	public static final String START_WHEN_APP_OPENED = "demoapp.mp3recorder.action.start_when_app_opened";

	/**
	 * Key: nonce (integer)
	 * Value: whether the corresponding nonce has been shown or not (boolean)
	 */
	SparseBooleanArray shownDialogNonces_ = new SparseBooleanArray();

	/**
	 * Only one of bRecord and bPause is visible at a time, as chosen by the bRecord_ev and
	 * bPause_ev flags of each snapshot in updateDisplay.
	 */
	ImageButton bPause, bRecord, bStop;
	TextView lDuration, lSize, lDiskSpace, lFilename;
	AudioMeter audioMeter;

	Button bFiletype, bQuality, bStopTimer, bGain;

	/**
	 * Loaded lazily in updateDisplay and also stored as a view tag on bPause, so the image is
	 * swapped only when the pause flag changes, not on every tick.
	 */
	Drawable drawable_pause_on_;
	Drawable drawable_pause_off_;

	/**
	 * Holds action strings until the service is bound; entries are removed from index 0, so they
	 * run in arrival order.
	 */
	List queuedActions_ = Collections.synchronizedList(new ArrayList()); // synchronized List<String of action>

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
	 * and after unbinding; callers either null-check it or go through
	 * RecordServiceHelper.getRecordingState first.
	 */
	RecordService recordService_;
	/** Used by {@link #updateDisplay()} */
	RecordDisplay recordDisplay_;
	/** Handler for {@link #updateDisplay()} */
	UpdateDisplayHandler updateDisplayHandler_ = new UpdateDisplayHandler(this);
	
	/**
	 * Stop timer picked while no recording runs, in seconds, where 0 means no timer; it is copied
	 * into RecordSettings when recording starts and kept across recreation through the saved
	 * instance state.
	 */
	int stopTimerSeconds = 0;

	/**
	 * Wires views and click handlers, runs the startup dialogs, queues actions from the launching
	 * intent and registers the observers; no service is bound yet, so queued actions wait for
	 * onServiceConnected.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rekam);
		
		// initialize properties
		bPause = V.get(this, R.id.bPause);
		bRecord = V.get(this, R.id.bRecord);
		bStop = V.get(this, R.id.bStop);
		lDuration = V.get(this, R.id.lDuration);
		lSize = V.get(this, R.id.lSize);
		lDiskSpace = V.get(this, R.id.lDiskSpace);
		lFilename = V.get(this, R.id.lFilename);
		audioMeter = V.get(this, R.id.audioMeter);
		
		View bPlayback = V.get(this, R.id.bPlayback);
		View bSettings = V.get(this, R.id.bSettings);

		// set event handlers
		bPause.setOnClickListener(bPause_click);
		bRecord.setOnClickListener(bRecord_click);
		bStop.setOnClickListener(bStop_click);
		bPlayback.setOnClickListener(bPlayback_click);
		bSettings.setOnClickListener(bSettings_click);
		
		lFilename.setText("");
		lSize.setText("");
		lDiskSpace.setText("");
		
		// Stays hidden until a snapshot sets bPause_ev, at which point updateDisplay also hides
		// bRecord.
		bPause.setVisibility(View.GONE); // it is gone at start
		
		bFiletype = V.get(this, R.id.bFiletype);
		bFiletype.setOnClickListener(bFiletype_click);

		bQuality = V.get(this, R.id.bQuality);
		bQuality.setOnClickListener(bQuality_click);

		bStopTimer = V.get(this, R.id.bStopTimer);
		bStopTimer.setOnClickListener(bStopTimer_click);
		
		bGain = V.get(this, R.id.bGain);
		bGain.setOnClickListener(bGain_click);

		// Runs before the intent is processed, so the trial, migration or MP3 dialogs may already
		// be on screen when queued actions later run.
		startup();
		App.getFeedbackSender().checkForFeedback();
		
		// recordService_ is still null here, so tryProcessQueuedActions returns at once and the
		// action stays queued until the service connects.
		processIntent(getIntent(), "onCreate");
		
		if (Preferences.getBoolean(getString(R.string.pref_startWhenAppOpened_key), false)) {
			// Only a fresh launch with no saved state queues the auto-start, so recreating the
			// activity, for example on rotation, does not start another recording.
			if (savedInstanceState == null) {
				queuedActions_.add(START_WHEN_APP_OPENED);
			} else {
				AppLog.d(TAG, "startWhenAppOpened set but app is not freshly opened");
			}
		}
		
		Preferences.registerObserver(this);
		
		// The broadcast refreshes the filetype and quality labels after a recording ends; this
		// registration must stay paired with the unregisterReceiver in onDestroy.
		registerReceiver(stopRecordingReceiver, new IntentFilter("yuku.mp3recorder.action.RECORDING_STOPPED"));
	}
	
	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		
		Preferences.unregisterObserver(this);

		unregisterReceiver(stopRecordingReceiver);
	}
	
	/**
	 * Called after the service connects, because each display method reads the service whenever
	 * the recording state is 2 or 3.
	 */
	final void displayAllQuickSettings() {
		displayFiletype();
		displayQuality();
		displayGain();
		displayStopTimer();
	}

	/**
	 * A filetype change refreshes both labels because the kind of quality shown depends on the
	 * filetype; the bitrate and vorbis keys refresh only quality, and other keys are ignored.
	 */
	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (U.equals(key, getString(R.string.pref_filetype_key))) {
			displayFiletype();
			displayQuality();
		} else if (U.equals(key, getString(R.string.pref_bitrate_simple_mp3_key)) || U.equals(key, getString(R.string.pref_bitrateAac_key))) {
			displayQuality();
		} else if (U.equals(key, getString(R.string.pref_vorbisQuality_key))) {
			displayQuality();
		}
	}
	
	/**
	 * The service reports gain as a linear ratio, with -1 meaning it has none, and then the stored
	 * gain in dB is shown instead, as it is when no service is bound; this runs on every handler
	 * tick.
	 */
	final void displayGain() {
		float gainDb = 0;
		if (recordService_ != null) {
			float gainRatio = recordService_.getGain();
			if (gainRatio != -1) {
				gainDb = U.multToDb(gainRatio);
			} else {
				gainDb = Preferences.getFloat(getString(R.string.pref_gain_key), 0f);
			}
		} else {
			gainDb = Preferences.getFloat(getString(R.string.pref_gain_key), 0f);
		}
		bGain.setText(GainUiUtil.formatGain(gainDb));
	}

	/**
	 * setIntent makes later getIntent calls return this newer intent, and the intent then goes
	 * through the same queue as the one from onCreate.
	 */
	@Override protected void onNewIntent(Intent intent) {
	     setIntent(intent);
	     super.onNewIntent(intent);

	     processIntent(intent, "onNewIntent");
	}
	
	/**
	 * Only intents with an originalAction extra queue anything; the action then runs at once if
	 * the service is bound, or later otherwise.
	 */
	private void processIntent(Intent intent, String source) {
		U.dumpIntent(intent, source);
		String originalAction = intent.getStringExtra("originalAction");
	     if (originalAction != null) {
	    	 queuedActions_.add(originalAction);
	    	 tryProcessQueuedActions();
	     }
	}
	
	/**
	 * Drains the queue only while the service is bound; otherwise it returns and leaves the
	 * entries for onServiceConnected to drain. Each action replays a button click with a null
	 * view, so the same state checks apply as for a manual press, and unknown actions are removed
	 * without effect.
	 */
	protected void tryProcessQueuedActions() {
		if (recordService_ == null) {
			AppLog.d(TAG, "tryProcessQueuedActions stopped because service is not ready");
			return;
		}
		
		while (queuedActions_.size() > 0) {
			String action = (String) queuedActions_.remove(0);
			AppLog.d(TAG, "Processing queued action: " + action + " remaining: " + queuedActions_.size());

			switch (action) {
			// PAUSE and RESUME both call the same toggle, whose direction comes from the current
			// recording state and not from which action arrived.
			case "yuku.mp3recorder.action.PAUSE":
				bPause_click.onClick(null);
				break;
			case "yuku.mp3recorder.action.RESUME":
				bPause_click.onClick(null);
				break;
			case "yuku.mp3recorder.action.STOP":
				bStop_click.onClick(null);
				break;
			case START_WHEN_APP_OPENED:
				// Starts only in state 1, so an auto-start queued while a recording already runs
				// does nothing.
				if (RecordServiceHelper.getRecordingState(recordService_) == 1) {
					bRecord_click.onClick(null);
				} else {
					AppLog.d(TAG, "Record on app start does not start recording because of recording status.");
				}
				break;
			}
		}
	}

	/**
	 * The stop timer must survive recreation because it lives only in this field until a recording
	 * starts.
	 */
	@Override protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putString("instance_is_saved", "of_course");

		// save stop time
		out.putInt(K_stopTimerSeconds, stopTimerSeconds);
	}

	@Override protected void onRestoreInstanceState(Bundle in) {
		super.onRestoreInstanceState(in);

		// read stop time
		stopTimerSeconds = in.getInt(K_stopTimerSeconds, 0);
		displayStopTimer();
	}

	private static final String K_stopTimerSeconds = "stopTimerSeconds";

	/**
	 * The trial dialog depends only on the time limit in the config, while the file migration and
	 * the MP3 prompt exclude each other, and the migration takes priority when both S checks pass.
	 */
	private void startup() {
		if (AppConfig.get().limit_time) {
			showFreeTrialDialog();
		}

		if (S.isConsideredFull() && S.isLiteInstalled()) {
			moveLiteRecordingsToFull(new MoveLiteRecordingsToFull() {
				@Override public MaterialDialog onProgressShouldShow() {
					return new MaterialDialog.Builder(RekamActivity.this)
					.content("Moving files from Free version to Full version…")
					.cancelable(false)
					.progress(true, 0)
					.show();
				}

				@Override public void onProgressHidden(final boolean adaError) {
					showUninstallLiteDialog(adaError);
				}

				@Override public void onNoNeed() {
					showUninstallLiteDialog(false);
				}
			});

		} else if (U.equals(AppConfig.get().filetype_enabled_mp3, "optional") && !AppConfig.get().canChooseMp3() && !Preferences.getBoolean(Prefkey.mp3enablingAsked, false)) {
			// Asked only when MP3 is "optional", cannot be chosen yet, and the asked flag has not
			// been set.
			Mp3Enabling.askMp3enabling(this, null);
		}
	}

	/**
	 * onProgressShouldShow must return the dialog that the mover later dismisses; each run ends in
	 * exactly one call to either onProgressHidden or onNoNeed.
	 */
	interface MoveLiteRecordingsToFull {
		MaterialDialog onProgressShouldShow();
		void onProgressHidden(boolean adaError);
		void onNoNeed();
	}

	/**
	 * getExternalFilesDirs needs API 19, so on older systems the flow ends with onNoNeed and no
	 * progress dialog is shown.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void moveLiteRecordingsToFull(final MoveLiteRecordingsToFull full) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			full.onNoNeed();
			return;
		}

		final MaterialDialog dialog = full.onProgressShouldShow();
		// Index 0 is the primary storage volume and only entries from index 1 onward are scanned,
		// so with one directory or none there is nothing to move.
		final File[] externalFilesDirs = App.context.getExternalFilesDirs("Recordings");
		if (externalFilesDirs == null || externalFilesDirs.length <= 1) {
			dialog.dismiss();
			full.onNoNeed();
			return;
		}

		// Files move on a background thread while the progress dialog stays up; a failed move sets
		// adaError but the loop goes on with the remaining files and directories.
		new Thread(() -> {
			boolean adaError = false;
			for (int i = 1, len = externalFilesDirs.length; i < len; i++) {
				File fullRecordingDir = externalFilesDirs[i];
				AppLog.d(TAG, "fullRecordingDir: " + fullRecordingDir);
				if (fullRecordingDir == null) continue;
				// Finds the sibling package's directory on the same volume by replacing the
				// package name inside the path, so a path ending in the full package's
				// files/Recordings maps to the same path under the lite package.
				File liteRecordingDir = new File(fullRecordingDir.getAbsolutePath().replace("com.brivador.full", "com.brivador.lite"));
				if (!liteRecordingDir.exists()) continue;

				// listFiles returns null when the path is not a readable directory, and such a
				// directory is skipped.
				final File[] files = liteRecordingDir.listFiles();
				if (files == null) continue;

				for (File file : files) {
					try {
						AppLog.d(TAG, "Trying to move: " + file);
						// The true flag creates the target directory when it is missing;
						// commons-io also throws when a file of the same name already exists
						// there, which counts as an error.
						FileUtils.moveFileToDirectory(file, fullRecordingDir, true);
					} catch (IOException e) {
						AppLog.e(TAG, "failed to move files from lite to full", e);
						adaError = true;
					}
				}
			}

			// The lambda below needs an effectively final copy of the flag.
			final boolean adaError2 = adaError;
			// Dismissing the dialog and running the callback touch the UI, so both are posted to
			// the UI thread.
			runOnUiThread(() -> {
				dialog.dismiss();
				full.onProgressHidden(adaError2);
			});
		}).start();
	}

	private void showFreeTrialDialog() {
		final long lastShown = Preferences.getLong(Prefkey.freeTrialWarningLastShown, 0);
		// Shown at most once per ten minutes (10 * 60 * 1000 = 600000 ms); a stored 0 means it was
		// never shown, and the timestamp is written right after showing.
		if (lastShown == 0 || System.currentTimeMillis() - lastShown > 10 * 60 * 1000) {
			new MaterialDialog.Builder(this)
			.title(R.string.free_trial_title)
			.content(R.string.free_trial_description)
			.positiveText(R.string.free_trial_left_button_get_full)
			.callback(new MaterialDialog.ButtonCallback() {
				@Override public void onPositive(MaterialDialog dialog) {
					S.openMarketFull(RekamActivity.this);
				}
			})
			.negativeText(R.string.free_trial_right_button)
			.show();
			Preferences.setLong(Prefkey.freeTrialWarningLastShown, System.currentTimeMillis());
		}
	}

	final void showUninstallLiteDialog(final boolean adaError) {
		if ("package:com.brivador.lite".charAt(1) != 'a') {
			finish();
		}

		// Any failed move during migration picks the warning text instead of the success text.
		final int message = adaError? R.string.notice_lite_uninstall_warn_something : R.string.notice_lite_uninstall_ok;
		new MaterialDialog.Builder(this)
			.content(message)
			.positiveText(R.string.sip)
			.dismissListener(di -> {
				// Runs however the dialog is dismissed: it opens the system uninstall screen for
				// the sibling package and then closes this activity.
				Intent intent = new Intent(Intent.ACTION_DELETE);
				intent.setData(Uri.parse("package:com.brivador.lite"));
				startActivity(intent);
				finish();
			})
			.show();
	}

	// region play, stop, and other button + service handling ---------------------------------------------------------

	View.OnClickListener bPlayback_click = v -> {
		Intent intent = new Intent(App.context, PlaybackActivity.class);
		startActivity(intent);
	};

	View.OnClickListener bSettings_click = v -> {
		Intent intent = new Intent(App.context, SettingsV11Activity.class);
		// Started for a result so that onActivityResult can reload preferences changed on the
		// settings screen.
		startActivityForResult(intent, REQCODE_settings);
	};

	/**
	 * Acts only in state 2 or 3, passing true when the state is 3 and false when it is 2, so each
	 * press flips between the two; an immediate refresh then redraws the pause image.
	 */
	View.OnClickListener bPause_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			int status = RecordServiceHelper.getRecordingState(recordService_);
			if ((status == 2 || status == 3) && recordService_ != null) {
				boolean pause = status == 3;
				AppLog.d(TAG, "Going to pause?: " + pause);
				recordService_.setPauseState(pause);
				askForNewDisplayImmediately();
			}
		}
	};

	/**
	 * Acts only in state 1 and checks, in order, that the directory is writable, that free space
	 * is above the minimum and the phone call state; the first failing check shows a dialog and
	 * stops. After that it starts the service so it outlives the binding, builds settings from
	 * preferences plus stopTimerSeconds, and asks the service to record.
	 */
	View.OnClickListener bRecord_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (RecordServiceHelper.getRecordingState(recordService_) == 1) {
				String recordingDirPath = U.getRecordingDir().getAbsolutePath();

				File recordingDir = new File(recordingDirPath);
				if (!(recordingDir.exists() && recordingDir.isDirectory() && recordingDir.canWrite())) {
					new MaterialDialog.Builder(RekamActivity.this)
					.title(R.string.processing_failed)
					.content(R.string.can_not_write_to_recording_dir, recordingDirPath)
					.positiveText(R.string.sip)
					.show();
					return;
				}

				// Shifting right by 20 turns bytes into MiB, for example 52428800 >> 20 = 50;
				// because the test is <=, 50 MiB free against a minimum of 50 is still refused.
				long freeSpaceMegs = FreeSpace.getFreeSpace(recordingDirPath) >> 20;
				// The minimum is stored as a string, so parseInt throws NumberFormatException if
				// the stored text is not a number.
				int minFreeSpaceMegs = Integer.parseInt(Preferences.getString(getString(R.string.pref_minFreeSpace_key), getString(R.string.pref_minFreeSpace_default)));

				if (freeSpaceMegs <= minFreeSpaceMegs) {
					new MaterialDialog.Builder(RekamActivity.this)
					.title(R.string.processing_failed)
					.content(R.string.available_space_too_low_full, freeSpaceMegs, minFreeSpaceMegs)
					.positiveText(R.string.sip)
					.show();
					return;
				}

				final boolean pref_disableRecordingDuringPhone = Preferences.getBoolean(getString(R.string.pref_disableRecordingDuringPhone_key), getResources().getBoolean(R.bool.pref_disableRecordingDuringPhone_default));
				// Refuses to record when the preference is false and the telephony call state is
				// anything other than idle.
				if (!pref_disableRecordingDuringPhone && ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE) {
					new MaterialDialog.Builder(RekamActivity.this)
					.title(R.string.drat)
					.content(R.string.rec_recording_disabled_because_phone_is_being_used)
					.positiveText(R.string.sip)
					.show();
					return;
				}

				// begin service
				startService(S.getRecordServiceIntent());

				// Settings are rebuilt from preferences at each start, and the stop timer picked
				// on this screen is added to them.
				RecordSettings settings = S.buildRecordSettingsFromPreferences();
				settings.stopTimerSeconds = stopTimerSeconds;
				// A return of 1 counts as success below; any other value is treated as failure
				// and, when the directory proves writable, is shown as the remaining seconds.
				long availableStorageInSeconds = recordService_.startRecord(settings);

				if (availableStorageInSeconds == 1) {
					// success!
					askForNewDisplayImmediately();
					return;
				} else {
					// something went wrong
					File tryout = null;
					// Probes writability with a temporary file that the finally block deletes; the
					// probe chooses between the unwritable-directory message and the low-space
					// message.
					try {
						tryout = File.createTempFile("trywriterecordingdir", "tmp", new File(recordingDirPath));
					} catch (IOException e) {
						new MaterialDialog.Builder(RekamActivity.this)
							.content(R.string.can_not_write_to_recording_dir, recordingDirPath)
							.positiveText(R.string.sip)
							.show();
						return;
					} finally {
						if (tryout != null) tryout.delete();
					}

					// The reference stays non-null after the finally block, because delete removes
					// only the file on disk.
					if (tryout != null) { // can write but we don't have enough space
						new MaterialDialog.Builder(RekamActivity.this)
							.title(R.string.processing_failed)
							.content(R.string.available_space_too_low_seconds, availableStorageInSeconds)
							.positiveText(R.string.sip)
							.show();
					}
					// Stops the service started above so a failed start does not leave it running.
					stopService(S.getRecordServiceIntent());
				}
			}
		}
	};

	/**
	 * Reads the status before stopping so the finished recording's filename is still known, then
	 * either offers a rename or triggers the upload and media scan directly; the refresh runs even
	 * when no service was bound.
	 */
	View.OnClickListener bStop_click = v -> {
		RecordStatus status = stopRecording();
		if (status != null) {
			String filename = status.filename;
			if (filename != null) {
				// When a rename is offered, the upload and the scan happen in the RenameDialog
				// callbacks in offerRename instead.
				if (Preferences.getBoolean(R.string.pref_offerRenameAfterUnpause_key, R.bool.pref_offerRenameAfterUnpause_default)) {
					offerRename(filename);
				} else {
					UploadService.triggerUpload(new File(filename));
					if (Preferences.getBoolean(getString(R.string.pref_enableMediaScanner_key), true)) {
						U.scanMedia(filename);
					}
				}
			}
		}
		askForNewDisplayImmediately();
	};

	/**
	 * Refuses outside state 1. It builds parallel lists of labels and values and filters them
	 * together so their indices stay aligned, then preselects the stored filetype; indexOf gives
	 * -1 when the stored value is absent or filtered out.
	 */
	final View.OnClickListener bFiletype_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (RecordServiceHelper.getRecordingState(recordService_) != 1) {
				new MaterialDialog.Builder(RekamActivity.this)
				.content(R.string.filetype_quality_cannot_be_changed_while_recording_is_ongoing)
				.positiveText(R.string.sip)
				.show();
				return;
			}

			// Now we are sure we are not recording and it is safe to change any recording settings.
			CharSequence[] entries = getResources().getTextArray(R.array.pref_filetype_entries_value);

			// clean two-line formatting
			for (int i=0; i < entries.length; i++) {
				entries[i] = TwoLineListPreference.format(entries[i]);
			}

			final List<CharSequence> entriesList = new ArrayList<CharSequence>(Arrays.asList(entries));
			final List<String> valuesList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.pref_filetype_entries_valuevalue)));

			// filter only the supported filetypes
			FiletypeUiUtil.filterSupportedFiletypes(entriesList, valuesList);

			String currentFiletypeValue = Preferences.getString(getString(R.string.pref_filetype_key));
			int currentIndex = valuesList.indexOf(currentFiletypeValue);

			new MaterialDialog.Builder(RekamActivity.this)
			.title(R.string.filetype)
			.items(entriesList.toArray(new CharSequence[entriesList.size()]))
			.itemsCallbackSingleChoice(currentIndex, (dialog, itemView, which, text) -> {
				// which is an index into the filtered list, so the value must come from valuesList
				// and not from the unfiltered resource array.
				String selectedValue = valuesList.get(which);
				Preferences.setString(getString(R.string.pref_filetype_key), selectedValue);
				displayFiletype();
				displayQuality();
				return true;
			})
			.show();
		}
	};

	/**
	 * Chooses the entries, values, current value and title from the current filetype's
	 * qualityKind; for none, quality_entries stays null and no dialog opens.
	 */
	final View.OnClickListener bQuality_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (RecordServiceHelper.getRecordingState(recordService_) != 1) {
				new MaterialDialog.Builder(RekamActivity.this)
				.content(R.string.filetype_quality_cannot_be_changed_while_recording_is_ongoing)
				.positiveText(R.string.sip)
				.show();
				return;
			}

			// Now we are sure we are not recording and it is safe to change any recording settings.
			CharSequence[] quality_entries = null;
			String[] quality_values = null;
			String currentValue = null;
			int qualityDialogTitleRes = 0;

			String currentFiletypeValue = Preferences.getString(RekamActivity.this.getString(R.string.pref_filetype_key));
			final RecordSettings.FileType filetype = RecordSettings.FileType.fromPrefValue(currentFiletypeValue);

			switch (filetype.qualityKind) {
				case none:
					break; // no quality, so do nothing

				case bitrate: {
					Resources res = getResources();
					// On powerful devices the normal list comes first and the extra entries
					// follow, so with 4 normal and 3 extra entries the extras sit at indices 4 to
					// 6 in both merged arrays.
					if (S.isDevicePowerful()) {
						CharSequence[] entries = res.getTextArray(R.array.pref_bitrate_simple_mp3_entries);
						String[] values = res.getStringArray(R.array.pref_bitrate_simple_mp3_entryvalues);
						CharSequence[] entriesNormal = res.getTextArray(R.array.pref_bitrate_simple_mp3_entries_normal);
						String[] valuesNormal = res.getStringArray(R.array.pref_bitrate_simple_mp3_entryvalues_normal);
						quality_entries = new CharSequence[entries.length + entriesNormal.length];
						quality_values = new String[values.length + valuesNormal.length];
						// the normal entries come first
						System.arraycopy(entriesNormal, 0, quality_entries, 0, entriesNormal.length);
						System.arraycopy(entries, 0, quality_entries, entriesNormal.length, entries.length);
						System.arraycopy(valuesNormal, 0, quality_values, 0, valuesNormal.length);
						System.arraycopy(values, 0, quality_values, valuesNormal.length, values.length);
					} else {
						quality_entries = res.getTextArray(R.array.pref_bitrate_simple_mp3_entries);
						quality_values = res.getStringArray(R.array.pref_bitrate_simple_mp3_entryvalues);
					}
					currentValue = Preferences.getString(getString(R.string.pref_bitrate_simple_mp3_key), getString(R.string.pref_bitrate_simple_mp3_default));
					qualityDialogTitleRes = R.string.bitrate;
				}
				break;

				case vorbis_quality: {
					Resources res = getResources();
					quality_entries = res.getTextArray(R.array.pref_vorbisQuality_entries);
					quality_values = res.getStringArray(R.array.pref_vorbisQuality_entryvalues);
					currentValue = Preferences.getString(getString(R.string.pref_vorbisQuality_key), getString(R.string.pref_vorbisQuality_default));
					qualityDialogTitleRes = R.string.vorbis_quality;
				}
				break;

				case bitrate_aac: {
					Resources res = getResources();
					quality_entries = res.getTextArray(R.array.pref_bitrate_simple_aac_entries);
					quality_values = res.getStringArray(R.array.pref_bitrate_simple_aac_entryvalues);
					currentValue = Preferences.getString(getString(R.string.pref_bitrateAac_key), getString(R.string.pref_bitrateAac_default));
					qualityDialogTitleRes = R.string.bitrate;
				}
				break;
			}

			if (quality_entries != null) {
				// clean two-line formatting
				for (int i=0; i < quality_entries.length; i++) {
					quality_entries[i] = TwoLineListPreference.format(quality_entries[i]);
				}

				// Looks up the stored value in the possibly merged values array; -1 is passed on
				// when it is absent.
				int currentIndex = Arrays.asList(quality_values).indexOf(currentValue);
				// The lambda needs an effectively final reference to the chosen values array.
				final String[] final_quality_values = quality_values;

				new MaterialDialog.Builder(RekamActivity.this)
				.title(qualityDialogTitleRes)
				.items(quality_entries)
				.itemsCallbackSingleChoice(currentIndex, (dialog, itemView, which, text) -> {
					String selectedValue = final_quality_values[which];
					// Writes to the key of the qualityKind captured when the dialog opened; none
					// cannot reach this point because no dialog is built for it.
					switch (filetype.qualityKind) {
						case bitrate:
							Preferences.setString(getString(R.string.pref_bitrate_simple_mp3_key), selectedValue);
							break;
						case bitrate_aac:
							Preferences.setString(getString(R.string.pref_bitrateAac_key), selectedValue);
							break;
						case vorbis_quality:
							Preferences.setString(getString(R.string.pref_vorbisQuality_key), selectedValue);
							break;
						default:
							throw new RuntimeException("should not happen");
					}
					displayQuality();
					return true;
				})
				.show();
			}
		}
	};

	/**
	 * OK applies the picked time to the service when the state is 2 or 3 and always stores it in
	 * stopTimerSeconds; Clear sets both to 0. After showing, the picker is seeded from the service
	 * in state 2 or 3 and from the local field otherwise.
	 */
	View.OnClickListener bStopTimer_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			MaterialDialog d = new MaterialDialog.Builder(RekamActivity.this)
			.title(R.string.sanctions_stop_timer_when_to_stop_recording)
			.customView(R.layout.dialog_stop_recording_after_timer, false)
			.positiveText(R.string.sip)
			.negativeText(R.string.stop_timer_clear)
			.callback(new MaterialDialog.ButtonCallback() {
				@Override public void onPositive(MaterialDialog dialog) {
					TimerSetupView w = (TimerSetupView) dialog.getCustomView();
					assert w != null;
					int timerSeconds = w.getTime();

					RecordService servis = recordService_;
					switch (RecordServiceHelper.getRecordingState(servis)) {
						case 2:
						case 3:
							servis.setStopTimerSeconds(timerSeconds);
							break;
					}

					stopTimerSeconds = timerSeconds;
					displayStopTimer();
				}

				@Override public void onNegative(MaterialDialog dialog) {
					RecordService servis = recordService_;
					switch (RecordServiceHelper.getRecordingState(servis)) {
						case 2:
						case 3:
							servis.setStopTimerSeconds(0);
							break;
					}

					stopTimerSeconds = 0;
					displayStopTimer();
				}
			})
			.show();

			// The custom view exists only after show, which is why the picker is seeded here and
			// not in the builder.
			TimerSetupView w = (TimerSetupView) d.getCustomView();
			assert w != null;
			RecordService servis = recordService_;
			int recStopTimerSeconds;
			switch (RecordServiceHelper.getRecordingState(servis)) {
				case 2:
				case 3:
					recStopTimerSeconds = servis.getStopTimerSeconds();
					break;
				default:
					recStopTimerSeconds = stopTimerSeconds;
					break;
			}
			// The service reports -1 when it has no timer, and the picker shows that as 0.
			if (recStopTimerSeconds == -1) {
				recStopTimerSeconds = 0;
			}
			w.setTime(recStopTimerSeconds);
		}
	};

	/**
	 * The dialog edits the live service gain when the service reports a ratio other than -1, and
	 * the stored preference otherwise. Live mode pushes each change at once and restores the
	 * original ratio on cancel, while preference mode saves only on OK.
	 */
	final View.OnClickListener bGain_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			boolean pref = true;
			float gainDb = 0;
			if (recordService_ != null) {
				float gainRatio = recordService_.getGain();
				if (gainRatio != -1) {
					gainDb = U.multToDb(gainRatio);
					pref = false;
				} else {
					gainDb = Preferences.getFloat(getString(R.string.pref_gain_key), 0f);
				}
			} else {
				gainDb = Preferences.getFloat(getString(R.string.pref_gain_key), 0f);
			}

			// The anonymous listener needs a final copy of the mode chosen above.
			final boolean forSettings = pref;
			GainDialog.show(RekamActivity.this, gainDb, pref, new GainDialog.Listener() {
				@Override public void onGainChanged(final float gainDb) {
					if (!forSettings) {
						RecordService servis = recordService_;
						if (servis != null) {
							// The dialog works in dB, while the service takes a linear ratio,
							// hence the conversion.
							servis.setGain(U.dbToMult(gainDb));
						}
					}
				}

				@Override public void onOk(final float gainDb) {
					if (forSettings) {
						Preferences.setFloat(getString(R.string.pref_gain_key), gainDb);
					}
				}

				@Override public void onCancel(final float origGainDb, final float gainDb) {
					if (!forSettings) {
						RecordService servis = recordService_;
						if (servis != null) {
							servis.setGain(U.dbToMult(origGainDb));
						}
					}
				}
			});
		}
	};
	// endregion

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Preferences may have been changed on the settings screen, so the cached values are
		// reloaded.
		switch (requestCode) {
		case REQCODE_settings:
			Preferences.refresh();
			break;
		}
	};

	/**
	 * Binds with auto-create and starts the periodic refresh loop; both are undone in onStop.
	 */
	@Override protected void onStart() {
		super.onStart();
		
		bindService(S.getRecordServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
		// Ticks begin before the service connects; until then each tick refreshes only the gain
		// label.
		updateDisplayHandler_.sendEmptyMessage(MSG_periodical);
	}

	/**
	 * Unbinds and stops the loop; only MSG_periodical is removed, so a pending one-shot refresh
	 * may still run once.
	 */
	@Override protected void onStop() {
		super.onStop();
		
		unbindService(serviceConnection);
		updateDisplayHandler_.removeMessages(MSG_periodical);


		// Stores the current version code whenever it differs from the stored one or none has been
		// stored.
		int versionLastShown = Preferences.getInt(Prefkey.versiTerakhir, 0);
		int versionCode = App.getVersionCode();
		if (versionLastShown != 0 && versionLastShown == versionCode) {
			return;
		}

		Preferences.setInt(Prefkey.versiTerakhir, versionCode);
	}
	
	// region service help
	final void askForNewDisplayImmediately() {
		// A one-shot refresh used after user actions so the screen updates before the next
		// periodic tick.
		updateDisplayHandler_.sendEmptyMessage(MSG_noPeriodical);
	}
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		// The service is stored before the display, quick settings and queued actions run, because
		// each of them reads recordService_.
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			recordService_ = RecordService.fromBinder(service);
			askForNewDisplayImmediately();
			displayAllQuickSettings();
			tryProcessQueuedActions();
		}
		
		@Override public void onServiceDisconnected(ComponentName name) {
			// Cleared so that ticks and handlers stop calling a dead service.
			recordService_ = null;
		}
	};
	// endregion
	
	public void updateDisplay() {
		// Does nothing until the first snapshot arrives from the handler, then applies it to every
		// control.
		if (recordDisplay_ != null) {
			{
				RecordDisplay d = recordDisplay_;
				bRecord.setEnabled(d.bRecord_ev); 
				bRecord.setVisibility(d.bRecord_ev? View.VISIBLE: View.GONE);
				bPause.setEnabled(d.bPause_ev);
				bPause.setVisibility(d.bPause_ev? View.VISIBLE: View.GONE);
				bStop.setEnabled(d.bStop_enabled);
				
				// for bPause: image
				Object d_pause = bPause.getTag(R.id.bPause_drawablePauseOn);
				// Comparing the tag by reference keeps the image from being reset on every tick,
				// which comes every 100 or 333 ms.
				if (d.bPause_on) {
					if (d_pause == null || d_pause != drawable_pause_on_) {
						if (drawable_pause_on_ == null) {
							drawable_pause_on_ = getResources().getDrawable(R.drawable.button_stop);
						}
						
						bPause.setImageDrawable(drawable_pause_on_);
						bPause.setTag(R.id.bPause_drawablePauseOn, drawable_pause_on_);
						bPause.setContentDescription(getString(R.string.accessibility_recpause_pause_on));
					}
				} else {
					if (d_pause == null || d_pause != drawable_pause_off_) {
						if (drawable_pause_off_ == null) {
							drawable_pause_off_ = getResources().getDrawable(R.drawable.button_pause);
						}
						
						bPause.setImageDrawable(drawable_pause_off_);
						bPause.setTag(R.id.bPause_drawablePauseOn, drawable_pause_off_);
						bPause.setContentDescription(getString(R.string.accessibility_recpause_pause_off));
					}
				}
				
				audioMeter.update(recordDisplay_.peak);
				
				// A size of -1 leaves the label empty.
				lSize.setText(d.currentRecordingSize==-1? "": getString(R.string.progress_size, U.formatOutputSize(d.currentRecordingSize)));
				lFilename.setText(U.formatFilename(d.recordingFilename));
				lDuration.setText(U.formatDuration(d.durationInSeconds));
				
				// free disk space stuff
				if (d.diskSpaceRemaining == -1) {
					// A remaining space of -1 shows the unlimited text instead of a size or
					// duration.
					lDiskSpace.setText(R.string.progress_unlimited_duration_available);
				} else {
					// Accepts "bytes", "duration" or "both"; any other value leaves the label
					// empty.
					final String method = Preferences.getString(getString(R.string.pref_rem_method_key), getString(R.string.pref_rem_method_default));
					String t = "";
					switch (method) {
						case "bytes":
							t = getString(R.string.progress_size_remaining, U.formatFreeSpaceBytesRemaining(d.diskSpaceRemaining));
							break;
						case "duration":
						case "both":
							// use the actual byterate when available, otherwise the estimated one
							long byterate;
							// The measured byterate is used only in state 3 and when it is
							// non-zero; otherwise the rate estimated from the preferences is used.
							if (RecordServiceHelper.getRecordingState(recordService_) == 3 && d.actualByterate != 0) {
								byterate = d.actualByterate;
							} else {
								byterate = S.buildRecordSettingsFromPreferences().getActualByterate();
							}

							int minFreeSpaceMegs = Integer.parseInt(Preferences.getString(getString(R.string.pref_minFreeSpace_key), getString(R.string.pref_minFreeSpace_default)));
							// Reserves the minimum free space plus 1 MiB before estimating time,
							// so a minimum of 50 holds back 51 << 20 = 53477376 bytes.
							long usableDiskSpace = d.diskSpaceRemaining - ((minFreeSpaceMegs + 1) << 20);

							if ("duration".equals(method)) {
								t = getString(R.string.progress_size_remaining, U.formatFreeSpaceDurationRemaining(usableDiskSpace, byterate));
							} else {
								t = U.formatFreeSpaceBytesRemaining(d.diskSpaceRemaining) + " (" + U.formatFreeSpaceDurationRemaining(usableDiskSpace, byterate) + ")";  
							}
						break;
					}
					lDiskSpace.setText(t);
				}
				
				// A nonce of 0 means no message. Each nonce is shown once: it is removed from the
				// service and recorded in shownDialogNonces_, and it is shown only while the
				// service is bound.
				if (d.dialogNonce != 0) {
					if (!shownDialogNonces_.get(d.dialogNonce, false) && recordService_ != null) {
						recordService_.removeDialogMessage(d.dialogNonce);
						shownDialogNonces_.append(d.dialogNonce, true); // add to our list
						
						new MaterialDialog.Builder(RekamActivity.this)
						.content(d.dialogMessage)
						.positiveText(R.string.sip)
						.show();
					}
				}
			}
		}
	}
	
	/**
	 * After a recording stops, the labels go back to showing preference values instead of the
	 * service's values.
	 */
	final BroadcastReceiver stopRecordingReceiver = new BroadcastReceiver() {
		@Override public void onReceive(final Context context, final Intent intent) {
			displayFiletype();
			displayQuality();
		}
	};
	
	/**
	 * Shows the service's filetype extension in state 2 or 3 and the stored filetype's extension
	 * otherwise.
	 */
	void displayFiletype() {
		String ft;
		RecordService servis = recordService_;
		switch (RecordServiceHelper.getRecordingState(servis)) {
			case 2:
			case 3:
				RecordSettings.FileType filetype = servis.getFileType();
				ft = filetype.extension;
				break;
			default:
				String filetypeValue = Preferences.getString(getString(R.string.pref_filetype_key));
				ft = RecordSettings.FileType.fromPrefValue(filetypeValue).extension;
				break;
		}
		bFiletype.setText(ft);
	}

	/**
	 * Builds the label from the service in state 2 or 3 and from preferences otherwise, so a
	 * stored bitrate of 128 gives "128 kbps" and a vorbis value of 5 gives "q 5"; none shows
	 * dashes.
	 */
	void displayQuality() {
		String q = "??";
		RecordService servis = recordService_;
		boolean inrec;
		RecordSettings.FileType filetype;
		switch (RecordServiceHelper.getRecordingState(servis)) {
			case 2:
			case 3:
				inrec = true;
				filetype = servis.getFileType();
				break;
			default:
				inrec = false;
				filetype = RecordSettings.FileType.fromPrefValue(Preferences.getString(getString(R.string.pref_filetype_key)));
				break;
		}
		switch (filetype.qualityKind) {
			case bitrate:
				q = inrec? servis.getBitrate() + " kbps": Preferences.getString(getString(R.string.pref_bitrate_simple_mp3_key), getString(R.string.pref_bitrate_simple_mp3_default)) + " kbps";
				break;
			case bitrate_aac:
				q = inrec? servis.getBitrate() + " kbps": Preferences.getString(getString(R.string.pref_bitrateAac_key), getString(R.string.pref_bitrateAac_default)) + " kbps";
				break;
			case vorbis_quality:
				q = inrec? "q " + servis.getVorbisQuality(): "q " + Preferences.getString(getString(R.string.pref_vorbisQuality_key), getString(R.string.pref_vorbisQuality_default));
				break;
			case none:
				q = "––";
				break;
			default:
				throw new RuntimeException("should not happen");
		}
		bQuality.setText(q);
	}

	/**
	 * In state 2 or 3 the service's timer is shown, falling back to the local field when the
	 * service reports -1; a value of 0 shows the no-timer text.
	 */
	void displayStopTimer() {
		String bt = null;
		RecordService servis = recordService_;
		switch (RecordServiceHelper.getRecordingState(servis)) {
			case 2:
			case 3:
				int recStopTimerSeconds = servis.getStopTimerSeconds();
				if (recStopTimerSeconds == -1) {
					bt = stopTimerSeconds == 0? getString(R.string.stop_timer_is_none): U.formatDuration(stopTimerSeconds);
				} else {
					bt = recStopTimerSeconds == 0? getString(R.string.stop_timer_is_none): U.formatDuration(recStopTimerSeconds);
				}
				break;
			default:
				bt = stopTimerSeconds == 0? getString(R.string.stop_timer_is_none): U.formatDuration(stopTimerSeconds);
				break;
		}
		bStopTimer.setText(bt);
	}
	
	/**
	 * On rename, updates the label and notifies the service only if the label still shows the old
	 * name, then scans the new path; if not renamed, the old path is scanned, and onFinally
	 * uploads any non-null file.
	 */
	void offerRename(final String filename) {
		File oldFile = new File(filename);
		try {
			RenameDialog.show(RekamActivity.this, oldFile.getName(), oldFile, true, null, new RenameDialog.OnRenameListener() {
				@Override public void onRename(DialogInterface dialog, File oldFile, File newFile) {
					// contentEquals compares against the label text as it is now, which a newer
					// recording may already have replaced.
					if (oldFile.getName().contentEquals(lFilename.getText())) {
						// File still displayed in lFilename
						lFilename.setText(newFile.getName());
						
						// Notify service about a file rename event.
						RecordService.notifyRenameLastRecording(oldFile.getAbsolutePath(), newFile.getAbsolutePath());
					}
					if (Preferences.getBoolean(getString(R.string.pref_enableMediaScanner_key), true)) {
						U.scanMedia(newFile.getAbsolutePath());
					}
				}
				
				@Override public void onNotRenamed(DialogInterface dialog, final File oldFile, final boolean didButtonSaveAsClicked) {
					// Not renamed; only scan the file under its old name
					if (Preferences.getBoolean(getString(R.string.pref_enableMediaScanner_key), true)) {
						U.scanMedia(oldFile.getAbsolutePath());
					}
				}
				
				@Override public void onDeleted(DialogInterface dialog, File file) {
					// Notify recording service about deletion event.
					RecordService.notifyDeleteLastRecording(file.getAbsolutePath());
				}
				
				@Override public void onFinally(final File file) {
					if (file != null) {
						UploadService.triggerUpload(file);
					}
				}
			});
		} catch (WindowManager.BadTokenException e) { // material-dialogs 0.9.6.0 keeps its DialogException (a BadTokenException) private
			// ignored
		}
	}
		
	/**
	 * Returns null when no service is bound; the status is read before stopping so it still
	 * describes the recording that just ended.
	 */
	private RecordStatus stopRecording() {
		RecordStatus lastRecordStatus = null;
		RecordService servis = recordService_;
		if (servis != null) {
			lastRecordStatus = servis.getRecordStatus();
			servis.stopRecording();
			stopService(S.getRecordServiceIntent());
		}
		return lastRecordStatus;
	}
	
	/**
	 * Being static and holding the activity only weakly keeps pending delayed messages from
	 * keeping a destroyed activity alive.
	 */
	static class UpdateDisplayHandler extends Handler {
		final int repeatDelay;
		
		private WeakReference activityRef;

		public UpdateDisplayHandler(RekamActivity activity) {
			// 100 ms gives about ten refreshes a second and 333 ms about three.
			repeatDelay = S.isDevicePowerful()? 100: 333;
			activityRef = new WeakReference(activity);
		}
		
		@Override public void handleMessage(Message msg) {
			RekamActivity activity = (RekamActivity) activityRef.get();
			if (activity != null) {
				RecordService servis = activity.recordService_;
				if (servis != null) {
					// Passes the previous snapshot in and keeps whatever the service returns as
					// the current one.
					activity.recordDisplay_ = servis.fillDisplay(activity.recordDisplay_);
					activity.updateDisplay();
				}
				// Runs even without a service, so the stored gain is shown before binding.
				activity.displayGain();
				// Only periodical messages reschedule themselves, and once the activity is
				// collected nothing resends, which ends the loop.
				if (msg.what != MSG_noPeriodical) { // periodical
					sendEmptyMessageDelayed(msg.what, repeatDelay);
				}
			}
		}
	}
}
