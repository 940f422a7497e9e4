package com.velronia.mailjunction.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process stream line by line and echoes each line, with its prefix, to stdout.
 */
class StreamGobbler extends Thread {
  private final InputStream input;
  private final String prefix;

  StreamGobbler( InputStream input, String prefix ) {
    this.input = input;
    this.prefix = prefix;
  }

  public void run() {
    try {
      BufferedReader br = new BufferedReader( new InputStreamReader( input ) );
      String line;
      while ( ( line = br.readLine() ) != null )
        System.out.println( prefix + line );
    }
    catch ( IOException ioe ) {
      ioe.printStackTrace();
    }
  }
}
