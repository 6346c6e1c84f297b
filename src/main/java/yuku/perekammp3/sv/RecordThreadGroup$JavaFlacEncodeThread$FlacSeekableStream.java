package yuku.perekammp3.sv;

import java.io.IOException;

import javaFlacEncoder.FLACOutputStream;

class RecordThreadGroup$JavaFlacEncodeThread$FlacSeekableStream implements FLACOutputStream {
   final RecordThreadGroup$JavaFlacEncodeThread thread;

   long bytesWritten;

   RecordThreadGroup$JavaFlacEncodeThread$FlacSeekableStream(RecordThreadGroup$JavaFlacEncodeThread thread) {
      this.thread = thread;
      bytesWritten = 0;
   }

   /**
    * The same seek method is callable to position output stream at byte 0. This can
    * occur if the header get's rewritten after the encoding process has finished.
    */
   @Override
   public long And(long location) throws IOException {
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
   public int And(byte[] array, int offset, int len) throws IOException {
      thread.outputStream.write(array, offset, len);
      bytesWritten += len;
      return len;
   }

   public long getBytesWritten() {
      return bytesWritten;
   }

   /**
    * Writes a single byte to output object.
    */
   @Override
   public void And(byte singleByte) throws IOException {
      thread.outputStream.write(singleByte);
      bytesWritten++;
   }

   /**
    * Returns true.
    */
   @Override
   public boolean And() {
      return true;
   }

   /**
    * Returns the current file pointer as a position on the stream.
    */
   @Override
   public long he() {
      try {
         // flush output stream before getting position on random access file
         thread.outputStream.flush();
         return thread.randomAccessFile.getFilePointer();
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }
}
