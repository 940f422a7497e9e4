/*
 * Strips a message's header block from bytes written through it: output is dropped until the blank
 * line that ends the header is seen, and every later byte goes straight to the wrapped stream. The
 * match position is kept between calls, so a terminator split across two writes is still found.
 */
package com.velronia.commons.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 * Drops everything up to and including the first "\r\n\r\n" and passes the rest through.
 */
public class HeaderEndFilterStream extends FilterOutputStream {

   int position;
   byte [] pattern;

   // true while the header is still being skipped
   boolean headerEnded = true;

   public HeaderEndFilterStream (OutputStream out) {
      super (out);
      pattern = "\r\n\r\n".getBytes ();
      position = 0;
   }

   public void write (byte[] b, int off, int len) throws IOException {
      if (headerEnded) {
         for (int i = off; i < off + len; i++) {
            if (b[i] == pattern[position]) {
               position++;

               if (position == pattern.length) {
                  headerEnded = false;

                  // Forwards only what follows the terminator in this chunk; for example, off 0
                  // and len 9 with the match completing at i 4 sends 4 bytes starting at index 5.
                  if ((off + len - i - 1 > 0)) {
                     out.write (b, i + 1, off + len - i - 1);
                  }
                  return;
               }
            } else {
               position = 0;
            }
         }
      } else {
         out.write (b, off, len);
      }
   }

   public void write (int b) throws IOException {
      if (headerEnded) {
         if (pattern[position] == b) {
            position++;

            if (position == pattern.length) {
               headerEnded = false;
            }
         } else {
            position = 0;
         }
      } else {
         out.write (b);
      }
   }

}
