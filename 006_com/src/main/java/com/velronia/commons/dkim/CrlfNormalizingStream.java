package com.velronia.commons.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>CRLF Normalizing Stream</p>
 */
public class CrlfNormalizingStream extends FilterOutputStream {
   
   protected boolean atLineStart = true; // Indicates if the stream is at the start of a line

   protected static final int STATE_DATA = 0; // State of the stream, if any, being processed
   protected static final int STATE_AFTER_CR = 1; // State of the stream, if any, being processed
   protected static final int STATE_LINE_START = 2; // State of the stream, if any, being processed
   protected int state = STATE_LINE_START; // State of the stream, if any, being processed

   /**
    * Creates a stream that writes normalized line breaks to the given stream.
    * 
    * @see #ensureLineBreak()
    */
   public CrlfNormalizingStream(OutputStream out) {
      super(out);
   }

   /**
    * Augments the OuputStream method to ensure that any string written out to the stream is using the CRLF format.
    * <ul>
    * <li>When <code>\r</code> (Cr) is encountered, it is replaced with <code>\r\n</code>
    * <li>When <code>\n</code> (Lf) is encountered, it is replaced with <code>\r\n</code> *only* when there isn't already a <code>\r</code> in the stream
    * </ul>
    * 
    * <p>Here is how the invalid strings are converted.
    * <ul>
    * <li><code>\n</code> (Lf) is replaced with <code>\r\n</code> <br>
    * <li><code>\r</code> (Cr) is replaced with <code>\r\n</code> <br>
    * <li><code>\n\n</code> is replaced with <code>\r\n\r\n</code> <br>
    * </ul>
    * 
    * <p>
    * This method can be used for processing a long stream in chunks, since a line may not contain all the requisite information to make the
    * determinations mentioned above.  Make a direct call to {@link #ensureLineBreak()} to flush the stream properly.
    * 
    * @see #ensureLineBreak()
    */
   @Override
   public void write (int c) throws IOException {
      switch (c) {
         case '\n':
            if (state == STATE_AFTER_CR) {
               state = STATE_LINE_START;
               break;
            } else {
               out.write('\r');
               out.write('\n');
               /*
                * After an Lf is written, the stream is ready for a new line
                */
               atLineStart = true;
               state = STATE_LINE_START;
               break;
            }
         case '\r':
            out.write('\r');
            out.write('\n');
            /*
             * After an Cr is written, the stream is ready for a new line
             */
            atLineStart = true;
            state = STATE_AFTER_CR;
            break;
         default:
            out.write(c);
            atLineStart = false;
            state = STATE_DATA;
      }
   }
   
   /**
    * Appends a line break, if the stream is not already at a line start.
    * 
    * @throws IOException
    */
   public void ensureLineBreak() throws IOException {
      /*
       * Append a line break if the data is not at the start of a row
       */
      if (state == STATE_DATA) {
         out.write('\r');
         out.write('\n');
         state = STATE_AFTER_CR;
      }
   }

   /**
    * Writes out a section of an array of byte, handling the replacement of <code>CR/LF</code> where necessary.
    * @param b The array of bytes
    * @param off Starting index
    * @param len Number of characters to output
    * @throws IOException Pass through
    */
   protected void writeBytes (byte[] b, int off, int len) throws IOException {
      out.write (b, off, len);
   }

   /**
    * Augments the OuputStream method to ensure that any string written out to the stream is using the CRLF format.
    * <ul>
    * <li>When <code>\r</code> (Cr) is encountered, it is replaced with <code>\r\n</code>
    * <li>When <code>\n</code> (Lf) is encountered, it is replaced with <code>\r\n</code> *only* when there isn't already a <code>\r</code> in the stream
    * </ul>
    * 
    * <p>Here is how the invalid strings are converted.
    * <ul>
    * <li><code>\n</code> (Lf) is replaced with <code>\r\n</code> <br>
    * <li><code>\r</code> (Cr) is replaced with <code>\r\n</code> <br>
    * <li><code>\n\n</code> is replaced with <code>\r\n\r\n</code> <br>
    * </ul>
    * 
    * <p>
    * This method can be used for processing a long stream in chunks, since a line may not contain all the requisite information to make the
    * determinations mentioned above.  Make a direct call to {@link #ensureLineBreak()} to flush the stream properly.
    * 
    * @see #ensureLineBreak()
    */
   @Override
   public synchronized void write(byte[] b, int off, int len) throws IOException {

      int ptr = off;   
      for (int i = off ; i < off + len ; i++) {
         switch (b[i]) {
         
            case '\r':
               writeBytes (b, ptr, i - ptr);
               out.write('\r');
               out.write('\n');
               /*
                * After an Cr is written, the stream is ready for a new line
                */
               atLineStart = true;    
               ptr = i + 1;
               state = STATE_AFTER_CR;
               break;
               
            case '\n':
               /*
                * If the last data was a \r, then do not insert a \r\n sequence. Otherwise, the sequence \r\n\n\r\n can occur (actually \r\n\r\n\n is
                * also a problem, but to a lesser degree).
                */
               do {
                 if (state == STATE_AFTER_CR) {
                  ptr = i + 1;
                  state = STATE_LINE_START;
                  break;
                 } 
                 writeBytes (b, ptr, i - ptr);
                 out.write('\r');
                 out.write('\n');
                 /*
                  * After an Lf is written, the stream is ready for a new line
                  */
                 atLineStart = true;    
                 ptr = i + 1;
                 state = STATE_LINE_START;   
               } while (false);
               break;
               
            default:
               /*
                * Continue writing out the data until the data ends or a \r or \n are found
                */
               state = STATE_DATA;   
         }
      }      
      /*
       * Dump the rest of the stream, if any, to the output stream
       */
      if (len + off > ptr) {
         writeBytes (b, ptr, len + off - ptr);
         /*
          * When data remains after the last Cr or Lf, the stream is not at a line start.
          */
         atLineStart = false;    
      }
   }
}
