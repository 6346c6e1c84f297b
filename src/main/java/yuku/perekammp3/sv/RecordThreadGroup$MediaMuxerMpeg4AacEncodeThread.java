package yuku.perekammp3.sv;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

import yuku.perekammp3.U;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Block;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class RecordThreadGroup$MediaMuxerMpeg4AacEncodeThread extends RecordThreadGroup$EncodeThread {
   public final String TAG = RecordThreadGroup$MediaCodecAacEncodeThread.class.getSimpleName();

   private MediaCodec codec;
   private ByteBuffer[] inputBuffers;
   private ByteBuffer[] outputBuffers;

   private MediaMuxer muxer;
   private int trackIndex = -1;
   private boolean muxerStarted;

   private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
   private int framesQueued = 0;
   private long totalBytes = 0;

   private boolean api21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

   RecordThreadGroup$MediaMuxerMpeg4AacEncodeThread(RecordThreadGroup group) {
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

         MediaMuxer muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

         this.codec = codec;
         if (api21) {
            // from api 21 onwards, it is better to use ByteBuffer directly obtained from the index.
            inputBuffers = null;
            outputBuffers = null;
         } else {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
         }
         this.muxer = muxer;

         if (!api21) {
            AppLog.d(TAG, "@@encoder_init input buffers count: " + inputBuffers.length + ", output buffers count: " + outputBuffers.length);
         } else {
            AppLog.d(TAG, "@@encoder_init input buffers and output buffer counts not known because of api21");
         }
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
            AppLog.d(TAG, "@@encoder_encode_block INFO_OUTPUT_BUFFERS_CHANGED old output buffer count: " + outputBuffers.length);
            outputBuffers = codec.getOutputBuffers();
            AppLog.d(TAG, "@@encoder_encode_block INFO_OUTPUT_BUFFERS_CHANGED new output buffer count: " + outputBuffers.length);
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
            AppLog.d(TAG, "@@encoder_encode_last Should not happen INFO_OUTPUT_FORMAT_CHANGED. New output format: " + newFormat);
            continue;
         } else if (outBufId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            AppLog.d(TAG, "@@encoder_encode_last Probably happen, trying with new buffers. old output buffer count: " + outputBuffers.length);
            outputBuffers = codec.getOutputBuffers();
            AppLog.d(TAG, "@@encoder_encode_last INFO_OUTPUT_BUFFERS_CHANGED new output buffer count: " + outputBuffers.length);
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

      muxer.stop();
      muxer.release();
   }

   @Override
   public long getEncodedBytes() {
      return totalBytes + ((long) (getProgressSeconds() * 96f));
   }
}
