/*
 * Bridges a Telnet session to a fixed host with the console. A background thread copies each byte
 * read from the session to standard output as a character. Meanwhile the constructor loops
 * forever, sending each prompted line to the session. Neither loop ends on its own, and a
 * connection or write failure in the constructor is logged and returns.
 */
package com.velronia.sljunction.test;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.commons.net.telnet.TelnetClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public class TelnetTest {

    public TelnetTest() {
        TelnetClient tc = new TelnetClient();
        try {
            tc.connect("192.168.1.23");
            final InputStream is = tc.getInputStream();
            
            OutputStream out = tc.getOutputStream();
            
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            System.out.print( (char) is.read());	
                        }
                        catch (IOException ex) {
                            // A read error is printed and the loop carries on reading.
                            System.out.println("Error: " + ex.getMessage());
                        }
                    } 
                }
            };
            
            new Thread(task).start();
            
            
            while (true) {
            	String output = TGlob.prompt(">", "");
            	// The separator is appended so the remote side receives a complete line for each
            	// prompt.
            	output += TGlob.LINE_SEP;
            	// getBytes() encodes with the platform's default charset.
            	out.write(output.getBytes());
            	out.flush();
            }
            
        }
        catch (SocketException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
        }
        catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
        }
    }
    
    public static void main(String[] args) {
        new TelnetTest();
    }
}
