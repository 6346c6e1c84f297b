package yuku.perekammp3.sv;

import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.U;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.BlockArrayPool;

/**
 * State of recording is a collection of two threads:
 *     SlurpThread: to read from system's AudioRecord and write to blockQueue
 *     EncodeThread: to read from blockQueue and write to file
 */
public class RecordThreadGroup {
   public static final String TAG = RecordThreadGroup.class.getSimpleName();

   final RecordSettings settings;
   final RecordThreadGroup$RecordEventListener listener;

   boolean paused = false;
   boolean stopRequested = false;

   Semaphore pauseSemaphore = new Semaphore(1);

   //# fields shared by SlurpThread and EncodeThread
   int slurpLenInShorts; // length of the shorts buffer that slurpThread reads

   BlockArrayPool blockPool = null;
   ArrayBlockingQueue blockQueue = null;

   Date startTime; // valid only after slurpThread starts
   long shortsRead; // accessed by slurpThread & main

   RecordThreadGroup$SlurpThread slurpThread = null;
   RecordThreadGroup$EncodeThread encodeThread = null;
   long encodedBytes; // accessed by encodeThread & main
   Semaphore finishedSemaphore = new Semaphore(1); // acquired by slurpThread, released by encodeThread

   int peakLevel; // accessed by slurpThread & main

   RecordThreadGroup$StoppedSuddenlyReason stoppedReason = null; // set when recording stops by itself

   long errorCode = 0;

   //# end SlurpThread and EncodeThread shared

   boolean phoneCallReceived = false; // set by onPhoneCall, read by SlurpThread

   boolean encoderIoError = false; // accessed by encode thread and others

   Toast toast; // only accessed using handler.post()

   Handler handler = new Handler(Looper.getMainLooper());

   long pendingDurationMs = 0; // only used by slurpThread

   public RecordThreadGroup(RecordSettings settings, RecordThreadGroup$RecordEventListener listener) {
      this.settings = settings;
      this.listener = listener;
   }

   public boolean prepare() {
      boolean ok = false;

      switch (settings.filetype) {
         case mp3:
            encodeThread = new RecordThreadGroup$Mp3EncodeThread(this);
            break;
         case wav:
            encodeThread = new RecordThreadGroup$WavEncodeThread(this);
            break;
         case ogg:
            encodeThread = new RecordThreadGroup$OggEncodeThread(this);
            break;
         case aac:
            encodeThread = new RecordThreadGroup$MediaCodecAacEncodeThread(this);
            break;
         case flac:
            encodeThread = new RecordThreadGroup$JavaFlacEncodeThread(this);
            break;
         case m4a:
            encodeThread = new RecordThreadGroup$MediaMuxerMpeg4AacEncodeThread(this);
            break;
      }

      if (encodeThread.init()) {
         if (!encodeThread.initEncoder()) {
            encodeThread.closeOutput();
         } else {
            slurpThread = new RecordThreadGroup$SlurpThread(this);
            if (!slurpThread.init()) {
               encodeThread.releaseEncoder();
               encodeThread.closeOutput();
            } else {
               ok = true;
            }
         }
      }
      return ok;
   }

   public void start2() {
      listener.onRecordingStarted();
      slurpThread.start();
      encodeThread.start();

      // after a delay, increase the stored start counter
      new Thread() {
         public void run() {
            SystemClock.sleep(5456);
            int trs = Preferences.getInt(Prefkey.trs, 0);
            Preferences.setInt(Prefkey.trs, trs + 1);
         }
      }.start();
   }

   public void requestStop() {
      stopRequested = true;
      if (paused) {
         pauseSemaphore.release();
      }
   }

   /**
    * @return true kalau ada perubahan pause status
    */
   public boolean setPaused(boolean paused) {
      boolean changed = true;

      if (this.paused != paused) {
         if (paused) {
            this.paused = true;
            pauseSemaphore.acquireUninterruptibly();
         } else {
            this.paused = false;
            pauseSemaphore.release();
         }
      } else {
         changed = false;
      }

      return changed;
   }

   public void waitForEncodeFinish() {
      finishedSemaphore.acquireUninterruptibly();
      // only waiting is needed, so release it immediately.
      finishedSemaphore.release();
   }

   public static int peakAmplitude(short[] s, int len) {
      int step = Math.min(37 * 10, len >> 4); // looks so random...
      int peak = 0;
      int maxpos = len << 1;
      int maxange = len;

      int i = 13; // also looks so random

      for (; step > 0; step--) {
         if (i >= maxpos) {
            i %= maxange;
         } else if (i >= maxange) {
            i -= maxange;
         }

         short v = s[i];

         if (v > peak) {
            peak = v;
         } else if (-v > peak) {
            peak = -v;
         }

         i += 347; // odd step, so that both stereo channels get sampled
      }

      return peak;
   }

   /**
    * Counts how many stereo pairs are the same. Requires the buffer to be stereo and of course, `len` represents the count of *shorts*,
    * so the shorts pairs will look like this:
    * <p>
    * short at shorts[0] = short all[0]
    * short at shorts[1] = short all[1]
    * pair 0: [0, 1]
    * pair 1: [2, 3]
    */
   public static int countEqualPairs(short[] shorts, int len) {
      int count = 0;

      for (int i = 0; i < len; i += 2) {
         if (shorts[i] == shorts[i + 1]) {
            count++;
         }
      }

      return count;
   }

   public static int wakelockFlags(int wakelockType) {
      int flags;
      switch (wakelockType) {
         case 1:
            flags = PowerManager.PARTIAL_WAKE_LOCK;
            break;
         case 2:
            flags = PowerManager.SCREEN_DIM_WAKE_LOCK;
            break;
         case 3:
            flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
            break;
         default:
            // this is not expected to happen. Just fallback to partial wakelock
            App.getFeedbackSender().addEntry("[TEMBAK] wakelockTypeToFlags returns weird value. wakelockType=" + wakelockType + "\n\n" + U.dumpSettingsExceptSensitive());
            App.getFeedbackSender().send();
            flags = PowerManager.PARTIAL_WAKE_LOCK;
      }
      return flags;
   }

   public static void setThreadPriority(int priority) {
      try {
         Process.setThreadPriority(priority);
      } catch (Exception e) {
         AppLog.w(TAG, "setThreadPriorityAbaikanException kena exception (1)", e);
         try {
            if (priority < 0) {
               // kalau diangka negatif (important) throw exception, coba setThreadPriorityAbaikanException lagi
               Process.setThreadPriority(-1);
            }
         } catch (Exception e2) {
            AppLog.w(TAG, "setThreadPriorityAbaikanException kena exception (2)", e);
         }
      }
   }

   public void onPhoneCall() {
      this.phoneCallReceived = true;
   }

   public void setEncoderIoError() {
      this.encoderIoError = true;
   }

   public int getElapsedSeconds() {
      if (settings.samplerate == 0) return 0; // somehow samplerate is 0
      return (int) ((shortsRead * 1000L / settings.shortsPerSecond() + settings.existingDurationMs) / 1000L);
   }

   public long getFileSize() {
      return encodedBytes + settings.existingFileSize;
   }
}
