/*
 * Thread that reads a text stream line by line until end of stream. Each line is printed to
 * standard output after a prefix and, when an output stream is given, is also written there
 * without the prefix.
 */
package com.velronia.xeams.controlpanel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

class StreamPumper extends Thread {
  OutputStream output;
  InputStream input;
  String prefix;

  /**
   * With no mirror stream, lines go only to standard output.
   */
  StreamPumper(InputStream stream, String pref) { this( stream, pref, null); }
  StreamPumper(InputStream stream, String pref, OutputStream out) {
	  super();
	  this.input=stream;
	  this.prefix=pref;
	  this.output=out;
  } // end of StreamPumper

  public void run() {
	  try { 
		  String line = null;
		  PrintWriter writer = null;
		  // This PrintWriter has no auto-flush, so mirrored lines may stay buffered until the
		  // flush after the loop.
		  if ( output!=null ) writer = new PrintWriter(output);
		  // Bytes are decoded with the platform default charset.
		  InputStreamReader reader = new InputStreamReader(input);
		  BufferedReader br = new BufferedReader(reader);
		  
		  // readLine strips line terminators and println adds the platform one, so "a\r\nb"
		  // arrives as "a" and "b".
		  while ((line = br.readLine()) != null ) {
			  if ( writer!=null ) writer.println(line);
			  System.out.println(prefix + line);
		  } // end of while
		  
		  if ( writer!=null ) writer.flush();
		  
	  } catch (IOException ioe) { 
		  // An IOException ends the pump before the final flush, after its stack trace is printed.
		  ioe.printStackTrace(); 
	  } // end of try-catch
  } // end of run

} // end of class StreamPumper
