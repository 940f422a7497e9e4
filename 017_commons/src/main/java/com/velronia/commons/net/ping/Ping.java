package com.velronia.commons.net.ping;

import com.velronia.commons.util.TGlob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the operating system's ping command and returns its text output. It never throws for I/O
 * problems.
 */
public class Ping {

	/**
	 * Runs the system ping utility against the specified host and collects its output.
	 * @param hostName host name or IP address to ping
	 * @param maxLines number of non-empty output lines after which reading stops
	 * @return the collected output of the ping utility, or an error message
	 */
	public static String ping (String hostName, int maxLines) {
		BufferedReader in = null;
        StringBuffer result = new StringBuffer (1024);
        
		try {
            Runtime r = Runtime.getRuntime();
            String host = hostName == null ? "" : hostName.trim ();
            // ping would read a leading dash as an option rather than a host, so such names are
            // refused.
            if (host.startsWith ("-")) {
            	result.append ("Invalid host name: ").append (host);
            	return result.toString();
            }
            // The array form passes the host as one argument, with no shell parsing.
            Process p = r.exec (new String [] {"ping", host});
            if (p == null) {
            	result.append ("Unable to ping the server. Perhaps ping utility is not on your system PATH");
            	return result.toString();
            }
            
            in =  new BufferedReader (new InputStreamReader (p.getInputStream()));
            String line;
            int lineCount = 0;
            
            // Blank lines are skipped and not counted. Reading stops once the count exceeds
            // maxLines, so maxLines 10 keeps up to 11 lines.
            while ((line = in.readLine ()) != null) {
            	if (line.length () == 0) continue;
            	result.append (line).append (TGlob.LINE_SEP);
            	lineCount++;
            	if (lineCount > maxLines) {
            		break;
            	}
            }
            
            in.close ();
		} catch (IOException io) {
			// A failed exec or read ends up here, and its message becomes the result.
			result.append (io.getMessage ());
		}
        return result.toString ();
	}

	public static void main(String [] arg) {
		String hostName = TGlob.prompt ("Host Name:", "192.168.1.173");		
		System.out.println (ping (hostName, 10));
	}
}
