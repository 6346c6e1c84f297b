package yuku.perekammp3.sv;

import android.content.Context;
import android.os.PowerManager;
import android.os.Process;
import android.widget.Toast;

import java.util.Date;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Block;
import yuku.perekammp3.util.FreeSpace;

class RecordThreadGroup$SlurpThread$RunMethod {
   final RecordThreadGroup$SlurpThread thread;

   RecordThreadGroup$SlurpThread$RunMethod(RecordThreadGroup$SlurpThread thread) {
      this.thread = thread;
   }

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
         wakelock.setReferenceCounted(false);
         wakelock.acquire();
      } catch (Exception e) {
         throw new RuntimeException("exception in getting wakelock flags=" + wakelockFlags);
      }

      long trialLimitInShorts = (thread.group.settings.maxTrialRecordSeconds == 0) ? 0 : ((long) thread.group.settings.maxTrialRecordSeconds) * thread.group.settings.shortsPerSecond();

      // developer's extra
      boolean checkStereoPairs = Preferences.getBoolean("rahasia_checkStereoPairs", false);
      boolean messRightChannel = Preferences.getBoolean("rahasia_messRightChannel", false);

      try {
         // LOOP 1 - SEDOT
         while (true) {
            AppLog.d(thread.TAG, "Main loop of SedotThread. stopRequested_ = " + thread.group.stopRequested + ", paused_ = " + thread.group.paused); // SUPPRESS CHECKSTYLE

            int what = (thread.group.stopRequested ? 0x2 : 0x0) + (thread.group.paused ? 0x1 : 0x0);

            if (what == 0x1) {
               // tunggu
               AppLog.d(thread.TAG, "waiting on pauseSema");
               thread.group.pauseSemaphore.acquireUninterruptibly();
               thread.group.pauseSemaphore.release();
               AppLog.d(thread.TAG, "passed through pauseSema");
            } else if (what == 0x0) {
               // sedot biasa
               Block block = thread.group.blockPool.acquire(++thread.blockIndex);
               boolean attachedToQueue = false;
               try {
                  block.len = thread.audioRecord.read(block.data, 0, block.data.length);

                  if (block.len < 0) {
                     AppLog.d(thread.TAG, "AudioRecord read error: " + block.len);
                     thread.group.errorCode = U.errorCode(3, block.len);
                     thread.group.listener.onMessage("AudioRecord read error: 0x" + Long.toHexString(thread.group.errorCode), false);
                     thread.group.stopRequested = true;
                     thread.group.stoppedReason = RecordThreadGroup$StoppedSuddenlyReason.audio_read_error;
                     continue;
                  }

                  block.flag = 1;

                  thread.group.pendingDurationMs += (long) (block.len * 1000.0 / thread.group.settings.shortsPerSecond());
                  thread.group.shortsRead += block.len;

                  if (!thread.group.blockQueue.offer(block)) {
                     AppLog.w(thread.TAG, "Audio block " + thread.blockIndex + " is discarded (not encoded)! Buffer overflow.");
                     // do not attach to queue, so it will be forwarded to pool again below
                  } else {
                     attachedToQueue = true;

                     // calculate peak amplitude for VU meter
                     int peak = RecordThreadGroup.peakAmplitude(block.data, block.len);
                     peak *= thread.group.settings.gainMult;
                     if (peak > Short.MAX_VALUE) peak = Short.MAX_VALUE;
                     thread.group.peakLevel = peak;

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
                              if (block.len != 0) {
                                 int equalPairs = RecordThreadGroup.countEqualPairs(block.data, block.len);
                                 text = "stereo equal pairs: " + equalPairs + "/" + block.len / 2 + " (" + equalPairs * 100 / (block.len / 2) + "%)";
                              } else {
                                 text = "block len is 0";
                              }
                           }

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
                  }
               } finally {
                  if (!attachedToQueue) {
                     thread.group.blockPool.release(block);
                  }
               }

               // check free space every 50 blocks
               if (thread.blockIndex % 50 == 49) {
                  long freeSpaceMb = FreeSpace.getFreeSpace(U.getRecordingDir().getAbsolutePath()) >> 20;
                  if (freeSpaceMb < thread.group.settings.minSpaceMb) {
                     // kurang
                     String message = App.context.getString(R.string.stop_freespace_xmb, thread.group.settings.minSpaceMb);
                     if (freeSpaceMb == -1) {
                        // can not be determined
                        message = App.context.getString(R.string.stop_freespace_unknown);
                     }
                     thread.group.listener.onMessage(message, false);
                     thread.group.stopRequested = true;
                     thread.group.stoppedReason = RecordThreadGroup$StoppedSuddenlyReason.free_space;
                     continue;
                  } else {
                     // masih cukup, simpan status recording ke pref

                     // simpan durasi
                     long milis = Preferences.getLong(Prefkey.trc, 0L) + thread.group.pendingDurationMs;
                     Preferences.setLong(Prefkey.trc, milis);
                     thread.group.pendingDurationMs = 0;

                  }
               }

               if (trialLimitInShorts != 0 && thread.group.shortsRead > trialLimitInShorts) {
                  thread.group.listener.onMessage(App.context.getString(2131362051), false);
                  thread.group.stopRequested = true;
                  thread.group.stoppedReason = RecordThreadGroup$StoppedSuddenlyReason.trial_limit;
                  continue;
               }

               if (thread.group.settings.stopTimerSeconds != 0) {
                  long stopTimerShorts = ((long) thread.group.settings.stopTimerSeconds) * thread.group.settings.shortsPerSecond();
                  if (thread.group.shortsRead >= stopTimerShorts) {
                     thread.group.stopRequested = true;
                     thread.group.stoppedReason = RecordThreadGroup$StoppedSuddenlyReason.stop_timer;
                     continue;
                  }
               }

               if (thread.group.phoneCallReceived) {
                  thread.group.listener.onMessage(App.context.getString(2131362060), true);
                  thread.group.stopRequested = true;
                  thread.group.stoppedReason = RecordThreadGroup$StoppedSuddenlyReason.phone_call;
                  continue;
               }

               if (thread.group.encoderIoError) {
                  thread.group.listener.onMessage(App.context.getString(2131362061), false);
                  thread.group.stopRequested = true;
                  thread.group.stoppedReason = RecordThreadGroup$StoppedSuddenlyReason.encoder_io_error;
               }
            } else if (what == 0x2 || what == 0x3) {
               // waktunya berhenti, masukkan sentinel block, terus die dideh

               Block block = thread.group.blockPool.acquire(++thread.blockIndex);
               block.flag = 2;

               boolean sentinelAttached = false;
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
         thread.audioRecord.stop();
         thread.audioRecord.release();
         thread.audioRecord = null;

         wakelock.release();

         AppLog.d(thread.TAG, "finally-nya beres deh."); // SUPPRESS CHECKSTYLE
      }

      AppLog.d(thread.TAG, "### run selesai ###"); // SUPPRESS CHECKSTYLE
   }
}
