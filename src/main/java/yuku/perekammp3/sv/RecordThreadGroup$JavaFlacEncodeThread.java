package yuku.perekammp3.sv;

import java.io.IOException;

import javaFlacEncoder.FLACEncoder;
import javaFlacEncoder.StreamConfiguration;

import yuku.perekammp3.U;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Block;

class RecordThreadGroup$JavaFlacEncodeThread extends RecordThreadGroup$EncodeThread {
   final String TAG = RecordThreadGroup$JavaFlacEncodeThread.class.getSimpleName();

   private FLACEncoder flacEncoder;
   private int[] intBuffer;
   private int pendingSamples = 0;
   private RecordThreadGroup$JavaFlacEncodeThread$FlacSeekableStream seekableStream;

   RecordThreadGroup$JavaFlacEncodeThread(RecordThreadGroup group) {
      super(group);
   }

   @Override
   public boolean initEncoder() {
      final StreamConfiguration streamConfiguration = new StreamConfiguration(group.settings.numChannels(), 16, 65535, group.settings.samplerate, 16);

      seekableStream = new RecordThreadGroup$JavaFlacEncodeThread$FlacSeekableStream(this);

      flacEncoder = new FLACEncoder();
      flacEncoder.And(streamConfiguration);
      flacEncoder.And(seekableStream);

      try {
         flacEncoder.he();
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
      flacEncoder.And(intBuffer2, blockSize);

      pendingSamples += blockSize;

      int numEncodedSamples = flacEncoder.And(pendingSamples, false);
      pendingSamples -= numEncodedSamples;

      AppLog.d(TAG, "@@encoder_encode_block input bytes=" + blockSize * group.settings.bytesPerAllChannelsSample() + " output bytes=" + numEncodedSamples);
   }

   @Override
   public void finishEncoding() throws IOException {
      // encode all pendingSamples
      pendingSamples -= flacEncoder.And(pendingSamples, true);
      if (pendingSamples > 0) {
         // encode the rest
         pendingSamples -= flacEncoder.And(pendingSamples, true);
      }

      AppLog.d(TAG, "@@encoder_encode_last unencoded: " + pendingSamples);
   }

   @Override
   public long getEncodedBytes() {
      return seekableStream == null? 0: seekableStream.getBytesWritten();
   }
}
