package com.velronia.xeams.mtasts.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class LineReader implements Closeable {
   public static final int CR = 13;
   public static final int LF = 10;

   private final PushbackInputStream input;
   private final ByteArrayOutputStream buffer;

   public LineReader(InputStream in) {
      this.input = new PushbackInputStream(in);
      this.buffer = new ByteArrayOutputStream(1024);
   }

   /**
    * Reads one line, including its terminator (CR, LF, CRLF or LFCR), into the buffer.
    * Returns true when a terminator was found, false when the stream ended first.
    */
   private boolean readIntoBuffer() throws IOException {
      int previous = 32;

      int current;
      while((current = this.input.read()) != -1) {
         boolean lineEnded = false;
         if (current == CR && previous == LF) {
            lineEnded = true;
         } else if (current == LF && previous == CR) {
            lineEnded = true;
         } else if (previous == CR || previous == LF) {
            // a single CR or LF ended the line; this byte belongs to the next one
            this.input.unread(current);
            return true;
         }

         previous = current;
         this.buffer.write(current);
         if (lineEnded) {
            return true;
         }
      }

      return false;
   }

   @Override
   public void close() throws IOException {
      this.buffer.close();
      this.input.close();
   }

   public byte[] readLine() throws IOException {
      this.buffer.reset();
      if (this.readIntoBuffer()) {
         return this.buffer.toByteArray();
      } else {
         return this.buffer.size() == 0 ? null : this.buffer.toByteArray();
      }
   }
}
