/*
 * Runs audio recording as an Android bound service. Clients bind, get the instance through
 * fromBinder, drive it with startRecording, setPaused and stopRecording, and poll getState,
 * getStatus and getDisplay. The recorder reports back through the RecordingListener callbacks.
 * These switch the foreground notification on and off, keep a snapshot of the last finished
 * recording, and queue interruption messages under increasing nonces until the UI dismisses them.
 * Stopping sets a stop flag, releases the pause permit if paused, then blocks until the recorder's
 * finished semaphore is released. Call-state changes are watched from onCreate until onDestroy.
 */
package yuku.perekammp3.sv;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.actionbarsherlock.R;

import java.lang.reflect.InvocationTargetException;

import yuku.perekammp3.App;
import yuku.perekammp3.RekamActivity;
import yuku.perekammp3.U;
import yuku.perekammp3.model.RekamDisplay;
import yuku.perekammp3.model.SetingRekam;
import yuku.perekammp3.model.StatusRekam;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.FreeSpace;

public class RekamService extends Service implements RekamRecorder.RecordingListener {
	public static final String TAG = RekamService.class.getSimpleName();

	/**
	 * Non-null only while the foreground notification is shown; onRecordingStop uses this to
	 * decide whether stopForeground and message removal are needed.
	 */
	Notification notification;

	/**
	 * Kept after recording ends, so getStatus still reports the last filename and sample rate and
	 * showNotification still knows the icon choice.
	 */
	SetingRekam settings;
	/**
	 * A null recorder means idle; every control and query method checks this first.
	 */
	RekamRecorder recorder;
	/**
	 * Set when a recording stops and cleared only by a successful start, so getDisplay can show
	 * the finished file while idle.
	 */
	private LastRecording lastRecording;

	/**
	 * Keys are nonces from dialogCounter, starting at 1 and increasing; SparseArray keeps keys
	 * sorted, so index 0 is always the oldest undismissed message.
	 */
	private SparseArray<String> pendingDialogs = new SparseArray<String>();
	private int dialogCounter = 0;

	private Object lock = new Object();

	private Handler handler = new Handler();
	private UiHandler uiHandler = new UiHandler(this);
	private PhoneStateWatcher phoneListener = new PhoneStateWatcher(this);

	static final class LastRecording {
		long durationInSeconds;
		long currentRecordingSize;
		String recordingFilename;

		public LastRecording(long durationInSeconds, long currentRecordingSize, String recordingFilename) {
			this.durationInSeconds = durationInSeconds;
			this.currentRecordingSize = currentRecordingSize;
			this.recordingFilename = recordingFilename;
		}
	}

	/**
	 * Each bind gets a new binder, but every binder points at this same service.
	 */
	@Override public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	/**
	 * Returns null for any binder that is not a LocalBinder of this service.
	 */
	public static RekamService fromBinder(final IBinder binder) {
		if (binder instanceof LocalBinder) {
			return ((LocalBinder) binder).service;
		} else {
			return null;
		}
	}

	/**
	 * With START_NOT_STICKY, the system does not recreate the service after killing it unless a
	 * new start intent arrives.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_NOT_STICKY;
	}

	@Override public void onCreate() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override public void onDestroy() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Called on start, pause and resume, always with foreground id 1, so each call replaces the
	 * previous notification. Request code 1 with FLAG_UPDATE_CURRENT reuses a single
	 * PendingIntent.
	 */
	private void showNotification(final boolean bPaused) {
		// intent untuk membuka rekamactivity
		Intent intent = new Intent(App.context, RekamActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(RekamService.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// mau pakai branding atau tidak?
		boolean branding = true;
		// Before the first recording settings is null, so the branded variant is used.
		if (settings != null) {
			branding = !settings.alternateIcon;
		}

		FragmentActivity.a nb = new FragmentActivity.a(this);
		nb.a(pendingIntent);
		nb.a(branding ? getString(R.string.app_name_branding) : getString(R.string.app_name_alt));
		nb.b(buildContentText(branding, bPaused));

		if (branding) {
			nb.a();
			if (!bPaused) {
				nb.a(R.drawable.ic_stat_bulat_rekam);
				nb.c(getString(R.string.recording_started_status_ticker));
			} else {
				nb.a(R.drawable.ic_stat_bulat_pause);
				nb.c(getString(R.string.recording_paused_status_ticker));
			}
		} else {
			if (!bPaused) {
				nb.a(R.drawable.ic_stat_ketupat_rekam);
				nb.c(getString(R.string.recording_started_status_ticker_alt));
			} else {
				nb.a(R.drawable.ic_stat_ketupat_pause);
				nb.c(getString(R.string.recording_paused_status_ticker_alt));
			}
		}

		notification = nb.b();
		startForeground(1, notification);

		// onRecordingStop removes any pending message 0 from the same handler.
		uiHandler.sendEmptyMessage(0);
	}

	private String buildContentText(final boolean branding, final boolean bPaused) {
		if (branding) {
			if (!bPaused) {
				return getString(R.string.recording_started_status_content);
			} else {
				return getString(R.string.recording_paused_status_content);
			}
		} else {
			if (!bPaused) {
				return getString(R.string.recording_started_status_content_alt);
			} else {
				return getString(R.string.recording_paused_status_content_alt);
			}
		}
	}

	// +++ RecordingListener interface starts
	@Override public final void onRecordingStart() {
		AppLog.d(TAG, "@@onRecordingStart");
		showNotification(false);
	}

	/**
	 * When notifyUser is set and a recorder is still held, runs the same stop handshake as
	 * stopRecording so the service returns to idle.
	 */
	@Override public final void onRecordingStop(long durationInSeconds, long currentRecordingSize, String recordingFilename, boolean notifyUser) {
		AppLog.d(TAG, "@@onRecordingStop");
		if (notification != null) {
			notification = null;
			stopForeground(true);
			uiHandler.removeMessages(0);
		}
		lastRecording = new LastRecording(durationInSeconds, currentRecordingSize, recordingFilename);

		if (notifyUser && recorder != null) {
			recorder.stopRequested = true;
			if (recorder.paused) {
				recorder.pauseLock.release();
			}
			// Acquiring and then releasing waits for the recorder thread without consuming the
			// permit, so a later wait on finished also passes.
			recorder.finished.acquireUninterruptibly(); // wait for recorderThread
			recorder.finished.release();
			recorder = null;
		}
	}

	@Override public final void onRecordingInterrupted(final String message, final boolean notifyUser) {
		AppLog.d(TAG, "@@onRecordingInterrupted");

		dialogCounter++;
		pendingDialogs.append(dialogCounter, message);

		if (notifyUser) {
			// Posted to the service's handler instead of run directly, so the dialog is created on
			// that handler's thread whatever thread calls this.
			handler.post(new InterruptionDialog(this, message));
		}
	}

	private static final int ERROR = 2;
	private static final int OK = 1;

	/**
	 * Returns OK, ERROR if already recording, or the recorder's own errorCode when start fails.
	 * Audio capture is started before the poll and starter threads.
	 */
	public final long startRecording(SetingRekam setting) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		if (recorder != null) {
			return (ERROR);
		}

		this.settings = setting;
		recorder = new RekamRecorder(setting, RekamService.this);

		if (!recorder.start()) {
			long errorCode = recorder.errorCode;
			// Dropping the failed recorder keeps getState at idle and lets a later call retry.
			recorder = null;
			return errorCode; // return the error reason
		} else {
			// start capturing audio and the worker threads
			recorder.audio.a();
			recorder.pollThread.start();
			recorder.starter.start();
			lastRecording = null;
			return (OK);
		}
	}

	public final int stopRecording() {
		if (recorder == null) {
			return (ERROR);
		}

		// set stop request, and blocks UI thread.
		recorder.stopRequested = true;
		// A paused recorder thread waits on pauseLock; releasing it lets that thread run on and
		// see stopRequested.
		if (recorder.paused) {
			recorder.pauseLock.release();
		}
		recorder.finished.acquireUninterruptibly(); // wait for recorderThread
		recorder.finished.release();
		recorder = null;
		return (OK);
	}

	public final StatusRekam getStatus() {
		StatusRekam st = new StatusRekam();
		SetingRekam mrs = settings;

		{
			// Reads recorder once into a local, so a concurrent null assignment cannot happen
			// between the two field reads.
			final RekamRecorder mr = recorder;
			if (mr != null) {
				st.sampleDibaca = mr.samplesRead;
				st.ukuranOutput = mr.outputSize;
			} else {
				st.sampleDibaca = 0;
				st.ukuranOutput = 0;
			}
		}

		st.filename = mrs == null ? null : mrs.filename;
		st.samplerate = mrs == null ? 0 : mrs.samplerate;
		return st;
	}

	public static final int STATE_IDLE = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_RECORDING = 3;

	/** Request current state */
	public final int getState() {
		if (recorder == null) return STATE_IDLE;
		if (recorder.paused) return STATE_PAUSED;
		return STATE_RECORDING;
	}

	/**
	 * Sets the paused state and updates the notification accordingly.
	 * @return		OK if the state changed, ERROR if it was already in that state, 3 if nothing is being recorded.
	 */
	public final int setPaused(boolean paused) {
		if (recorder == null) {
			return STATE_RECORDING;
		}

		RekamRecorder r = recorder;
		boolean change = (r.paused != paused);

		if (change) {
			if (paused) {
				recorder.paused = true;
				recorder.pauseLock.acquireUninterruptibly();
			} else {
				recorder.paused = false;
				recorder.pauseLock.release();
			}
		}

		if (change) {
			if (paused) {
				showNotification(true);
			} else {
				showNotification(false);
			}
		}

		return change ? OK : ERROR;
	}

	public final RekamDisplay getDisplay() {
		RekamDisplay display = new RekamDisplay();

		// Idle enables only record; paused sets pause on and enables stop; recording enables pause
		// and stop.
		if (recorder == null) {
			display.bRekam_ev = true;
			display.bPause_ev = false;
			display.bPause_on = false;
			display.bStop_enabled = false;
		} else if (recorder.paused) {
			display.bRekam_ev = false;
			display.bPause_ev = true;
			display.bPause_on = true;
			display.bStop_enabled = true;
		} else {
			display.bRekam_ev = false;
			display.bPause_ev = true;
			display.bPause_on = false;
			display.bStop_enabled = true;
		}

		display.diskSpaceRemaining = FreeSpace.getFreeSpace(U.getDirRekaman().getAbsolutePath());

		if (recorder == null) {
			if (lastRecording == null) {
				display.peak = 0;
				// A size of -1 marks that nothing has been recorded yet in this service's life.
				display.currentRecordingSize = -1;
				display.recordingFilename = "";
				display.durationInSeconds = 0;
			} else {
				display.peak = 0;
				display.currentRecordingSize = lastRecording.currentRecordingSize;
				display.recordingFilename = lastRecording.recordingFilename;
				display.durationInSeconds = lastRecording.durationInSeconds;
			}
		} else {
			if (recorder.paused) {
				// While paused, peak is -1, so it can be told apart from a silent level of 0.
				display.peak = -1;
			} else {
				display.peak = recorder.peak;
			}
			display.currentRecordingSize = recorder.outputSize;
			display.recordingFilename = recorder.config.filename;
			// For example, 441000 samples at 44100 Hz gives 10 seconds; a zero sample rate gives 0
			// instead of dividing by zero.
			display.durationInSeconds = recorder.config.samplerate == 0? 0: (int) (recorder.samplesRead / recorder.config.samplerate);
		}

		synchronized (lock) {
			// Only the oldest queued message is exposed; with none queued, dialogNonce and
			// dialogMessage keep their defaults.
			if (pendingDialogs.size() > 0) {
				display.dialogNonce = pendingDialogs.keyAt(0);
				display.dialogMessage = pendingDialogs.valueAt(0);
			}
		}

		return display;
	}

	/**
	 * Removing a nonce that is not queued leaves the queue unchanged.
	 */
	public final void dismissDialog(int nonce) {
		synchronized (lock) {
			pendingDialogs.remove(nonce);
		}
	}

	final class LocalBinder extends Binder {
		/**
		 * Holds the outer instance so fromBinder can return it.
		 */
		final RekamService service = RekamService.this;

		private LocalBinder() {}
	}
}
