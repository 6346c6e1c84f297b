package yuku.perekammp3.sv;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.concurrent.ArrayBlockingQueue;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.BlockArrayPool;

public class RecordThreadGroup$SlurpThread extends Thread {
   final String TAG = RecordThreadGroup$SlurpThread.class.getSimpleName();

   final RecordThreadGroup group;
   
   AudioRecord audioRecord;

   /** index incremented by one, one per block. */
   int blockIndex = 0;

   public RecordThreadGroup$SlurpThread(RecordThreadGroup group) {
      this.group = group;

      // restore defaults
      group.errorCode = 0;
      group.peakLevel = 0;
      group.encodedBytes = 0;
      group.shortsRead = 0;
      group.phoneCallReceived = false;
      group.encoderIoError = false;
   }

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

      float targetSlurpDuration = S.isDevicePowerful() ? 0.1f : 0.2f;
      if (bufferDuration > targetSlurpDuration) {
         group.slurpLenInShorts = ((int) (shortsPerSeconds * targetSlurpDuration)) & ~0xf;
         slurpDuration = targetSlurpDuration;
      } else {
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
         audioRecord = new AudioRecord(group.settings.audioSource, group.settings.samplerate, group.settings.channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

         int audioRecordState = audioRecord.getState();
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
         int enabledState = effect.setEnabled(true);
         AppLog.d(TAG, simpleName + " enabledState=" + enabledState);
      } else {
         AppLog.d(TAG, simpleName + " is NOT available");
      }
   }

   @Override
   public void run() {
      new RecordThreadGroup$SlurpThread$RunMethod(this).runRecording();
   }
}
