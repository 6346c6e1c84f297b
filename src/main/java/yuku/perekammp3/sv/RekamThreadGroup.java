package yuku.perekammp3.sv;

import android.os.PowerManager;
import android.os.Process;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import yuku.perekammp3.App;
import yuku.perekammp3.U;
import yuku.perekammp3.model.SetingRekam;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.BlockArrayPool;

/**
 * State shared by the reader thread (SedotThread) and the encoder thread (EnkodThread). The two
 * threads pass audio blocks through blockQueue_, and blocks come from and go back to blockPool_.
 */
public class RekamThreadGroup {
	public static final boolean DEBUGTAHAP = false;
	public static final String TAG = RekamThreadGroup.class.getSimpleName();
	
	SetingRekam setingRekam_;
	boolean paused_ = false;
	boolean stopRequested_ = false;
	/**
	 * One permit. setPaused(true) takes it, so the reader blocks at its pause gate until resume or
	 * requestStop gives it back.
	 */
	Semaphore pauseSema_ = new Semaphore(1);
	RekamThreadGroup$RekamEventListener listener_;
	long eror_ = 0;
	Date startTime_;
	BlockArrayPool blockPool_ = null;
	ArrayBlockingQueue blockQueue_ = null;
	long outputSize_;
	long trc_delta_ = 0;
	long sampleDibaca_;
	int sedotLenDalamShort_;
	int peak_;
	RekamThreadGroup$SedotThread sedotThread_ = null;
	RekamThreadGroup$EnkodThread enkodThread_ = null;
	/**
	 * The reader thread takes this at the start of its run, and the encoder thread gives it back
	 * when its run ends. tungguBeres waits on it.
	 */
	Semaphore semaBebas_ = new Semaphore(1);
	boolean stoppedSuddenly_ = false;
	boolean phoneCallDetected_ = false;
	
	//// PUBLIC API
	
	/**
	 * Constructs the object. You must call {@link #init()} if this constructor
	 * returns success.
	 */
	public RekamThreadGroup(final SetingRekam setingRekam, final RekamThreadGroup$RekamEventListener listener) {
		setingRekam_ = setingRekam;
		listener_ = listener;
	}
	
	/**
	 * Initializes this recorder thread group. Call this before {@link #start()}.
	 * @return success or failure of this initialization sequence.
	 */
	public boolean init() {
		// The encoder is set up first. If the reader's init fails, the encoder is cancelled so the
		// output file it already opened is deleted.
		enkodThread_ = new RekamThreadGroup$EnkodThread(this);
		if (!enkodThread_.init()) {
			return false;
		}
		
		sedotThread_ = new RekamThreadGroup$SedotThread(this);
		if (!sedotThread_.init()) {
			enkodThread_.batalkanEncoder();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Starts the audio processing of this object: recording then encoding to MP3.
	 */
	public void start() {
		listener_.onRecordingStart();
		
		sedotThread_.start();
		enkodThread_.start();
	}
	
	public void requestStop() {
		stopRequested_ = true;
		
		// A paused reader is blocked on pauseSema_. Releasing it lets the reader wake and see
		// stopRequested_.
		if (paused_) {
			pauseSema_.release();
		}
	}

	/**
	 * Set asosiasi UI paused atau tidak.
	 * 
	 * @param value true: aktivitas asosiasi UI diset ke paused
	 * false: aktivitas asosiasi UI di-resume.
	 * 
	 * Kalau ini di-set ke true, thread pembaca suara bakal suspend dan nggak melakukan
	 * apa-apa lagi.
	 */
	public boolean setPaused(boolean value) {
		// Returns true only when the state actually changes. Repeating the same value does
		// nothing, so the single permit is never taken twice by the caller.
		if (paused_ != value) {
			if (value) {
				paused_ = true;
				pauseSema_.acquireUninterruptibly();
			} else {
				paused_ = false;
				pauseSema_.release();
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Menunggu sampai perekaman beres. Blocking.
	 */
	public void tungguBeres() {
		// Passes at once if called before the reader thread has started its run.
		semaBebas_.acquireUninterruptibly();
		semaBebas_.release();
	}
	

	
	/**
	 * Looks only at every 7th sample and only at positive values, so a block that is all negative
	 * or has zero length gives 0.
	 */
	public static short hitungPeak(short[] shorts, int longNyaInShort) {
		short peak = 0;
		
		for (int i = 0; i < longNyaInShort; i += 7) {
			short val = shorts[i];
			if (val > peak) peak = val;
		}

		return peak;
	}
	
	public static int wakelockTypeToFlags(final int wt) {
		int res = PowerManager.PARTIAL_WAKE_LOCK;
		
		// Only 1, 2 and 3 are known. Any other value is reported through the feedback sender and
		// falls back to a partial wake lock.
		switch (wt) {
		case 1: res = PowerManager.PARTIAL_WAKE_LOCK; break;
		case 2: res = PowerManager.SCREEN_DIM_WAKE_LOCK; break;
		case 3: res = PowerManager.SCREEN_BRIGHT_WAKE_LOCK; break;
		default:
			App.getPengirimFidbek().a("[TEMBAK] wakelockTypeToFlags returns weird value. wakelockType=" + wt + "\n\n" + U.dumpPengaturanKecualiUniqueId());
			App.getPengirimFidbek().d();
		}
	
		return res;
	}

	public static void setThreadPriorityAbaikanException(final int prio) {
		try {
			Process.setThreadPriority(prio);
		} catch (Exception e) {
			AppLog.w(TAG, "setThreadPriorityAbaikanException kena exception (1)", e); //$NON-NLS-1$
			
			// A failed favorable (negative) priority is retried at -1 (default 0 plus one step
			// more favorable). Non-negative requests are not retried.
			if (prio < 0) try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT + Process.THREAD_PRIORITY_MORE_FAVORABLE); 
			} catch (Exception e2) {
				AppLog.w(TAG, "setThreadPriorityAbaikanException kena exception (2)", e2); //$NON-NLS-1$
			}
		}
	}

	
	//// INTERNAL

	public void notifyPhoneCall() {
		phoneCallDetected_ = true;
	}

	public int getDurationInSeconds() {
		// Whole seconds, truncated. For example, 100000 samples at 44100 Hz gives 2. A zero sample
		// rate gives 0 instead of dividing by zero.
		return setingRekam_.samplerate == 0? 0: (int) (this.sampleDibaca_ / this.setingRekam_.samplerate);
	}
}
