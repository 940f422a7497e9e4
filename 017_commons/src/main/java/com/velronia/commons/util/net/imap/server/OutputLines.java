package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class holds the lines to be written. The line has to be added to this class
 * via {@link #addText(String)} and when it all has to be reset use
 * {@link #clearAllLines()}.
 * 
 * 
 */
public class OutputLines {

  /**
   * IMAP lines end in CRLF whatever the local line separator is.
   */
  private static final String CRLF = "\r\n";
  private ByteArrayOutputStream memBuffer = new ByteArrayOutputStream();

  public OutputLines() {
    super();
  }   

  /**
   * Writes a special CRLF to the in memory buffer. Also known as the newline
   * 
   */
  public void addNewLine() {
    try {
      // ByteArrayOutputStream does not fail on write; the catch is there only because
      // OutputStream.write declares IOException.
      memBuffer.write(CRLF.getBytes());
    } catch (IOException e) {
      LoggingFW.log(40000, this,
          "Unable to write CRLF in OutputLines. " + e.getMessage());
    }
  }

  /**
   * Adds the incoming text to this buffer. The caller has to ensure that if
   * line ending characters are needed, they should be added. For example, if
   * incoming text is &quot;TOM RIDDLE&quot; then for each line you may or may
   * not want to add the CRLF character.
   * 
   * @param text
   */
  public void addText(String text) {

    // Null text is ignored silently; nothing is written.
    if (text == null) {
      return;
    }

    try {
      // Encoded with the platform default charset.
      memBuffer.write(text.getBytes());
    } catch (IOException e) {
      LoggingFW.log(40000, this, "Unable to write [" + text
          + "] in OutputLines. " + e.getMessage());
    }

  }

  public void addBytes(byte[] bytes) {

    // Null bytes are ignored silently.
    if (bytes == null) {
      return;
    } 
    
    try {
      memBuffer.write(bytes);
    } catch (IOException e) {
      LoggingFW.log(40000, this, "Unable to write incoming bytes to OutputLines. " + e.getMessage());
    }

  }

  /**
   * Retrieves the <b>complete</b> buffered content as a byte array and
   * returns that.
   * 
   * @return The buffered bytes
   */
  public byte[] getMemBuffer() {
    // toByteArray returns a copy, so later additions do not change the array returned here.
    byte[] answer = this.memBuffer.toByteArray();
    return answer;
  }

  /**
   * Removes all the previously buffered lines. Resets it entire contents.
   * 
   */
  public void clearAllLines() {    
    // Replaces the buffer with a fresh one, so the old capacity is released along with the old
    // content.
    this.memBuffer = new ByteArrayOutputStream();
  }

}
