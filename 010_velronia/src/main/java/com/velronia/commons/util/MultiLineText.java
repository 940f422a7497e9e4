/*
 * Splits a string into lines once, at construction, and serves them by index and count.
 */
package com.velronia.commons.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

public class MultiLineText {

  ArrayList<String> lines = new ArrayList<String>();

  public String getLine(int index) {
    return lines.get(index);
  }

  private void splitIntoLines(String input) {
    LineNumberReader lnr = new LineNumberReader(new StringReader(input));
    String line = null;
    try {
      // readLine breaks at \n, \r or \r\n, and a trailing line terminator does not add an empty
      // last line.
      while ((line = lnr.readLine()) != null) {
        lines.add(line);
      }
    } catch (IOException e) {
      return;
    }
  }

  /**
   * Returns the number of individual lines in the input message.
   */
  public int getLineCount() {
    return lines.size();
  }

  public MultiLineText(String input) {
    splitIntoLines(input);
  }

  
}
