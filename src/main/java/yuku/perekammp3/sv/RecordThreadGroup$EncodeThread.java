package yuku.perekammp3.sv;

import android.os.Build;
import android.os.Process;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;

import yuku.afw.storage.Preferences;
import yuku.mp3recorder.mediafilehack.MediaFileHack;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Block;

public abstract class RecordThreadGroup$EncodeThread extends Thread {
   final RecordThreadGroup group;
   private final String TAG = RecordThreadGroup$EncodeThread.class.getSimpleName();
   protected File outputFile;
   protected OutputStream outputStream;
   protected RandomAccessFile randomAccessFile;
   
   private long encodedSamples;

   public RecordThreadGroup$EncodeThread(RecordThreadGroup group) {
      super();
      this.group = group;
   }

   public boolean init() {
      AppLog.d(TAG, "### file_init ###"); // SUPPRESS CHECKSTYLE

      try {
         final File file = new File(group.settings.filename);

         if (file.exists() && !group.settings.append) {
            throw new IOException("Trying to overwrite an existing file without append (continue)");
         }

         boolean useMediaStore = !group.settings.append;
         useMediaStore = useMediaStore && !group.settings.filetype.needSeek;
         useMediaStore = useMediaStore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

         RandomAccessFile randomAccessFile = null;
         OutputStream outputStream;
         try {
            randomAccessFile = new RandomAccessFile(file, "");
            if (group.settings.append) {
               randomAccessFile.seek(randomAccessFile.length());
            } else {
               randomAccessFile.setLength(0);
            }

            outputStream = new BufferedOutputStream(new FileOutputStream(randomAccessFile.getFD()), 8192);
         } catch (IOException e) {
            if (!useMediaStore) throw e;
            outputStream = MediaFileHack.deleteMediaFile(App.context, file);

            if (outputStream == null) {
               group.errorCode = U.errorCode(4, 0);
               return false;
            }

            outputStream = new BufferedOutputStream(outputStream, 8192);
            // we don't have access to randomAccessFile
            randomAccessFile = null;
         }

         if (group.settings.filetype.outputHandledByEncoder) {
            IOUtils.closeQuietly(outputStream);
            outputStream = null;
            IOUtils.closeQuietly(randomAccessFile);
            randomAccessFile = null;
         }

         this.randomAccessFile = randomAccessFile;
         this.outputStream = outputStream;
         this.outputFile = file;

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

   protected float getProgressSeconds() {
      return ((float) encodedSamples) / group.settings.samplerate;
   }

   @Override
   public void run() {
      AppLog.d(TAG, "### run ###"); // SUPPRESS CHECKSTYLE

      RecordThreadGroup.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);

      try {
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
                  block = (Block) group.blockQueue.take();
               } catch (InterruptedException e) {
                  AppLog.w(TAG, "queue take interrupted, coba lagi"); // SUPPRESS CHECKSTYLE
               }
            }

            if (block.flag == 1) {
               // change block as needed with gain multiplier
               float mulf = group.settings.gainMult;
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

               finishEncoding();
               group.encodedBytes = getEncodedBytes();

               if (!group.settings.filetype.outputHandledByEncoder) {
                  outputStream.close();
               }

               outputFile.setLastModified(group.startTime.getTime());

               break;
            } else {
               throw new RuntimeException("Invalid block flag at block id " + block.id + ": " + block.flag);
            }
         }
      } catch (IOException e) {
         AppLog.e(TAG, "@@run IO error when encoding", e);
         group.setEncoderIoError();
      } finally {
         group.finishedSemaphore.release();
      }

      AppLog.d(TAG, "### run selesai ###"); // SUPPRESS CHECKSTYLE

      if (group.stoppedReason != null) {
         if (Preferences.getBoolean(App.context.getString(R.string.pref_triggerScanMedia_key), true)) {
            U.scanMedia(group.settings.filename);
         }
      }
      group.listener.onRecordingFinished(group.getElapsedSeconds(), group.getFileSize(), group.settings, group.stoppedReason);
   }
}
