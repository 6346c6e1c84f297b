/*
 * Records audio from the platform's AudioRecord and encodes it to a file as MP3, WAV, Ogg Vorbis,
 * raw ADTS AAC, FLAC or MPEG-4 AAC. prepare() opens the output, then sets up the encoder for the
 * chosen file type, then the capture, and undoes the earlier steps if a later one fails; start()
 * then runs one SlurpThread and one EncodeThread. The SlurpThread fills pooled blocks of 16-bit
 * samples into a bounded queue, checks the stop conditions after each block, and ends with a
 * sentinel block. The EncodeThread applies gain to each block, hands it to its format subclass,
 * and on the sentinel finishes the file and reports to the listener. Pausing, stopping and waiting
 * for the end are coordinated through two single-permit semaphores and shared flags and counters.
 */
package yuku.perekammp3.sv;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

import org.apache.commons.io.IOUtils;

import yuku.afw.storage.Preferences;
import yuku.lamelib.LameLib;
import yuku.mp3recorder.mediafilehack.MediaFileHack;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Block;
import yuku.perekammp3.util.BlockArrayPool;
import yuku.perekammp3.util.FreeSpace;
import yuku.vorbislib.VorbisEncoder;

/**
 * State of recording is a collection of two threads:
 *     SlurpThread: to read from system's AudioRecord and write to blockQueue
 *     EncodeThread: to read from blockQueue and write to file
 */
public class RecordThreadGroup {
   public static final String TAG = RecordThreadGroup.class.getSimpleName();

   /**
    * Read by both threads for sample rate, channel count, gain, limits and file type; prepare()
    * picks the encoder subclass from its filetype.
    */
   final RecordSettings settings;
   final RecordThreadGroup.RecordEventListener listener;

   /**
    * Written by setPaused(); the SlurpThread reads it only at the top of its loop, together with
    * stopRequested.
    */
   boolean paused = false;
   /**
    * Set by requestStop() or by the SlurpThread itself when it stops on its own; once true, the
    * next loop pass queues the sentinel block, and the EncodeThread keeps encoding until it
    * reaches that block.
    */
   boolean stopRequested = false;

   /**
    * Single permit held by the caller while paused: setPaused(true) takes it, and the paused
    * SlurpThread blocks trying to take it until setPaused(false) or requestStop() gives it back.
    */
   Semaphore pauseSemaphore = new Semaphore(1);

   //# fields shared by SlurpThread and EncodeThread
   int slurpLenInShorts; // length of the shorts buffer that slurpThread reads

   /**
    * Recycles sample blocks: the SlurpThread acquires one per read, and the block goes back at
    * once on a read error or a full queue, or after the EncodeThread has encoded it.
    */
   BlockArrayPool blockPool = null;
   /**
    * Bounded hand-off of Block objects from SlurpThread to EncodeThread; flag 1 marks audio and
    * flag 2 the final sentinel. Its capacity covers about 6 s of blocks.
    */
   ArrayBlockingQueue blockQueue = null;

   /**
    * Also used by the EncodeThread as the output file's last-modified time.
    */
   Date startTime; // valid only after slurpThread starts
   /**
    * Basis of getElapsedSeconds() and of the trial and stop-timer limits.
    */
   long shortsRead; // accessed by slurpThread & main

   RecordThreadGroup.SlurpThread slurpThread = null;
   RecordThreadGroup.EncodeThread encodeThread = null;
   /**
    * Refreshed from getEncodedBytes() after the header, after each block and after the finish;
    * getFileSize() adds it to existingFileSize.
    */
   long encodedBytes; // accessed by encodeThread & main
   /**
    * As a result, waitForEncodeFinish() blocks from the moment the SlurpThread has begun run()
    * until the EncodeThread leaves its try block.
    */
   Semaphore finishedSemaphore = new Semaphore(1); // acquired by slurpThread, released by encodeThread

   /**
    * Sampled peak of the last queued block, scaled by gainMult and capped at Short.MAX_VALUE;
    * reset to 0 when the sentinel is reached.
    */
   int peakLevel; // accessed by slurpThread & main

   /**
    * Stays null when the stop came from requestStop(); the EncodeThread triggers its media scan
    * only when it is non-null.
    */
   RecordThreadGroup.StoppedSuddenlyReason stoppedReason = null; // set when recording stops by itself

   /**
    * Holds U.errorCode(...) results from failed init steps or a failed read; reset to 0 in the
    * SlurpThread constructor.
    */
   long errorCode = 0;

   //# end SlurpThread and EncodeThread shared

   boolean phoneCallReceived = false; // set by onPhoneCall, read by SlurpThread

   /**
    * Set through setEncoderIoError() when the EncodeThread's run() catches an IOException; the
    * SlurpThread checks it after each block and then stops with encoder_io_error.
    */
   boolean encoderIoError = false; // accessed by encode thread and others

   /**
    * Created lazily on the first stereo-pair report and reused afterwards, so each report sets the
    * text of the same Toast.
    */
   Toast toast; // only accessed using handler.post()

   /**
    * Main-looper handler, so Toast work requested by the SlurpThread runs on the main thread.
    */
   Handler handler = new Handler(Looper.getMainLooper());

   /**
    * Milliseconds read since the last write to Prefkey.trc; added to the stored total and reset to
    * 0 at each passing free-space check.
    */
   long pendingDurationMs = 0; // only used by slurpThread

   public RecordThreadGroup(RecordSettings settings, RecordThreadGroup.RecordEventListener listener) {
      this.settings = settings;
      this.listener = listener;
   }

   /**
    * Builds the encode side first and the capture side last, and tears down in reverse on failure:
    * a failed initEncoder() closes the output, and a failed SlurpThread.init() releases the
    * encoder and then closes the output, which deletes a newly created file. Returns true only
    * when all three init steps succeed; otherwise errorCode tells which step failed. start() may
    * be called only after this returns true, because it uses slurpThread.
    */
   public boolean prepare() {
      boolean ok = false;

      // The m4a encoder opens its MediaMuxer on outputFile, which init() sets; that is why init()
      // runs before initEncoder().
      switch (settings.filetype) {
         case mp3:
            encodeThread = new RecordThreadGroup.Mp3EncodeThread(this);
            break;
         case wav:
            encodeThread = new RecordThreadGroup.WavEncodeThread(this);
            break;
         case ogg:
            encodeThread = new RecordThreadGroup.OggEncodeThread(this);
            break;
         case aac:
            encodeThread = new RecordThreadGroup.MediaCodecAacEncodeThread(this);
            break;
         case flac:
            encodeThread = new RecordThreadGroup.JavaFlacEncodeThread(this);
            break;
         case m4a:
            encodeThread = new RecordThreadGroup.MediaMuxerMpeg4AacEncodeThread(this);
            break;
      }

      if (encodeThread.init()) {
         if (!encodeThread.initEncoder()) {
            encodeThread.closeOutput();
         } else {
            // The SlurpThread constructor zeroes the shared counters and flags, so the group
            // reports fresh values from here on.
            slurpThread = new RecordThreadGroup.SlurpThread(this);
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

   /**
    * Notifies the listener before either thread runs. Both threads are started here and a Thread
    * can only be started once, so this may be called only once per group.
    */
   public void start() {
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

   /**
    * Only sets the flag; the threads finish on their own. Releasing the pause permit wakes a
    * SlurpThread blocked in its pause wait, so it can see the stop and queue the sentinel.
    */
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
      // Example: calling setPaused(true) twice returns true and then false, and takes the permit
      // only once; a later setPaused(false) gives it back and returns true.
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

   /**
    * Blocks while the permit is held, that is between the SlurpThread's start of run() and the
    * EncodeThread's release in its finally.
    */
   public void waitForEncodeFinish() {
      finishedSemaphore.acquireUninterruptibly();
      // only waiting is needed, so release it immediately.
      finishedSemaphore.release();
   }

   /**
    * Estimates the absolute peak by sampling at most 370 shorts, and no more than len/16 of them,
    * starting at index 13 and stepping 347 while wrapping back into [0, len). Example: len 100
    * gives 6 samples, at indexes 13, 60 (360 % 100), 7, 54, 1 and 48. A len below 16 samples
    * nothing and returns 0.
    */
   public static int peakAmplitude(short[] s, int len) {
      int step = Math.min(37 * 10, len >> 4); // looks so random...
      int peak = 0;
      int maxpos = len << 1;
      int maxange = len;

      int i = 13; // also looks so random

      for (; step > 0; step--) {
         // Past 2 * len the modulo is used; between len and 2 * len one subtraction is enough to
         // get back into range.
         if (i >= maxpos) {
            i %= maxange;
         } else if (i >= maxange) {
            i -= maxange;
         }

         short v = s[i];

         // The negation happens in int, so a sample of -32768 yields 32768, one more than
         // Short.MAX_VALUE.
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

      // len must be even and within the array, because shorts[i + 1] is read for each even i below
      // len.
      for (int i = 0; i < len; i += 2) {
         if (shorts[i] == shorts[i + 1]) {
            count++;
         }
      }

      return count;
   }

   /**
    * Maps the setting's wakelock type 1, 2 or 3 to a PowerManager level; any other value sends a
    * feedback entry with the settings dump and still yields a partial wake lock.
    */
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

   /**
    * Never throws: a failed Process.setThreadPriority is logged, and when the requested priority
    * was negative a second attempt uses -1, whose failure is logged too. Non-negative priorities
    * get no retry.
    */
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
            AppLog.w(TAG, "setThreadPriorityAbaikanException kena exception (2)", e2);
         }
      }
   }

   /**
    * Only raises the flag; the SlurpThread acts on it after its next block and stops with
    * phone_call.
    */
   public void onPhoneCall() {
      this.phoneCallReceived = true;
   }

   public void setEncoderIoError() {
      this.encoderIoError = true;
   }

   /**
    * Converts shortsRead to milliseconds, adds existingDurationMs and truncates to whole seconds.
    * Example: 441000 shorts at shortsPerSecond() 88200 is 5000 ms; with 2500 ms already in the
    * file that makes 7500 ms, reported as 7.
    */
   public int getElapsedSeconds() {
      if (settings.samplerate == 0) return 0; // somehow samplerate is 0
      return (int) ((shortsRead * 1000L / settings.shortsPerSecond() + settings.existingDurationMs) / 1000L);
   }

   /**
    * Adds encodedBytes to existingFileSize, so an appended recording reports the whole file; for
    * m4a, encodedBytes is the estimate from that encoder's getEncodedBytes().
    */
   public long getFileSize() {
      return encodedBytes + settings.existingFileSize;
   }

   /**
    * onRecordingStarted runs on the caller of start(); the other two callbacks come from the
    * recording threads.
    */
   public interface RecordEventListener {
      /**
       * Called when the recording threads are started.
       */
      void onRecordingStarted();

      /**
       * Called from encodeThread.
       */
      void onRecordingFinished(long elapsedSeconds, long fileSize, RecordSettings settings, RecordThreadGroup.StoppedSuddenlyReason stoppedReason);

      /**
       * Called from slurpThread.
       */
      void onMessage(String message, boolean onHandlerThread);
   }

   /**
    * Reasons a recording ended without requestStop(); each value carries whether the user is to be
    * told, and a string resource where 0 means no message.
    */
   public enum StoppedSuddenlyReason {
      audio_read_error(true, R.string.stop_audio_read_error),

      free_space(true, R.string.stop_freespace),

      trial_limit(true, R.string.stop_trial_tercapai),

      /** Stop timer was set by user and time is up. It has no message. */
      stop_timer(true, 0),

      /** Phone call */
      phone_call(true, R.string.stop_telepon),

      /** Encoder IoException occurred. */
      encoder_io_error(false, R.string.stop_encoder_io_error),

      ;

      public final boolean notifyUser;
      public final int messageResId;

      StoppedSuddenlyReason(boolean notifyUser, int messageResId) {
         this.notifyUser = notifyUser;
         this.messageResId = messageResId;
      }

      /**
       * Returns null for stop_timer, whose resource id is 0.
       */
      public String getMessage() {
         return messageResId == 0 ? null : App.context.getString(messageResId);
      }
   }

   /**
    * Capture side: init() sizes the blocks, the pool and the queue and starts an AudioRecord;
    * run() then reads blocks until a stop, ends with the sentinel, and releases the recorder, its
    * effects and the wake lock.
    */
   public static class SlurpThread extends Thread {
      final String TAG = SlurpThread.class.getSimpleName();

      final RecordThreadGroup group;

      /**
       * Set only after a successful init(); run() stops it, releases it and sets it to null.
       */
      AudioRecord audioRecord;

      /** Audio effects enabled on audioRecord; released together with it. */
      final List<AudioEffect> effects = new ArrayList<>();

      /** index incremented by one, one per block. */
      int blockIndex = 0;

      /**
       * Zeroes the group's shared counters and flags before capture starts; stoppedReason, paused
       * and stopRequested are left as they are.
       */
      public SlurpThread(RecordThreadGroup group) {
         this.group = group;

         // restore defaults
         group.errorCode = 0;
         group.peakLevel = 0;
         group.encodedBytes = 0;
         group.shortsRead = 0;
         group.phoneCallReceived = false;
         group.encoderIoError = false;
      }

      /**
       * Returns false with errorCode set when the minimum-buffer query fails, when the AudioRecord
       * does not initialize or start, or when its constructor rejects the arguments; in each case
       * a created recorder is released by the finally. The block pool and the queue are replaced
       * before the recorder is tried.
       */
      public boolean init() {
         AppLog.d(TAG, "### init ###"); // SUPPRESS CHECKSTYLE

         int minBufferSize = AudioRecord.getMinBufferSize(group.settings.samplerate, group.settings.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
         AppLog.d(TAG, "minBufferSize = " + minBufferSize);

         if (minBufferSize < 0) {
            group.errorCode = U.errorCode(14, minBufferSize);
            return false;
         }

         // supply at least 0.5 s
         int bufferSize;
         float slurpDuration;

         // A bufferSizeMult of 0 means automatic: half a second of audio, or minBufferSize when
         // that is larger. Example: 44100 Hz with bytesPerAllChannelsSample() 4 gives 88200 bytes;
         // with a minBufferSize of 7104 the buffer is 88200 bytes, which is 0.5 s at 176400 bytes
         // per second. A nonzero multiplier scales minBufferSize instead.
         if (group.settings.bufferSizeMult == 0) {
            // auto
            int bytesInHalfSeconds = group.settings.samplerate * group.settings.bytesPerAllChannelsSample() / 2;
            AppLog.d(TAG, "bytesInHalfSeconds = " + bytesInHalfSeconds);

            if (bytesInHalfSeconds < minBufferSize) {
               // minBufferSize greater than 0.5 s
               bufferSize = minBufferSize;
               AppLog.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
            } else {
               bufferSize = bytesInHalfSeconds;
            }
         } else {
            bufferSize = group.settings.bufferSizeMult * minBufferSize;
         }

         int bytesPerSeconds = group.settings.samplerate * group.settings.bytesPerAllChannelsSample();
         int shortsPerSeconds = group.settings.samplerate * group.settings.shortsPerAllChannelsSample();
         float bufferDuration = ((float) bufferSize) / bytesPerSeconds;
         AppLog.d(TAG, "bufferSize: " + bufferSize + " (" + bufferDuration + "s) bytes per second: " + bytesPerSeconds);

         // Blocks last 0.1 s when S.isDevicePowerful() returns true, and 0.2 s otherwise, unless
         // the whole buffer is shorter than that.
         float targetSlurpDuration = S.isDevicePowerful() ? 0.1f : 0.2f;
         if (bufferDuration > targetSlurpDuration) {
            // Example: 88200 shorts per second times 0.2 gives 17640, rounded down to a multiple
            // of 16: 17632 shorts.
            group.slurpLenInShorts = ((int) (shortsPerSeconds * targetSlurpDuration)) & ~0xf;
            slurpDuration = targetSlurpDuration;
         } else {
            // When the buffer is no longer than the target, one block is half the buffer's bytes,
            // rounded down to an even count of shorts.
            group.slurpLenInShorts = (bufferSize / 2) & ~1;
            slurpDuration = bufferDuration;
         }

         AppLog.d(TAG, "slurpLenInShorts_ = " + group.slurpLenInShorts + " (" + (group.slurpLenInShorts * 2) + " bytes)");
         AppLog.d(TAG, "slurpDuration = " + slurpDuration);

         // init arrayPool
         group.blockPool = new BlockArrayPool(group.slurpLenInShorts);

         // kita berikan kelonggaran 6 s untuk block-block audio sebelum dibuang
         int blockQueueCapacity = (int) (6f / slurpDuration);
         group.blockQueue = new ArrayBlockingQueue(blockQueueCapacity);
         AppLog.d(TAG, "encoding buffer capacity: " + blockQueueCapacity);

         AudioRecord audioRecord = null;
         boolean started = false;

         try {
            AppLog.d(TAG, "new AudioRecord: " + group.settings);
            // bufferSize is in bytes; 16-bit PCM is the only encoding requested, matching the
            // short[] blocks.
            audioRecord = new AudioRecord(group.settings.audioSource, group.settings.samplerate, group.settings.channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            int audioRecordState = audioRecord.getState();
            // A recorder that fails here is released by the finally block, because started is
            // still false.
            if (audioRecordState != AudioRecord.STATE_INITIALIZED) {
               AppLog.e(TAG, "AudioRecord state not initialized. State = " + audioRecordState);
               group.errorCode = U.errorCode(11, audioRecordState);
               return false;
            }

            audioRecord.startRecording();

            int recordState = audioRecord.getRecordingState();
            if (recordState != AudioRecord.RECORDSTATE_RECORDING) {
               AppLog.e(TAG, "AudioRecord recordState not recording. recordState = " + recordState);
               group.errorCode = U.errorCode(12, recordState);
               return false;
            }

            // enable effects?
            if (Preferences.getBoolean(App.context.getString(R.string.pref_enableEchoCanceler_key), false)) enableEchoCanceler(audioRecord);
            if (Preferences.getBoolean(App.context.getString(R.string.pref_enableGainControl_key), false)) enableGainControl(audioRecord);
            if (Preferences.getBoolean(App.context.getString(R.string.pref_enableNoiseSuppressor_key), false)) enableNoiseSuppressor(audioRecord);

            // From here on the finally keeps the recorder; any exception before this line, caught
            // or not, releases it.
            started = true;
         } catch (IllegalArgumentException e) {
            AppLog.e(TAG, "IllegalArgumentException at new AudioRecord", e);
            group.errorCode = U.errorCode(13, 0);
            return false;
         } finally {
            if (!started && audioRecord != null) {
               // initialization did not complete, release it.
               audioRecord.release();
            }
         }

         this.audioRecord = audioRecord;
         return true;
      }

      /**
       * These three wrappers act only on Jelly Bean or later and pass each effect class's own
       * isAvailable() result to enableEffect().
       */
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
      void enableEchoCanceler(AudioRecord audioRecord) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            enableEffect(audioRecord, AcousticEchoCanceler.class, AcousticEchoCanceler.isAvailable());
         }
      }

      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
      void enableGainControl(AudioRecord audioRecord) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            enableEffect(audioRecord, AutomaticGainControl.class, AutomaticGainControl.isAvailable());
         }
      }

      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
      void enableNoiseSuppressor(AudioRecord audioRecord) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            enableEffect(audioRecord, NoiseSuppressor.class, NoiseSuppressor.isAvailable());
         }
      }

      /**
       * Creates the effect through reflection, calling the class's static create(int) with the
       * recorder's audio session id, so one method serves all three effect types. A reflective
       * failure or a null result leaves the recorder without that effect; a created effect is
       * added to effects before it is enabled, so run()'s finally releases it.
       */
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
      void enableEffect(final AudioRecord audioRecord, final Class effectClass, final boolean isAvailable) {
         final String simpleName = effectClass.getSimpleName();

         if (isAvailable) {
            AppLog.d(TAG, simpleName + " is available");

            int audioSessionId = audioRecord.getAudioSessionId();
            AppLog.d(TAG, "audioSessionId=" + audioSessionId);

            AudioEffect effect;
            try {
               effect = (AudioEffect) effectClass.getMethod("create", int.class).invoke(null, audioSessionId);
            } catch (Exception e) {
               AppLog.e(TAG, "NoSuchMethodException exception", e);
               return;
            }
            if (effect == null) {
               // create returns null when the platform fails to make the effect
               AppLog.w(TAG, simpleName + " could not be created");
               return;
            }
            effects.add(effect);

            // The two listeners only log control and enable changes.
            effect.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
               @Override
               public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
                  AppLog.d(TAG, simpleName + " @@onControlStatusChange effect=" + effect + " controlGranted=" + controlGranted);
               }
            });

            effect.setEnableStatusListener(new AudioEffect.OnEnableStatusChangeListener() {
               @Override
               public void onEnableStatusChange(AudioEffect effect, boolean enabled) {
                  AppLog.d(TAG, simpleName + " @@onEnableStatusChange effect=" + effect + " enabled=" + enabled);
               }
            });

            boolean enabled = effect.getEnabled();
            AppLog.d(TAG, simpleName + " before setting enabled, it was enabled=" + enabled);
            // The status code from setEnabled is only logged; a failure to enable does not stop
            // the recording.
            int enabledState = effect.setEnabled(true);
            AppLog.d(TAG, simpleName + " enabledState=" + enabledState);
         } else {
            AppLog.d(TAG, simpleName + " is NOT available");
         }
      }

      @Override
      public void run() {
         // Delegates to RunMethod, which runs the loop against this thread's fields.
         new SlurpThread.RunMethod(this).runRecording();
      }

      static class RunMethod {
         final SlurpThread thread;

         RunMethod(SlurpThread thread) {
            this.thread = thread;
         }

         /**
          * Order matters: the finished permit is taken before anything else, so
          * waitForEncodeFinish() blocks until the EncodeThread releases it, and startTime is set
          * before the first block so the EncodeThread can stamp the file with it. A wake lock is
          * held for the whole loop and is released with the recorder in the finally.
          */
         public void runRecording() {
            AppLog.d(thread.TAG, "### run ###"); // SUPPRESS CHECKSTYLE

            thread.group.finishedSemaphore.acquireUninterruptibly();
            RecordThreadGroup.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            thread.group.startTime = new Date();

            PowerManager pm = (PowerManager) App.context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakelock;
            int wakelockFlags = RecordThreadGroup.wakelockFlags(thread.group.settings.wakelockType);
            try {
               wakelock = pm.newWakeLock(wakelockFlags, thread.TAG);
               // Not reference counted, so the single release() in the finally frees it.
               wakelock.setReferenceCounted(false);
               wakelock.acquire();
            } catch (Exception e) {
               throw new RuntimeException("exception in getting wakelock flags=" + wakelockFlags);
            }

            // Zero disables the limit. Example: 600 trial seconds at shortsPerSecond() 88200 gives
            // 52,920,000 shorts; the long cast keeps the product from overflowing int.
            long trialLimitInShorts = (thread.group.settings.maxTrialRecordSeconds == 0) ? 0 : ((long) thread.group.settings.maxTrialRecordSeconds) * thread.group.settings.shortsPerSecond();

            // developer's extra
            boolean checkStereoPairs = Preferences.getBoolean("rahasia_checkStereoPairs", false);
            boolean messRightChannel = Preferences.getBoolean("rahasia_messRightChannel", false);

            try {
               // LOOP 1 - SEDOT
               while (true) {
                  AppLog.d(thread.TAG, "Main loop of SedotThread. stopRequested_ = " + thread.group.stopRequested + ", paused_ = " + thread.group.paused); // SUPPRESS CHECKSTYLE

                  // Bit 1 is stop and bit 0 is pause: 0 reads a block, 1 waits, and 2 or 3 queue
                  // the sentinel, so a stop wins over a pause.
                  int what = (thread.group.stopRequested ? 0x2 : 0x0) + (thread.group.paused ? 0x1 : 0x0);

                  if (what == 0x1) {
                     // tunggu
                     AppLog.d(thread.TAG, "waiting on pauseSema");
                     // Blocks until setPaused(false) or requestStop() releases the permit, then
                     // hands it straight back so the next setPaused(true) can take it again.
                     thread.group.pauseSemaphore.acquireUninterruptibly();
                     thread.group.pauseSemaphore.release();
                     AppLog.d(thread.TAG, "passed through pauseSema");
                  } else if (what == 0x0) {
                     // sedot biasa
                     Block block = thread.group.blockPool.acquire(++thread.blockIndex);
                     boolean attachedToQueue = false;
                     try {
                        // Reads at most a full block; len can be smaller than data.length, and
                        // only the first len shorts are valid from here on.
                        block.len = thread.audioRecord.read(block.data, 0, block.data.length);

                        // A negative count is an error code. The block goes back to the pool in
                        // the finally, because continue still runs it, and the next pass queues
                        // the sentinel.
                        if (block.len < 0) {
                           AppLog.d(thread.TAG, "AudioRecord read error: " + block.len);
                           thread.group.errorCode = U.errorCode(3, block.len);
                           thread.group.listener.onMessage("AudioRecord read error: 0x" + Long.toHexString(thread.group.errorCode), false);
                           thread.group.stopRequested = true;
                           thread.group.stoppedReason = RecordThreadGroup.StoppedSuddenlyReason.audio_read_error;
                           continue;
                        }

                        // Flag 1 tells the EncodeThread this block is audio; the sentinel uses 2.
                        block.flag = 1;

                        // The cast happens per block, so fractions of a millisecond are lost each
                        // time. Example: 17632 shorts at 88200 shorts per second is 199.9 ms,
                        // added as 199.
                        thread.group.pendingDurationMs += (long) (block.len * 1000.0 / thread.group.settings.shortsPerSecond());
                        thread.group.shortsRead += block.len;

                        // calculate peak amplitude for VU meter, before the encode thread can take the block (and reset it into the pool)
                        int peak = RecordThreadGroup.peakAmplitude(block.data, block.len);

                        // Both debug features apply only to two-channel recordings.
                        if (thread.group.settings.numChannels() == 2) {
                           if (messRightChannel) {
                              // right channel: xor with a fixed pattern
                              short[] data = block.data;
                              for (int i = 1, len = block.len; i < len; i += 2) {
                                 data[i] ^= 0x3737; // some arbitrary number between 0 to 0xffff
                              }
                           }

                           if (checkStereoPairs) {
                              final String text;
                              {
                                 // Example: 17632 shorts form 8816 pairs, and 4408 equal pairs are
                                 // reported as 50%. The empty case avoids a division by zero.
                                 if (block.len != 0) {
                                    int equalPairs = RecordThreadGroup.countEqualPairs(block.data, block.len);
                                    text = "stereo equal pairs: " + equalPairs + "/" + block.len / 2 + " (" + equalPairs * 100 / (block.len / 2) + "%)";
                                 } else {
                                    text = "block len is 0";
                                 }
                              }

                              // text is fixed here; the Runnable runs later on the main thread,
                              // after the block may already have been handed on.
                              thread.group.handler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                    if (thread.group.toast == null) thread.group.toast = Toast.makeText(App.context, "", Toast.LENGTH_SHORT);
                                    thread.group.toast.setText(text);
                                    thread.group.toast.show();
                                 }
                              });
                           }
                        }

                        // offer() never waits: if the queue is full because the EncodeThread is
                        // about 6 s behind, this block's audio is lost and the block returns to
                        // the pool in the finally. The level meter is updated only for queued
                        // blocks.
                        if (!thread.group.blockQueue.offer(block)) {
                           AppLog.w(thread.TAG, "Audio block " + thread.blockIndex + " is discarded (not encoded)! Buffer overflow.");
                           // do not attach to queue, so it will be forwarded to pool again below
                        } else {
                           attachedToQueue = true;

                           // The meter reflects the gain the EncodeThread will apply. Example: a
                           // peak of 20000 with gainMult 2.0 gives 40000, capped to 32767.
                           peak *= thread.group.settings.gainMult;
                           if (peak > Short.MAX_VALUE) peak = Short.MAX_VALUE;
                           thread.group.peakLevel = peak;
                        }
                     } finally {
                        // Every path that does not hand the block to the queue, including an
                        // exception from read, returns it to the pool here.
                        if (!attachedToQueue) {
                           thread.group.blockPool.release(block);
                        }
                     }

                     // check free space every 50 blocks
                     if (thread.blockIndex % 50 == 49) {
                        // Shifting bytes right by 20 gives whole MiB; the arithmetic shift keeps
                        // -1 as -1, which the unknown-space branch tests for.
                        long freeSpaceMb = FreeSpace.getFreeSpace(U.getRecordingDir().getAbsolutePath()) >> 20;
                        // Any result below minSpaceMb, including -1, stops the recording with
                        // free_space.
                        if (freeSpaceMb < thread.group.settings.minSpaceMb) {
                           // kurang
                           String message = App.context.getString(R.string.stop_freespace_xmb, thread.group.settings.minSpaceMb);
                           if (freeSpaceMb == -1) {
                              // can not be determined
                              message = App.context.getString(R.string.stop_freespace_unknown);
                           }
                           thread.group.listener.onMessage(message, false);
                           thread.group.stopRequested = true;
                           thread.group.stoppedReason = RecordThreadGroup.StoppedSuddenlyReason.free_space;
                           continue;
                        } else {
                           // masih cukup, simpan status recording ke pref

                           // simpan durasi
                           long milis = Preferences.getLong(Prefkey.trc, 0L) + thread.group.pendingDurationMs;
                           Preferences.setLong(Prefkey.trc, milis);
                           thread.group.pendingDurationMs = 0;

                        }
                     }

                     // Uses >, so the limit can be passed by up to one block before stopping; the
                     // stop timer below uses >=.
                     if (trialLimitInShorts != 0 && thread.group.shortsRead > trialLimitInShorts) {
                        thread.group.listener.onMessage(App.context.getString(2131362051), false);
                        thread.group.stopRequested = true;
                        thread.group.stoppedReason = RecordThreadGroup.StoppedSuddenlyReason.trial_limit;
                        continue;
                     }

                     if (thread.group.settings.stopTimerSeconds != 0) {
                        // Example: a 60 s timer at 88200 shorts per second stops once 5,292,000
                        // shorts have been read. Only shorts read in this session count, not
                        // existingDurationMs.
                        long stopTimerShorts = ((long) thread.group.settings.stopTimerSeconds) * thread.group.settings.shortsPerSecond();
                        if (thread.group.shortsRead >= stopTimerShorts) {
                           thread.group.stopRequested = true;
                           thread.group.stoppedReason = RecordThreadGroup.StoppedSuddenlyReason.stop_timer;
                           continue;
                        }
                     }

                     // Unlike the other stop messages, this one passes true for onHandlerThread.
                     if (thread.group.phoneCallReceived) {
                        thread.group.listener.onMessage(App.context.getString(R.string.recording_stopped_due_to_phone_calling), true);
                        thread.group.stopRequested = true;
                        thread.group.stoppedReason = RecordThreadGroup.StoppedSuddenlyReason.phone_call;
                        continue;
                     }

                     // Last check of the pass, so it needs no continue; the top of the loop then
                     // sees stopRequested.
                     if (thread.group.encoderIoError) {
                        thread.group.listener.onMessage(App.context.getString(R.string.recording_stopped_encoder_error), false);
                        thread.group.stopRequested = true;
                        thread.group.stoppedReason = RecordThreadGroup.StoppedSuddenlyReason.encoder_io_error;
                     }
                  } else if (what == 0x2 || what == 0x3) {
                     // waktunya berhenti, masukkan sentinel block, terus die dideh

                     Block block = thread.group.blockPool.acquire(++thread.blockIndex);
                     block.flag = 2;

                     boolean sentinelAttached = false;
                     // put() blocks until there is room, and an interrupt only repeats the
                     // attempt, so the sentinel is queued as soon as space frees up.
                     while (!sentinelAttached) {
                        try {
                           thread.group.blockQueue.put(block);
                           sentinelAttached = true;
                        } catch (InterruptedException e) {
                           AppLog.w(thread.TAG, "InterruptedException when putting sentinel block. Trying again!");
                        }
                     }
                     break;
                  }
               }
            } finally {
               // Runs however the loop ends, including on an exception: the recorder is stopped
               // and released, each effect is released and the wake lock is freed.
               thread.audioRecord.stop();
               thread.audioRecord.release();
               thread.audioRecord = null;
               for (AudioEffect effect : thread.effects) effect.release();
               thread.effects.clear();

               wakelock.release();

               AppLog.d(thread.TAG, "finally-nya beres deh."); // SUPPRESS CHECKSTYLE
            }

            AppLog.d(thread.TAG, "### run selesai ###"); // SUPPRESS CHECKSTYLE
         }
      }
   }

   /**
    * Encode side: init() opens the output file, the subclass sets up its codec, and run() takes
    * blocks from the queue until the sentinel. run() calls writeHeader() once, encodeBlock() for
    * each audio block and finishEncoding() once at the sentinel, reading getEncodedBytes() after
    * each step.
    */
   public abstract static class EncodeThread extends Thread {
      final RecordThreadGroup group;
      private final String TAG = EncodeThread.class.getSimpleName();
      protected File outputFile;
      protected OutputStream outputStream;
      /**
       * Null when the file was opened through MediaFileHack or when the encoder writes the file
       * itself; the WAV and FLAC subclasses seek through it.
       */
      protected RandomAccessFile randomAccessFile;

      /**
       * Frames encoded so far, that is shorts divided by channels; drives getProgressSeconds().
       */
      private long encodedSamples;

      public EncodeThread(RecordThreadGroup group) {
         super();
         this.group = group;
      }

      /**
       * Returns false with errorCode set on failure; on success outputFile is set, and so is
       * outputStream unless the encoder writes the file itself.
       */
      public boolean init() {
         AppLog.d(TAG, "### file_init ###"); // SUPPRESS CHECKSTYLE

         try {
            final File file = new File(group.settings.filename);

            // An existing file is reused only when appending.
            if (file.exists() && !group.settings.append) {
               throw new IOException("Trying to overwrite an existing file without append (continue)");
            }

            // The MediaFileHack fallback is allowed only for a new file whose format never seeks
            // back, on KitKat or later; in every other case the IOException from opening is
            // rethrown.
            boolean useMediaStore = !group.settings.append;
            useMediaStore = useMediaStore && !group.settings.filetype.needSeek;
            useMediaStore = useMediaStore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

            RandomAccessFile randomAccessFile = null;
            OutputStream outputStream;
            try {
               randomAccessFile = new RandomAccessFile(file, "rw");
               if (group.settings.append) {
                  // Appending starts writing at the current end of the file; a new recording
                  // truncates it.
                  randomAccessFile.seek(randomAccessFile.length());
               } else {
                  randomAccessFile.setLength(0);
               }

               // The buffered stream writes through randomAccessFile's descriptor, so both share
               // one file position; subclasses therefore flush outputStream before seeking or
               // asking for the position.
               outputStream = new BufferedOutputStream(new FileOutputStream(randomAccessFile.getFD()), 8192);
            } catch (IOException e) {
               if (!useMediaStore) throw e;
               outputStream = MediaFileHack.getOutputStream(App.context, file);

               if (outputStream == null) {
                  group.errorCode = U.errorCode(4, 0);
                  return false;
               }

               outputStream = new BufferedOutputStream(outputStream, 8192);
               // we don't have access to randomAccessFile
               randomAccessFile = null;
            }

            // For formats whose encoder writes the file itself, both handles are closed again,
            // leaving only outputFile for that encoder to open.
            if (group.settings.filetype.outputHandledByEncoder) {
               IOUtils.closeQuietly(outputStream);
               outputStream = null;
               IOUtils.closeQuietly(randomAccessFile);
               randomAccessFile = null;
            }

            this.randomAccessFile = randomAccessFile;
            this.outputStream = outputStream;
            this.outputFile = file;

            // Stored before any audio has been written.
            Preferences.setString(Prefkey.lastRecordingFilename, group.settings.filename);
         } catch (IOException e) {
            AppLog.e(TAG, "eror di init: IOException", e);
            group.errorCode = U.errorCode(99, 0);
            return false;
         }

         return true;
      }

      public abstract boolean initEncoder();
      public abstract void releaseEncoder();
      public abstract void writeHeader() throws IOException;
      public abstract void encodeBlock(Block block) throws IOException;
      public abstract void finishEncoding() throws IOException;
      public abstract long getEncodedBytes();

      /**
       * Called from prepare() when a later setup step fails: closes whatever was opened and
       * deletes the file unless the recording appends to an existing one. outputFile must be
       * non-null, so it is valid only after a successful init().
       */
      public void closeOutput() {
         IOUtils.closeQuietly(outputStream);
         outputStream = null;

         if (randomAccessFile != null) {
            IOUtils.closeQuietly(randomAccessFile);
            randomAccessFile = null;
         }

         if (!group.settings.append) {
            // hapus file yang terlanjur dibuat
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
         }
         outputFile = null;
      }

      /**
       * Example: 441000 frames at 44100 Hz gives 10.0 s.
       */
      protected float getProgressSeconds() {
         return ((float) encodedSamples) / group.settings.samplerate;
      }

      /**
       * The finished permit is released in the finally, even after an IOException or an unchecked
       * exception; the listener is called afterwards with the group's totals.
       */
      @Override
      public void run() {
         AppLog.d(TAG, "### run ###"); // SUPPRESS CHECKSTYLE

         RecordThreadGroup.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);

         try {
            // Header bytes are counted right away, so getFileSize() includes them before any audio
            // arrives.
            writeHeader();
            group.encodedBytes = getEncodedBytes();

            // LOOP 2 - ENKOD
            while (true) {
               AppLog.d(TAG, "Main loop of EnkodThread. queue size = " + group.blockQueue.size()); // SUPPRESS CHECKSTYLE

               if (group.stopRequested) {
                  AppLog.d(TAG, "sudah stop requested, tapi masih enkod untuk ngabisin queue sebesar " + group.blockQueue.size()); // SUPPRESS CHECKSTYLE
               }

               Block block = null;
               // ambil block lama dari queue
               while (block == null) {
                  try {
                     // take() waits for the next block; an interrupt only repeats the wait.
                     block = (Block) group.blockQueue.take();
                  } catch (InterruptedException e) {
                     AppLog.w(TAG, "queue take interrupted, coba lagi"); // SUPPRESS CHECKSTYLE
                  }
               }

               if (block.flag == 1) {
                  // change block as needed with gain multiplier
                  float mulf = group.settings.gainMult;
                  // Gain is applied in 8.8 fixed point. Example: gainMult 1.5 gives muli 384; a
                  // sample of 30000 becomes 11,520,000 >> 8 = 45000, clamped to 32767, and -1001
                  // becomes -384384 >> 8 = -1502, because the shift rounds toward negative
                  // infinity.
                  if (mulf != 1.f) { // mul is not 1, so we must do gain.
                     int muli = ((int) (mulf * 256 + 0.5f));
                     short[] data = block.data;
                     for (int i = 0, len = block.len; i < len; i++) {
                        int nilai = (data[i] * muli);
                        nilai = nilai >> 8;

                        // batas dinamik
                        if (nilai > Short.MAX_VALUE) {
                           nilai = Short.MAX_VALUE;
                        } else if (nilai < Short.MIN_VALUE) {
                           nilai = Short.MIN_VALUE;
                        }
                        data[i] = (short) nilai;
                     }
                  }

                  // for progress
                  encodedSamples += block.len / group.settings.numChannels();

                  encodeBlock(block);
                  group.encodedBytes = getEncodedBytes();

                  // selesai digunakan, masukkan lagi ke blockPool
                  group.blockPool.release(block);
               } else if (block.flag == 2) {
                  // sentinel block!!!
                  AppLog.d(TAG, "Going out of EnkodThread main loop."); // SUPPRESS CHECKSTYLE

                  // OK, mo reset meternya
                  group.peakLevel = 0;

                  // The encoder writes its remaining output before the stream is closed; for
                  // formats that write the file themselves there is no stream to close.
                  finishEncoding();
                  group.encodedBytes = getEncodedBytes();

                  if (!group.settings.filetype.outputHandledByEncoder) {
                     outputStream.close();
                  }

                  // Stamps the file with the time the SlurpThread started, not the time encoding
                  // ended.
                  outputFile.setLastModified(group.startTime.getTime());

                  break;
               } else {
                  // The SlurpThread produces only flags 1 and 2; any other flag aborts this thread
                  // with an unchecked exception, and the finally still releases the permit.
                  throw new RuntimeException("Invalid block flag at block id " + block.id + ": " + block.flag);
               }
            }
         } catch (IOException e) {
            AppLog.e(TAG, "@@run IO error when encoding", e);
            // The SlurpThread sees this flag after its next block and stops with encoder_io_error.
            group.setEncoderIoError();
         } finally {
            group.finishedSemaphore.release();
         }

         AppLog.d(TAG, "### run selesai ###"); // SUPPRESS CHECKSTYLE

         // The media scan runs only when stoppedReason is set and the scan preference, on by
         // default, allows it.
         if (group.stoppedReason != null) {
            if (Preferences.getBoolean(App.context.getString(R.string.pref_triggerScanMedia_key), true)) {
               U.scanMedia(group.settings.filename);
            }
         }
         // Called after the permit has been released, so a caller of waitForEncodeFinish() can
         // resume before or while this callback runs.
         group.listener.onRecordingFinished(group.getElapsedSeconds(), group.getFileSize(), group.settings, group.stoppedReason);
      }
   }

   /**
    * MP3 through LameLib: initEncoder() configures channels, rates and bitrate, each block is
    * encoded into a 100000-byte scratch buffer and written out, and finishEncoding() writes the
    * flushed tail and closes the encoder.
    */
   static class Mp3EncodeThread extends RecordThreadGroup.EncodeThread {
      public final String TAG = Mp3EncodeThread.class.getSimpleName();

      /**
       * Scratch output for each encode call; its length is passed as the limit.
       */
      private final byte[] mp3Buffer = new byte[100000];
      private final int mp3BufferSize = mp3Buffer.length;

      private LameLib lame;
      private long totalBytes = 0;

      Mp3EncodeThread(RecordThreadGroup group) {
         super(group);
      }

      @Override
      public boolean initEncoder() {
         AppLog.d(TAG, "### encoder_init ###"); // SUPPRESS CHECKSTYLE
         LameLib lame = new LameLib();
         lame.setNumChannels(group.settings.numChannels());
         lame.setInSamplerate(group.settings.samplerate);
         // An outSamplerate of 0 leaves the output rate unset.
         if (group.settings.outSamplerate != 0) {
            lame.setOutSamplerate(group.settings.outSamplerate);
         }
         lame.setBitrate(group.settings.bitrate);

         int ret = lame.initParams();
         AppLog.d("lame", "init_params ret=" + ret); // SUPPRESS CHECKSTYLE

         // A nonzero initParams() result closes the encoder and makes prepare() fail.
         if (ret != 0) {
            lame.close();
            group.errorCode = U.errorCode(2, ret);
            return false;
         }

         this.lame = lame;
         return true;
      }

      @Override
      public void releaseEncoder() {
         AppLog.d(TAG, "### encoder_cancel ###"); // SUPPRESS CHECKSTYLE
         // Called from prepare() only after a successful initEncoder(), when capture setup then
         // fails.
         lame.close();
         lame = null;
      }

      @Override
      public void writeHeader() throws IOException {
      }

      @Override
      public void encodeBlock(Block block) throws IOException {
         int numbytes;
         // Mono passes the same array as both channel inputs with len samples; stereo passes
         // interleaved data with len >> 1 frames. Example: 17632 shorts are 8816 stereo frames.
         if (group.settings.numChannels() == 1) {
            numbytes = lame.encodeBuffer(block.data, block.data, block.len, mp3Buffer, mp3BufferSize);
         } else {
            numbytes = lame.encodeBufferInterleaved(block.data, block.len >> 1, mp3Buffer, mp3BufferSize);
         }

         totalBytes += numbytes;
         outputStream.write(mp3Buffer, 0, numbytes);
      }

      @Override
      public void finishEncoding() throws IOException {
         int numbytes = lame.encodeFlush(mp3Buffer, mp3BufferSize);
         totalBytes += numbytes;
         outputStream.write(mp3Buffer, 0, numbytes);

         lame.close();
      }

      @Override
      public long getEncodedBytes() {
         return totalBytes;
      }
   }

   /**
    * WAV with a 44-byte PCM header whose two size fields start as placeholders and are patched
    * once the data length is known; the patch needs randomAccessFile.
    */
   static class WavEncodeThread extends RecordThreadGroup.EncodeThread {
      public final String TAG = WavEncodeThread.class.getSimpleName();

      private final byte[] pcmBytes = new byte[100000];
      /**
       * Little-endian short view over pcmBytes, so one put converts a block into WAV byte order; a
       * block may hold at most 50000 shorts, or the put throws BufferOverflowException.
       */
      private final ShortBuffer pcmShorts = ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
      private long totalBytes = 0;
      /**
       * Audio bytes only; both header size fields are derived from it.
       */
      private int dataBytes = 0;

      WavEncodeThread(RecordThreadGroup group) {
         super(group);
      }

      @Override
      public boolean initEncoder() {
         return true;
      }

      @Override
      public void releaseEncoder() {
      }

      @Override
      public void writeHeader() throws IOException {
         byte[] h = new byte[44];
         ByteBuffer bb = ByteBuffer.wrap(h);
         bb.order(ByteOrder.LITTLE_ENDIAN);
         bb.put("RIFF".getBytes(StandardCharsets.US_ASCII));
         // RIFF size placeholder, overwritten in finishEncoding().
         bb.putInt(-1); // filesize and data bytes
         bb.put("WAVE".getBytes(StandardCharsets.US_ASCII));
         bb.put("fmt ".getBytes(StandardCharsets.US_ASCII));
         bb.putInt(16); // blocksize
         bb.putChar((char) 1); // format=PCM
         bb.putChar((char) group.settings.numChannels());
         bb.putInt(group.settings.samplerate);
         bb.putInt((int) group.settings.getActualByterate());
         // Block align: bytes per frame across all channels.
         bb.putChar((char) group.settings.bytesPerAllChannelsSample());
         bb.putChar((char) 16); // bits per sample => wav is always in 16 bits per sample (short)
         bb.put("data".getBytes(StandardCharsets.US_ASCII));
         bb.putInt(-1); // data bytes
         totalBytes += h.length;
         outputStream.write(h, 0, h.length);
      }

      @Override
      public void encodeBlock(Block block) throws IOException {
         // rewind() puts the view back at the start, so each block overwrites the previous one.
         pcmShorts.rewind();
         pcmShorts.put(block.data, 0, block.len);
         int len = block.len * 2;
         dataBytes += len;
         totalBytes += len;
         outputStream.write(pcmBytes, 0, len);
      }

      @Override
      public void finishEncoding() throws IOException {
         // ubah header
         if (randomAccessFile == null) {
            throw new RuntimeException("Random access is not allowed, but this is wav file. Developer error!");
         }

         // RandomAccessFile lacks "flush" method. We must flush outputStream underneath it.
         outputStream.flush();

         // Example: 10 s of 44100 Hz stereo gives dataBytes 1,764,000, so the RIFF field at offset
         // 4 gets 1,764,036 (the file size minus 8) and the data field at offset 40 gets
         // 1,764,000.
         long fp = randomAccessFile.getFilePointer();
         randomAccessFile.seek(0 + 4);
         // writeInt writes big-endian, so reverseBytes turns each value into WAV's little-endian
         // order.
         randomAccessFile.writeInt(Integer.reverseBytes(dataBytes + 44 - 8)); // without the first 8 bytes
         randomAccessFile.seek(44 - 4);
         randomAccessFile.writeInt(Integer.reverseBytes(dataBytes));
         // Puts the shared file position back at the end of the data.
         randomAccessFile.seek(fp);
      }

      @Override
      public long getEncodedBytes() {
         return totalBytes;
      }
   }

   /**
    * Ogg Vorbis through VorbisEncoder: initEncoder() produces the stream headers into headerBuffer
    * and writeHeader() writes them; each block and the final call then return a byte count placed
    * in encodedBuffer.
    */
   static class OggEncodeThread extends RecordThreadGroup.EncodeThread {
      private final byte[] headerBuffer = new byte[40000];
      private final byte[] encodedBuffer = new byte[100000];

      private VorbisEncoder encoder;
      private int headerLen;
      private long encodedBytes = 0;

      OggEncodeThread(RecordThreadGroup group) {
         super(group);
      }

      @Override
      public boolean initEncoder() {
         encoder = new VorbisEncoder();
         // vorbis_quality is given in tenths: 5 becomes 0.5f. A negative return is an error;
         // otherwise it is the header length.
         int ret = encoder.initEncoder(group.settings.samplerate, group.settings.numChannels(), ((float) group.settings.vorbis_quality) / 10, headerBuffer);
         if (ret < 0) {
            group.errorCode = U.errorCode(8, ret);
            return false;
         }
         headerLen = ret;
         return true;
      }

      @Override
      public void releaseEncoder() {
         // Only drops the reference; nothing else is freed.
         encoder = null;
      }

      @Override
      public void writeHeader() throws IOException {
         encodedBytes += headerLen;
         outputStream.write(headerBuffer, 0, headerLen);
      }

      @Override
      public void encodeBlock(Block block) throws IOException {
         int len = encoder.encodeBlock(block.data, 0, block.len, encodedBuffer);
         encodedBytes += len;
         outputStream.write(encodedBuffer, 0, len);
      }

      @Override
      public void finishEncoding() throws IOException {
         int numbytes = encoder.encodeLast(encodedBuffer);
         encodedBytes += numbytes;
         outputStream.write(encodedBuffer, 0, numbytes);
      }

      @Override
      public long getEncodedBytes() {
         return encodedBytes;
      }
   }

   /**
    * FLAC through javaFlacEncoder: samples are widened to int and queued, the encoder encodes as
    * many as it can per block, and FlacSeekableStream routes its writes to this thread's
    * outputStream and its seeks and sizes to randomAccessFile.
    */
   static class JavaFlacEncodeThread extends RecordThreadGroup.EncodeThread {
      final String TAG = JavaFlacEncodeThread.class.getSimpleName();

      private FLACEncoder flacEncoder;
      private int[] intBuffer;
      /**
       * Frames queued in the encoder but not yet encoded.
       */
      private int pendingSamples = 0;
      private JavaFlacEncodeThread.FlacSeekableStream seekableStream;

      JavaFlacEncodeThread(RecordThreadGroup group) {
         super(group);
      }

      @Override
      public boolean initEncoder() {
         final StreamConfiguration streamConfiguration = new StreamConfiguration(group.settings.numChannels(), 16, 65535, group.settings.samplerate, 16);

         // Needs randomAccessFile from init(), since seek, size and getPos use it.
         seekableStream = new JavaFlacEncodeThread.FlacSeekableStream(this);

         flacEncoder = new FLACEncoder();
         flacEncoder.setStreamConfiguration(streamConfiguration);
         flacEncoder.setOutputStream(seekableStream);

         try {
            flacEncoder.openFLACStream();
         } catch (IOException e) {
            AppLog.e(TAG, "@@encoder_init", e);
            group.errorCode = U.errorCode(7, 0);
            return false;
         }

         return true;
      }

      @Override
      public void releaseEncoder() {
      }

      @Override
      public void writeHeader() {
         // nothing to write
      }

      @Override
      public void encodeBlock(Block block) throws IOException {
         // prepare int array
         if (intBuffer == null || intBuffer.length < block.len) {
            intBuffer = new int[block.len * 2]; // should be enough!!!
         }

         // fill it from input
         short[] shortBuffer = block.data;
         int[] intBuffer2 = intBuffer;
         for (int i = 0, len = block.len; i < len; i++) {
            intBuffer2[i] = shortBuffer[i];
         }

         // number of _samples_ (not bytes)
         int blockSize = block.len / group.settings.numChannels();

         // queue to encoder
         flacEncoder.addSamples(intBuffer2, blockSize);

         pendingSamples += blockSize;

         // Encodes what it can without forcing the end; the remainder stays in pendingSamples for
         // the next block.
         int numEncodedSamples = flacEncoder.encodeSamples(pendingSamples, false);
         pendingSamples -= numEncodedSamples;

         AppLog.d(TAG, "@@encoder_encode_block input bytes=" + blockSize * group.settings.bytesPerAllChannelsSample() + " output bytes=" + numEncodedSamples);
      }

      @Override
      public void finishEncoding() throws IOException {
         // encode all pendingSamples
         pendingSamples -= flacEncoder.encodeSamples(pendingSamples, true);
         if (pendingSamples > 0) {
            // encode the rest
            pendingSamples -= flacEncoder.encodeSamples(pendingSamples, true);
         }

         AppLog.d(TAG, "@@encoder_encode_last unencoded: " + pendingSamples);
      }

      @Override
      public long getEncodedBytes() {
         // Counts every byte passed to the stream's write methods, including bytes rewritten after
         // a seek.
         return seekableStream == null? 0: seekableStream.getBytesWritten();
      }

      /**
       * Adapter from the encoder's output interface to the thread's stream and file; each
       * position-related call flushes the buffered stream first, because both share one file
       * position.
       */
      static class FlacSeekableStream implements FLACOutputStream {
         final JavaFlacEncodeThread thread;

         long bytesWritten;

         FlacSeekableStream(JavaFlacEncodeThread thread) {
            this.thread = thread;
            bytesWritten = 0;
         }

         /**
          * The same seek method is callable to position output stream at byte 0. This can
          * occur if the header get's rewritten after the encoding process has finished.
          */
         @Override
         public long seek(long location) throws IOException {
            // flush output stream before random access writing
            thread.outputStream.flush();
            thread.randomAccessFile.seek(location);
            return thread.randomAccessFile.getFilePointer();
         }

         /**
          * Writes an array of bytes to output object at given stream offset
          * by given length. Returns number of bytes actually written.
          */
         @Override
         public int write(byte[] array, int offset, int len) throws IOException {
            thread.outputStream.write(array, offset, len);
            bytesWritten += len;
            return len;
         }

         public long getBytesWritten() {
            return bytesWritten;
         }

         @Override
         public long size() {
            // size() and getPos() declare no IOException, so failures are rethrown unchecked.
            try {
               thread.outputStream.flush();
               return thread.randomAccessFile.length();
            } catch (IOException e) {
               throw new RuntimeException(e);
            }
         }

         /**
          * Writes a single byte to output object.
          */
         @Override
         public void write(byte singleByte) throws IOException {
            thread.outputStream.write(singleByte);
            bytesWritten++;
         }

         /**
          * Returns true.
          */
         @Override
         public boolean canSeek() {
            return true;
         }

         /**
          * Returns the current file pointer as a position on the stream.
          */
         @Override
         public long getPos() {
            try {
               // flush output stream before getting position on random access file
               thread.outputStream.flush();
               return thread.randomAccessFile.getFilePointer();
            } catch (IOException e) {
               throw new RuntimeException(e);
            }
         }
      }
   }

   /**
    * Raw AAC through the platform MediaCodec: PCM goes in through input buffers, and each encoded
    * frame is written with a 7-byte ADTS header in front of it, so the file is a plain ADTS stream
    * with no container.
    */
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
   static class MediaCodecAacEncodeThread extends RecordThreadGroup.EncodeThread {
      public final String TAG = MediaCodecAacEncodeThread.class.getSimpleName();

      private MediaCodec codec;
      private ByteBuffer[] inputBuffers;
      private ByteBuffer[] outputBuffers;

      private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      /**
       * Collects all output of one encodeBlock() or finishEncoding() call, headers included,
       * before a single write.
       */
      private final byte[] outBytes /* with adts header */ = new byte[100000];

      private long totalBytes = 0;

      MediaCodecAacEncodeThread(RecordThreadGroup group) {
         super(group);
      }

      @Override
      public boolean initEncoder() {
         try {
            MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            this.codec = codec; // so that releaseEncoder frees it if anything below fails
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", group.settings.samplerate, group.settings.numChannels());
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC); // the profile the adts header declares
            format.setInteger(MediaFormat.KEY_BIT_RATE, group.settings.bitrate * 1000);
            AppLog.d(TAG, "MediaFormat: " + format);

            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();

            AppLog.d(TAG, "@@encoder_init input buffers count: " + inputBuffers.length + ", output buffers count: " + outputBuffers.length);
         } catch (IllegalStateException e) {
            AppLog.e(TAG, "@@encoder_init", e);
            releaseEncoder();
            group.errorCode = U.errorCode(5, 0);
            return false;
         } catch (Exception e) {
            AppLog.e(TAG, "@@encoder_init", e);
            releaseEncoder();
            group.errorCode = U.errorCode(6, 0);
            return false;
         }
         return true;
      }

      @Override
      public void releaseEncoder() {
         // Frees the codec if one was created; the field is left set.
         if (codec != null) codec.release();
      }

      @Override
      public void writeHeader() throws IOException {
      }

      @Override
      public void encodeBlock(Block block) throws IOException {
         int endPos = 0;

         // Loops until every short of the block is submitted; each pass offers at most one input
         // buffer and handles at most one output event.
         for (int blockOffset = 0; blockOffset < block.len; ) {
            // block.len is in shorts
            // bufferInfo.size is in bytes

            // input
            long timeoutUs = 200 * 1000; // 200 ms

            int inBufId = codec.dequeueInputBuffer(timeoutUs);
            // On a timeout (-1) nothing is submitted and blockOffset stays where it was, so the
            // same shorts are offered again on the next pass.
            if (inBufId == -1) {
               AppLog.w(TAG, "@@encoder_encode_block Input buffer not yet available. Audio data will be discarded!!!");
            } else {
               ByteBuffer inBuf = inputBuffers[inBufId];
               inBuf.clear();

               // Input buffer capacity in shorts; a block larger than one buffer is split over
               // several passes. Example: a 4096-byte buffer takes 2048 shorts per pass.
               int maxShorts = inBuf.limit() >> 1;
               int shortsToSubmit = Math.min(maxShorts, block.len - blockOffset);
               AppLog.d(TAG, "@@encoder_encode_block [input] buffer.limit=" + inBuf.limit() + " maxShorts=" + maxShorts + " block.len=" + block.len + " blockOffset=" + blockOffset + " shortsToSubmit=" + shortsToSubmit);

               inBuf.asShortBuffer().put(block.data, blockOffset, shortsToSubmit);
               // Every input is queued with presentation time 0; the ADTS stream carries no
               // timestamps.
               codec.queueInputBuffer(inBufId, 0, shortsToSubmit << 1, 0, 0);

               blockOffset += shortsToSubmit;
            }

            // output
            int outBufId = codec.dequeueOutputBuffer(bufferInfo, timeoutUs / 10);
            if (outBufId == MediaCodec.INFO_TRY_AGAIN_LATER) {
               AppLog.d(TAG, "@@encoder_encode_block Output not ready.");
            } else if (outBufId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               MediaFormat newFormat = codec.getOutputFormat();
               AppLog.d(TAG, "@@encoder_encode_block INFO_OUTPUT_FORMAT_CHANGED. New output format: " + newFormat);

               if (newFormat.containsKey("")) {
                  ByteBuffer csd0 = newFormat.getByteBuffer("");
                  csd0.mark();
                  byte[] csd0_bytes =new byte[csd0.remaining()];
                  csd0.get(csd0_bytes);
                  for (byte b : csd0_bytes) {
                     AppLog.d(TAG, "- content of csd-0: " + String.format("", b));
                  }
                  csd0.reset();
               }
            } else if (outBufId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
               AppLog.d(TAG, "@@encoder_encode_block INFO_OUTPUT_BUFFERS_CHANGED old output buffer count: " + outputBuffers.length);
               // On the older buffer API the array must be fetched again before it is indexed.
               outputBuffers = codec.getOutputBuffers();
               AppLog.d(TAG, "@@encoder_encode_block INFO_OUTPUT_BUFFERS_CHANGED new output buffer count: " + outputBuffers.length);
            } else {
               // we have output!!
               ByteBuffer outBuf = outputBuffers[outBufId];

               AppLog.d(TAG, "@@encoder_encode_block [output] encodedOffset=" + endPos + " size=" + bufferInfo.size);

               // each encoded frame gets its own adts header, in the 7 bytes before it; codec config is no frame
               if (bufferInfo.size != 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                  outBuf.position(bufferInfo.offset);
                  outBuf.limit(bufferInfo.offset + bufferInfo.size);
                  outBuf.get(outBytes, endPos + 7, bufferInfo.size);
                  writeAdtsHeader(outBytes, endPos, bufferInfo.size + 7);
                  endPos += bufferInfo.size + 7;
               }

               // Every dequeued buffer is returned to the codec, whether or not its bytes were
               // used.
               codec.releaseOutputBuffer(outBufId, false);
            }
         }

         // every frame already has its adts header
         int encodedLen = endPos;
         AppLog.d(TAG, "@@encoder_encode_block [summary] input shorts=" + block.len + " bytes=" + (block.len << 1) + " output bytes=" + encodedLen);
         totalBytes += encodedLen;
         outputStream.write(outBytes, 0, encodedLen);
      }

      /**
       * Fills the 7-byte ADTS header without CRC: sync word and MPEG-2 id, the profile matching
       * AACObjectLC, the sample-rate index and the channel configuration, then the 13-bit frame
       * length including the header, all-ones buffer fullness and one raw data block. Example:
       * length 378 gives byte 3 low bits 0, byte 4 = 47 and byte 5 = (2 << 5) | 0x1F = 95.
       */
      private void writeAdtsHeader(byte[] out, int offset, int encodedLen) {
         int sampleRateIndex = sampleRateIndex(group.settings.samplerate);
         int channelConfig = channelConfig(group.settings.numChannels());

         out[offset] = (byte) 0xFF;
         out[offset + 1] = (byte) 0xF9;
         out[offset + 2] = (byte) (0x40 | (sampleRateIndex << 2) | (channelConfig >> 2));
         out[offset + 3] = (byte) (((channelConfig & 3) << 6) | 0 | (encodedLen >> 11));
         out[offset + 4] = (byte) ((encodedLen & 0x7FF) >> 3);
         out[offset + 5] = (byte) (((encodedLen & 7) << 5) | 0x1F);
         out[offset + 6] = (byte) 0xFC;
      }

      /**
       * Standard ADTS sampling-frequency index table; any other rate throws, which ends the
       * EncodeThread at the first frame.
       */
      private int sampleRateIndex(int samplerate) {
         switch (samplerate) {
            case 96000: return 0;
            case 88200: return 1;
            case 64000: return 2;
            case 48000: return 3;
            case 44100: return 4;
            case 32000: return 5;
            case 24000: return 6;
            case 22050: return 7;
            case 16000: return 8;
            case 12000: return 9;
            case 11025: return 10;
            case 8000: return 11;
            case 7350: return 12;
         }

         throw new RuntimeException("@@adts_sampleratecode invalid sample rate: " + samplerate);
      }

      private int channelConfig(int channels) {
         // Any channel count other than 2 is written as mono.
         return channels == 2? 2: 1;
      }

      @Override
      public void finishEncoding() throws IOException {
         // Waits with no timeout for an input buffer, then queues the end-of-stream flag with no
         // data.
         int inBufId = codec.dequeueInputBuffer(-1);
         if (inBufId == -1) {
            AppLog.w(TAG, "@@encoder_encode_last This should not happen!!!");
         } else {
            codec.queueInputBuffer(inBufId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            AppLog.d(TAG, "@@encoder_encode_last queued input EOS.");
         }

         int encodedLen = 0;
         // Drains with no timeout until a buffer carries the end-of-stream flag; status codes only
         // start another round.
         for (;;) {
            long timeoutUs = -1;
            int outBufId = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (outBufId == MediaCodec.INFO_TRY_AGAIN_LATER) {
               AppLog.d(TAG, "@@encoder_encode_last Should not happen INFO_TRY_AGAIN_LATER");
               continue;
            } else if (outBufId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               MediaFormat newFormat = codec.getOutputFormat();
               AppLog.d(TAG, "@@encoder_encode_last Should not happen INFO_OUTPUT_FORMAT_CHANGED. New output format: " + newFormat);
               continue;
            } else if (outBufId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
               AppLog.d(TAG, "@@encoder_encode_last Probably happen, trying with new buffers. old output buffer count: " + outputBuffers.length);
               outputBuffers = codec.getOutputBuffers();
               AppLog.d(TAG, "@@encoder_encode_last INFO_OUTPUT_BUFFERS_CHANGED new output buffer count: " + outputBuffers.length);
               continue;
            }

            // outBufId is now a valid buffer index
            ByteBuffer outBuf = outputBuffers[outBufId];

            AppLog.d(TAG, "@@encoder_encode_last [output] encodedOffset=" + encodedLen + " size=" + bufferInfo.size);

            // each encoded frame gets its own adts header, in the 7 bytes before it; codec config is no frame
            if (bufferInfo.size != 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
               outBuf.position(bufferInfo.offset);
               outBuf.limit(bufferInfo.offset + bufferInfo.size);
               outBuf.get(outBytes, encodedLen + 7, bufferInfo.size);
               writeAdtsHeader(outBytes, encodedLen, bufferInfo.size + 7);
               encodedLen += bufferInfo.size + 7;
            }

            codec.releaseOutputBuffer(outBufId, false);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
               AppLog.d(TAG, "@@encoder_encode_last dequeued output EOS.");
               break;
            }

            AppLog.d(TAG, "@@encoder_encode_last Still no output EOS, grabbing another output buffer.");
         }

         // every frame already has its adts header
         AppLog.d(TAG, "@@encoder_encode_last [summary] output bytes=" + encodedLen);
         totalBytes += encodedLen;
         outputStream.write(outBytes, 0, encodedLen);
      }

      @Override
      public long getEncodedBytes() {
         return totalBytes;
      }
   }

   /**
    * AAC in an MPEG-4 file: MediaCodec encodes with the HE profile and a MediaMuxer writes the
    * samples to outputFile itself. The muxer track is added and started when the codec first
    * reports its output format, which for very short recordings may only happen in
    * finishEncoding(). On API 21 and later, buffers are fetched per index instead of from arrays.
    */
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
   static class MediaMuxerMpeg4AacEncodeThread extends RecordThreadGroup.EncodeThread {
      public final String TAG = RecordThreadGroup.MediaCodecAacEncodeThread.class.getSimpleName();

      private MediaCodec codec;
      private ByteBuffer[] inputBuffers;
      private ByteBuffer[] outputBuffers;

      private MediaMuxer muxer;
      private int trackIndex = -1;
      private boolean muxerStarted;

      private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      /**
       * Frames submitted so far; the basis of each input's presentation time.
       */
      private int framesQueued = 0;
      private long totalBytes = 0;

      private boolean api21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

      MediaMuxerMpeg4AacEncodeThread(RecordThreadGroup group) {
         super(group);
      }

      @Override
      public boolean initEncoder() {
         try {
            MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            this.codec = codec; // so that releaseEncoder frees it if anything below fails
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", group.settings.samplerate, group.settings.numChannels());
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
            format.setInteger(MediaFormat.KEY_BIT_RATE, group.settings.bitrate * 1000);
            AppLog.d(TAG, "MediaFormat: " + format);

            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // The muxer opens outputFile by its path; it is created after the codec starts and is
            // released together with it in releaseEncoder().
            MediaMuxer muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            this.muxer = muxer;

            if (api21) {
               // from api 21 onwards, it is better to use ByteBuffer directly obtained from the index.
               inputBuffers = null;
               outputBuffers = null;
            } else {
               inputBuffers = codec.getInputBuffers();
               outputBuffers = codec.getOutputBuffers();
            }

            if (!api21) {
               AppLog.d(TAG, "@@encoder_init input buffers count: " + inputBuffers.length + ", output buffers count: " + outputBuffers.length);
            } else {
               AppLog.d(TAG, "@@encoder_init input buffers and output buffer counts not known because of api21");
            }
         } catch (IllegalStateException e) {
            AppLog.e(TAG, "@@encoder_init", e);
            releaseEncoder();
            group.errorCode = U.errorCode(5, 0);
            return false;
         } catch (Exception e) {
            AppLog.e(TAG, "@@encoder_init", e);
            releaseEncoder();
            group.errorCode = U.errorCode(6, 0);
            return false;
         }
         return true;
      }

      @Override
      public void releaseEncoder() {
         if (muxer != null) muxer.release();
         if (codec != null) codec.release();
      }

      @Override
      public void writeHeader() throws IOException {
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public void encodeBlock(Block block) {
         int bytes = 0;

         for (int blockOffset = 0; blockOffset < block.len; ) {
            // block.len is in shorts
            // bufferInfo.size is in bytes

            // input
            long timeoutUs = 200 * 1000; // 200 ms

            int inBufId = codec.dequeueInputBuffer(timeoutUs);
            if (inBufId == -1) {
               AppLog.w(TAG, "@@encoder_encode_block Input buffer not yet available. Audio data will be discarded!!!");
            } else {
               ByteBuffer inBuf;
               if (api21) {
                  inBuf = codec.getInputBuffer(inBufId);
               } else {
                  inBuf = inputBuffers[inBufId];
                  inBuf.clear();
               }

               int maxShorts = inBuf.limit() >> 1;
               int shortsToSubmit = Math.min(maxShorts, block.len - blockOffset);
               AppLog.d(TAG, "@@encoder_encode_block [input] buffer.limit=" + inBuf.limit() + " maxShorts=" + maxShorts + " block.len=" + block.len + " blockOffset=" + blockOffset + " shortsToSubmit=" + shortsToSubmit);

               inBuf.asShortBuffer().put(block.data, blockOffset, shortsToSubmit);

               // Example: after 44100 frames at 44100 Hz the next buffer is stamped 1,000,000 us;
               // the long literal keeps the product from overflowing.
               long ptsUs = framesQueued * 1_000_000L / group.settings.samplerate;
               codec.queueInputBuffer(inBufId, 0, shortsToSubmit << 1, ptsUs, 0);
               framesQueued += shortsToSubmit / group.settings.numChannels();

               blockOffset += shortsToSubmit;
            }

            // output
            int outBufId = codec.dequeueOutputBuffer(bufferInfo, timeoutUs / 10);
            if (outBufId == MediaCodec.INFO_TRY_AGAIN_LATER) {
               AppLog.d(TAG, "@@encoder_encode_block Output not ready.");
            } else if (outBufId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               // A second format change after the muxer has started is treated as fatal.
               if (muxerStarted) {
                  throw new RuntimeException("format changed twice");
               }
               MediaFormat newFormat = codec.getOutputFormat();
               AppLog.d(TAG, "encoder output format changed: " + newFormat);

               // now that we have the format, we can add a track
               trackIndex = muxer.addTrack(newFormat);
               muxer.start();
               muxerStarted = true;
            } else if (outBufId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
               // from api 21 onwards, output buffers are obtained from the index; there is no array to renew
               if (!api21) {
                  AppLog.d(TAG, "@@encoder_encode_block INFO_OUTPUT_BUFFERS_CHANGED old output buffer count: " + outputBuffers.length);
                  outputBuffers = codec.getOutputBuffers();
                  AppLog.d(TAG, "@@encoder_encode_block INFO_OUTPUT_BUFFERS_CHANGED new output buffer count: " + outputBuffers.length);
               }
            } else {
               // we have output!!
               ByteBuffer outBuf;
               if (api21) {
                  outBuf = codec.getOutputBuffer(outBufId);
               } else {
                  outBuf = outputBuffers[outBufId];
               }

               AppLog.d(TAG, "@@encoder_encode_block [output] encodedOffset=" + bytes + " size=" + bufferInfo.size);

               if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                  // The codec config data was pulled out and fed to the muxer when we got
                  // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                  AppLog.d(TAG, "@@encoder_encode_block ignoring BUFFER_FLAG_CODEC_CONFIG");
                  bufferInfo.size = 0;
               }

               if (bufferInfo.size != 0) {
                  // A sample arriving before the format is treated as fatal, since the muxer has
                  // no track yet.
                  if (!muxerStarted) {
                     throw new RuntimeException("muxer hasn't started");
                  }

                  // adjust the ByteBuffer values to match BufferInfo (not needed?)
                  if (!api21) {
                     outBuf.position(bufferInfo.offset);
                     outBuf.limit(bufferInfo.offset + bufferInfo.size);
                  }

                  muxer.writeSampleData(trackIndex, outBuf, bufferInfo);
                  bytes += bufferInfo.size;

                  AppLog.d(TAG, "@@encoder_encode_block sent " + bufferInfo.size + " bytes to muxer");
               }

               codec.releaseOutputBuffer(outBufId, false);

               // End of stream is queued only by finishEncoding(); if it appears here it also ends
               // the block loop.
               if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                  AppLog.d(TAG, "@@encoder_encode_last dequeued output EOS.");
                  break;
               }

               AppLog.d(TAG, "@@encoder_encode_last Still no output EOS, grabbing another output buffer.");
            }
         }

         AppLog.d(TAG, "@@encoder_encode_block [summary] input shorts=" + block.len + " bytes=" + (block.len << 1) + " output bytes=" + bytes);
         totalBytes += bytes;
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public void finishEncoding() {
         int bytes = 0;

         int inBufId = codec.dequeueInputBuffer(-1);
         if (inBufId == -1) {
            AppLog.w(TAG, "@@encoder_encode_last This should not happen!!!");
         } else {
            codec.queueInputBuffer(inBufId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            AppLog.d(TAG, "@@encoder_encode_last queued input EOS.");
         }


         for (;;) {
            long timeoutUs = -1;
            int outBufId = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (outBufId == MediaCodec.INFO_TRY_AGAIN_LATER) {
               AppLog.d(TAG, "@@encoder_encode_last Should not happen INFO_TRY_AGAIN_LATER");
               continue;
            } else if (outBufId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               MediaFormat newFormat = codec.getOutputFormat();
               AppLog.d(TAG, "@@encoder_encode_last INFO_OUTPUT_FORMAT_CHANGED. New output format: " + newFormat);
               if (!muxerStarted) {
                  // a very short recording: the format only comes now, so the track is added here
                  trackIndex = muxer.addTrack(newFormat);
                  muxer.start();
                  muxerStarted = true;
               }
               continue;
            } else if (outBufId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
               // from api 21 onwards, output buffers are obtained from the index; there is no array to renew
               if (!api21) {
                  AppLog.d(TAG, "@@encoder_encode_last Probably happen, trying with new buffers. old output buffer count: " + outputBuffers.length);
                  outputBuffers = codec.getOutputBuffers();
                  AppLog.d(TAG, "@@encoder_encode_last INFO_OUTPUT_BUFFERS_CHANGED new output buffer count: " + outputBuffers.length);
               }
               continue;
            }

            // outBufId is now a valid buffer index
            ByteBuffer outBuf;
            if (api21) {
               outBuf = codec.getOutputBuffer(outBufId);
            } else {
               outBuf = outputBuffers[outBufId];
            }

            AppLog.d(TAG, "@@encoder_encode_last [output] encodedOffset=" + bytes + " size=" + bufferInfo.size);

            if (bufferInfo.size != 0) {
               outBuf.position(bufferInfo.offset);
               outBuf.limit(bufferInfo.offset + bufferInfo.size);

               muxer.writeSampleData(trackIndex, outBuf, bufferInfo);
               bytes += bufferInfo.size;
            }

            codec.releaseOutputBuffer(outBufId, false);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
               AppLog.d(TAG, "@@encoder_encode_last dequeued output EOS.");
               break;
            }

            AppLog.d(TAG, "@@encoder_encode_last Still no output EOS, grabbing another output buffer.");
         }

         AppLog.d(TAG, "@@encoder_encode_last [summary] output bytes=" + bytes);
         totalBytes += bytes;

         // Stops and releases the muxer, which completes the MPEG-4 file; the codec is not
         // released here.
         muxer.stop();
         muxer.release();
      }

      @Override
      public long getEncodedBytes() {
         // totalBytes counts only sample data given to the muxer; the result adds 96 bytes per
         // encoded second, truncated. Example: 10.0 s and 120000 sample bytes give 120960.
         return totalBytes + ((long) (getProgressSeconds() * 96f));
      }
   }
}
