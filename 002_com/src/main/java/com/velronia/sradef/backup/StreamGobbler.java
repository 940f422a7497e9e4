/*
 * Drains an input stream on its own thread, echoing each line to stdout behind the prefix and
 * copying it to the optional output stream.
 */
package com.velronia.sradef.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Reads a stream line by line, echoing each line to stdout and optionally
 * copying it to an output stream.
 */

public class StreamGobbler extends Thread {
 InputStream input;
 OutputStream output;
 String prefix;

 public StreamGobbler(InputStream input, String prefix) {
   this(input, prefix, null);
 }

 StreamGobbler(InputStream input, String prefix, OutputStream output) {
   this.input = input;
   this.prefix = prefix;
   this.output = output;
 }

 /**
  * The readers use the platform default charset. The writer is flushed only once input ends and is
  * not closed, so the output stream stays open. A read failure prints a stack trace and ends the
  * thread.
  */
 public void run() {
   try {
     PrintWriter pw = null;
     if (output != null)
       pw = new PrintWriter(output);

     InputStreamReader isr = new InputStreamReader(input);
     BufferedReader br = new BufferedReader(isr);
     String line = null;
     while ((line = br.readLine()) != null) {
       if (pw != null)
         pw.println(line);
       System.out.println(prefix + line);
     }
     if (pw != null)
       pw.flush();
   } catch (IOException ioe) {
     ioe.printStackTrace();
   }
 }
}
