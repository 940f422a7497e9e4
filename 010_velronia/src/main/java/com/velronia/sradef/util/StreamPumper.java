/*
 * Runs on its own thread once start() is called, reading the input until readLine returns null at
 * end of stream. An IOException ends the loop and is printed to standard error rather than passed
 * to the caller.
 */
package com.velronia.sradef.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

// Copies each line of the input stream to standard output (with a prefix) and to an optional output stream
class StreamPumper extends Thread {
    InputStream is;
    String outputPrefix;
    OutputStream os;

    StreamPumper(InputStream is, String outputPrefix) {
        this(is, outputPrefix, null);
    }

    StreamPumper(InputStream is, String outputPrefix, OutputStream os) {
        this.is = is;
        this.outputPrefix = outputPrefix;
        this.os = os;
    }

    @Override
    public void run() {
        try {
            PrintWriter pw = null;
            if (os != null) {
                // The writer wraps the caller's stream and is flushed only after end of input, so
                // copied lines can stay buffered until then. Neither stream is closed here.
                pw = new PrintWriter(os);
            }

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                if (pw != null) {
                    pw.println(line);
                }
                System.out.println(outputPrefix + line);
            }
            if (pw != null) {
                pw.flush();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
