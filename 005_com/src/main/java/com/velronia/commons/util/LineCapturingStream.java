/*
 * Passes every byte on to an optional target stream and keeps the most recent complete line,
 * decoded as UTF-8 and trimmed, for getLine.
 */
package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class LineCapturingStream extends OutputStream {
   
   private ByteArrayOutputStream lineBuffer;
   private OutputStream target;
   private String line;
   private boolean closed = false;

   public LineCapturingStream(OutputStream target) {
      this.target = target;
      lineBuffer = new ByteArrayOutputStream();
   }
   
   public String getLine() {
      // Empty until the first newline has been written.
      return line == null ? "" : line;
   }
   
   @Override
   public void  close() {
      closed = true;
      if (target != null) {
         try {
            target.close();
         } catch (IOException ioe) {
            // Ignore
         }
      }
   }
   
   public boolean isClosed() {
      return closed;
   }

   @Override
   public void write(int b) throws IOException {
      // Only '\n' ends a line; a '\r' before it stays in the buffer, but trim removes it.
      if (b == '\n') {
         try {
            line = new String(lineBuffer.toByteArray(), "UTF-8").trim();
         } catch (UnsupportedEncodingException e) {
            line = new String(lineBuffer.toByteArray()).trim();
         }
         // A fresh buffer starts the next line, so bytes written after the last newline never show
         // in getLine.
         lineBuffer = new ByteArrayOutputStream();
      } else {
         lineBuffer.write(b);
      }
      if (target != null) {
         target.write(b);
      }
   }  
}
