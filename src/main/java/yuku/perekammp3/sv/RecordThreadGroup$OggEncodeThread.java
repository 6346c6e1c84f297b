package yuku.perekammp3.sv;

import java.io.IOException;

import yuku.perekammp3.U;
import yuku.perekammp3.util.Block;
import yuku.vorbislib.VorbisEncoder;

class RecordThreadGroup$OggEncodeThread extends RecordThreadGroup$EncodeThread {
   private final byte[] headerBuffer = new byte[40000];
   private final byte[] encodedBuffer = new byte[100000];

   private VorbisEncoder encoder;
   private int headerLen;
   private long encodedBytes = 0;

   RecordThreadGroup$OggEncodeThread(RecordThreadGroup group) {
      super(group);
   }

   @Override
   public boolean initEncoder() {
      encoder = new VorbisEncoder();
      int ret = encoder.init(group.settings.numChannels(), group.settings.samplerate, ((float) group.settings.vorbis_quality) / 10, headerBuffer);
      if (ret < 0) {
         group.errorCode = U.errorCode(8, ret);
         return false;
      }
      headerLen = ret;
      return true;
   }

   @Override
   public void releaseEncoder() {
      encoder = null;
   }

   @Override
   public void writeHeader() throws IOException {
      encodedBytes += headerLen;
      outputStream.write(headerBuffer, 0, headerLen);
   }

   @Override
   public void encodeBlock(Block block) throws IOException {
      int len = encoder.encode(block.data, 0, block.len, encodedBuffer);
      encodedBytes += len;
      outputStream.write(encodedBuffer, 0, len);
   }

   @Override
   public void finishEncoding() throws IOException {
      int numbytes = encoder.finish(encodedBuffer);
      encodedBytes += numbytes;
      outputStream.write(encodedBuffer, 0, numbytes);
   }

   @Override
   public long getEncodedBytes() {
      return encodedBytes;
   }
}
