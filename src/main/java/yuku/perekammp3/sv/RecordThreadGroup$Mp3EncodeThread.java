package yuku.perekammp3.sv;

import java.io.IOException;

import yuku.lamelib.LameLib;
import yuku.perekammp3.U;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Block;

class RecordThreadGroup$Mp3EncodeThread extends RecordThreadGroup$EncodeThread {
   public final String TAG = RecordThreadGroup$Mp3EncodeThread.class.getSimpleName();

   private final byte[] mp3Buffer = new byte[100000];
   private final int mp3BufferSize = mp3Buffer.length;

   private LameLib lame;
   private long totalBytes = 0;

   RecordThreadGroup$Mp3EncodeThread(RecordThreadGroup group) {
      super(group);
   }

   @Override
   public boolean initEncoder() {
      AppLog.d(TAG, "### encoder_init ###"); // SUPPRESS CHECKSTYLE
      LameLib lame = new LameLib();
      lame.setNumChannels(group.settings.numChannels());
      lame.setInSamplerate(group.settings.samplerate);
      if (group.settings.outSamplerate != 0) {
         lame.setOutSamplerate(group.settings.outSamplerate);
      }
      lame.setBitrate(group.settings.bitrate);

      int ret = lame.initParams();
      AppLog.d("lame", "init_params ret=" + ret); // SUPPRESS CHECKSTYLE

      if (ret != 0) {
         group.errorCode = U.errorCode(2, ret);
         return false;
      }

      this.lame = lame;
      return true;
   }

   @Override
   public void releaseEncoder() {
      AppLog.d(TAG, "### encoder_cancel ###"); // SUPPRESS CHECKSTYLE
      lame.close();
      lame = null;
   }

   @Override
   public void writeHeader() throws IOException {
   }

   @Override
   public void encodeBlock(Block block) throws IOException {
      int numbytes;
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
