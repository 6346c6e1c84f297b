package yuku.perekammp3.sv;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

import yuku.perekammp3.U;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Block;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class RecordThreadGroup$MediaCodecAacEncodeThread extends RecordThreadGroup$EncodeThread {
   public final String TAG = RecordThreadGroup$MediaCodecAacEncodeThread.class.getSimpleName();

   private MediaCodec codec;
   private ByteBuffer[] inputBuffers;
   private ByteBuffer[] outputBuffers;

   private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
   private final byte[] outBytes /* with adts header */ = new byte[100000];

   private long totalBytes = 0;

   RecordThreadGroup$MediaCodecAacEncodeThread(RecordThreadGroup group) {
      super(group);
   }

   @Override
   public boolean initEncoder() {
      try {
         MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
         MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", group.settings.samplerate, group.settings.numChannels());
         format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
         format.setInteger(MediaFormat.KEY_BIT_RATE, group.settings.bitrate * 1000);
         AppLog.d(TAG, "MediaFormat: " + format);

         codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
         codec.start();
         this.codec = codec;

         inputBuffers = codec.getInputBuffers();
         outputBuffers = codec.getOutputBuffers();

         AppLog.d(TAG, "@@encoder_init input buffers count: " + inputBuffers.length + ", output buffers count: " + outputBuffers.length);
      } catch (IllegalStateException e) {
         AppLog.e(TAG, "@@encoder_init", e);
         group.errorCode = U.errorCode(5, 0);
         return false;
      } catch (Exception e) {
         AppLog.e(TAG, "@@encoder_init", e);
         group.errorCode = U.errorCode(6, 0);
         return false;
      }
      return true;
   }

   @Override
   public void releaseEncoder() {
      if (codec != null) codec.release();
   }

   @Override
   public void writeHeader() throws IOException {
   }

   @Override
   public void encodeBlock(Block block) throws IOException {
      int endPos = 7;

      for (int blockOffset = 0; blockOffset < block.len; ) {
         // block.len is in shorts
         // bufferInfo.size is in bytes

         // input
         long timeoutUs = 200 * 1000; // 200 ms

         int inBufId = codec.dequeueInputBuffer(timeoutUs);
         if (inBufId == -1) {
            AppLog.w(TAG, "@@encoder_encode_block Input buffer not yet available. Audio data will be discarded!!!");
         } else {
            ByteBuffer inBuf = inputBuffers[inBufId];
            inBuf.clear();

            int maxShorts = inBuf.limit() >> 1;
            int shortsToSubmit = Math.min(maxShorts, block.len - blockOffset);
            AppLog.d(TAG, "@@encoder_encode_block [input] buffer.limit=" + inBuf.limit() + " maxShorts=" + maxShorts + " block.len=" + block.len + " blockOffset=" + blockOffset + " shortsToSubmit=" + shortsToSubmit);

            inBuf.asShortBuffer().put(block.data, blockOffset, shortsToSubmit);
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
            outputBuffers = codec.getOutputBuffers();
            AppLog.d(TAG, "@@encoder_encode_block INFO_OUTPUT_BUFFERS_CHANGED new output buffer count: " + outputBuffers.length);
         } else {
            // we have output!!
            ByteBuffer outBuf = outputBuffers[outBufId];

            AppLog.d(TAG, "@@encoder_encode_block [output] encodedOffset=" + endPos + " size=" + bufferInfo.size);

            if (bufferInfo.size != 0) {
               outBuf.position(bufferInfo.offset);
               outBuf.limit(bufferInfo.offset + bufferInfo.size);
               outBuf.get(outBytes, endPos, bufferInfo.size);
               endPos += bufferInfo.size;
            }

            codec.releaseOutputBuffer(outBufId, false);
         }
      }

      // the first 7 bytes are reserved for the adts header
      int encodedLen;
      if (endPos > 7) {
         // we have encoded some output
         writeAdtsHeader(outBytes, endPos);
         encodedLen = endPos;
      } else {
         encodedLen = 0;
      }
      AppLog.d(TAG, "@@encoder_encode_block [summary] input shorts=" + block.len + " bytes=" + (block.len << 1) + " output bytes=" + encodedLen);
      totalBytes += encodedLen;
      outputStream.write(outBytes, 0, encodedLen);
   }

   private void writeAdtsHeader(byte[] out, int encodedLen) {
      int sampleRateIndex = sampleRateIndex(group.settings.samplerate);
      int channelConfig = channelConfig(group.settings.numChannels());

      out[0] = (byte) 0xFF;
      out[1] = (byte) 0xF9;
      out[2] = (byte) (0x40 | (sampleRateIndex << 2) | (channelConfig >> 2));
      out[3] = (byte) (((channelConfig & 3) << 6) | 0 | (encodedLen >> 11));
      out[4] = (byte) ((encodedLen & 0x7FF) >> 3);
      out[5] = (byte) (((encodedLen & 7) << 5) | 0x1F);
      out[6] = (byte) 0xFC;
   }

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
      return channels == 2? 2: 1;
   }

   @Override
   public void finishEncoding() throws IOException {
      int inBufId = codec.dequeueInputBuffer(-1);
      if (inBufId == -1) {
         AppLog.w(TAG, "@@encoder_encode_last This should not happen!!!");
      } else {
         codec.queueInputBuffer(inBufId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
         AppLog.d(TAG, "@@encoder_encode_last queued input EOS.");
      }

      int encodedLen = 7;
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

         if (bufferInfo.size != 0) {
            outBuf.position(bufferInfo.offset);
            outBuf.limit(bufferInfo.offset + bufferInfo.size);
            outBuf.get(outBytes, encodedLen, bufferInfo.size);
            encodedLen += bufferInfo.size;
         }

         codec.releaseOutputBuffer(outBufId, false);

         if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            AppLog.d(TAG, "@@encoder_encode_last dequeued output EOS.");
            break;
         }

         AppLog.d(TAG, "@@encoder_encode_last Still no output EOS, grabbing another output buffer.");
      }

      // the first 7 bytes are reserved for the adts header
      if (encodedLen > 7) {
         // we have encoded some output
         writeAdtsHeader(outBytes, encodedLen);
      } else {
         encodedLen = 0;
      }
      AppLog.d(TAG, "@@encoder_encode_last [summary] output bytes=" + encodedLen);
      totalBytes += encodedLen;
      outputStream.write(outBytes, 0, encodedLen);
   }

   @Override
   public long getEncodedBytes() {
      return totalBytes;
   }
}
