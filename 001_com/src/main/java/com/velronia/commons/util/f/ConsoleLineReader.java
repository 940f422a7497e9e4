package com.velronia.commons.util.f;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * Class used to read a line of text from the console while a spinner is
 * shown on the screen.
 *
 */
public class ConsoleLineReader {

	/**
	 * Read a single line from the specified stream and return it as a char[].
	 * If multiple lines are present then only the first one is returned.
	 * @param bin
	 *      The stream to read from
	 * @param msg
	 *      The message to display before starting to block for the user to enter data
	 * @return
	 *      a char[] containing the entered text, or null if nothing was entered.
	 */
	public final static char[] readLine(InputStream bin, String msg) throws IOException {
		ConsoleSpinner spinner = new ConsoleSpinner(msg);
		new Thread(spinner).start();
        
        char[] buffer = new char[128];
        char[] lineBuffer = buffer;
        
        int len = buffer.length;
        int totalRead = 0;

        int c = bin.read();
        
        rdloop:
        while(true) {
            switch (c) {
              case -1:
              case '\n':
            	  break rdloop;
              case '\r':
                    int c2 = bin.read();
                    while(true){
                    	if ((c2 == '\n') || (c2 == -1)){
                        	break rdloop;
	                    } else {
	                    	// Not a line break: push the character back and
	                    	// keep the carriage return in the line
	                        if (!(bin instanceof PushbackInputStream)) {
	                            bin = new PushbackInputStream(bin);
	                        }
	                        ((PushbackInputStream)bin).unread(c2);
	                        break;
	                    }
                    }
              default:                    
                    if (--len < 0) {
                        char[] temp = new char[totalRead + 128];
                        len = temp.length - totalRead - 1;
                        System.arraycopy(lineBuffer, 0, temp, 0, totalRead);
                        Arrays.fill(lineBuffer, ' ');
                        lineBuffer = temp;
                    }
                    lineBuffer[totalRead++] = (char)c;
            }
            c = bin.read();
        }

        spinner.stopSpinning();
        if (totalRead == 0){
            return null;
        }
        char[] line = new char[totalRead];
        System.arraycopy(lineBuffer, 0, line, 0, totalRead);
        Arrays.fill(lineBuffer, ' ');

        return line;
    }

}
