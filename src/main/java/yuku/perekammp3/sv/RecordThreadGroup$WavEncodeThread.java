package yuku.perekammp3.sv;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import yuku.perekammp3.util.Block;

class RecordThreadGroup$WavEncodeThread extends RecordThreadGroup$EncodeThread {
   public final String TAG = RecordThreadGroup$WavEncodeThread.class.getSimpleName();

   private final byte[] pcmBytes = new byte[100000];
   private final ShortBuffer pcmShorts = ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
   private long totalBytes = 0;
   private int dataBytes = 0;

   RecordThreadGroup$WavEncodeThread(RecordThreadGroup group) {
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
      bb.put(new byte[]{});
      bb.putInt(-1); // filesize and data bytes
      bb.put(new byte[]{});
      bb.put(new byte[]{});
      bb.putInt(16); // blocksize
      bb.putChar((char) 1); // format=PCM
      bb.putChar((char) group.settings.numChannels());
      bb.putInt(group.settings.samplerate);
      bb.putInt((int) group.settings.getActualByterate());
      bb.putChar((char) group.settings.bytesPerAllChannelsSample());
      bb.putChar((char) 16); // bits per sample => wav is always in 16 bits per sample (short)
      bb.put(new byte[]{});
      bb.putInt(-1); // data bytes
      totalBytes += h.length;
      outputStream.write(h, 0, h.length);
   }

   @Override
   public void encodeBlock(Block block) throws IOException {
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

      long fp = randomAccessFile.getFilePointer();
      randomAccessFile.seek(0 + 4);
      randomAccessFile.writeInt(Integer.reverseBytes(dataBytes + 44 - 8)); // without the first 8 bytes
      randomAccessFile.seek(44 - 4);
      randomAccessFile.writeInt(Integer.reverseBytes(dataBytes));
      randomAccessFile.seek(fp);
   }

   @Override
   public long getEncodedBytes() {
      return totalBytes;
   }
}
