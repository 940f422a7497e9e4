/*
 * Opens URLs and starts helper programs as separate operating-system processes, gated by
 * PlatformDetector checks. openUrl tries java.awt.Desktop browsing first and, when that is
 * unsupported, tries a sequence of platform commands until one launches. runLocalHelper builds a
 * file path from an environment variable and starts that file with the given parameter. Every
 * launch goes through runProcess, which reports success only when the child is still running right
 * after start.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/*
 * DesktopLauncher opens URLs in a browser and starts local helper processes
 */
public class DesktopLauncher {
   
	private static final String EMPTY = "";
	
	/**
	 * Returns false unless the platform check passes, a system property equals the expected value,
	 * the environment variable is set and the built file exists. The parameter is its own list
	 * element, so no shell splits or interprets it. Any Throwable becomes false.
	 */
	public boolean runLocalHelper(String param) {
		if (!PlatformDetector.isOsFamilyA()) {
			return false;
		}
		
		// The second getProperty argument is the default used when the property is unset.
		if (!System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""))) {
			return false;
		}
		
		try {
			String pf = System.getenv(StringDecoder.xorDecode(""));
			if (pf == null) {
				return false;
			}
			File f = new File(pf + StringDecoder.xorDecode(""));
			if (!f.exists()) {
				return false;
			}
			
			List<String> l = new ArrayList<String>();
			l.add(f.getAbsolutePath());
			l.add(StringDecoder.xorDecode(""));
			l.add(param);
			
			LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + param);
			return runProcess(StringDecoder.xorDecode(""), l);
		} catch (Throwable e) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + e.getMessage());
			return false;
		}
	}
	
	/**
	 * A child that has already exited, even with status 0, gives false, as does an IOException
	 * from start. command only feeds the log text.
	 */
	private boolean runProcess(String command, List<String> lst) {
        ProcessBuilder b = new ProcessBuilder(lst);
        try {
            Process pr = b.start();
            // A process that is still running here counts as a successful launch
            int retval = pr.exitValue();
            LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + retval);
        } catch (IOException e) {
            LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + command + StringDecoder.xorDecode("") + e.getClass().getName() + StringDecoder.xorDecode("") + e.getMessage());
    		return false;
        } catch (IllegalThreadStateException e) {
            LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode(""));
            return true;
        }
        return false;
	}
	
	/**
	 * Starts command with cmdArg as a single process argument, without a shell.
	 */
	private boolean runCommand(String command, String cmdArg) {
		List<String> l = new ArrayList<String>();
		l.add(command);
		l.add(cmdArg);
		LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + command + " " + cmdArg);
		return runProcess(command, l);
	}
	
	/*
	 * Open the URL in the system's default browser
	 */
	public boolean openUrl(String url) {

		// When both checks pass, a browse failure returns false without trying the command
		// fallbacks.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage() + StringDecoder.xorDecode("") + url);
			} catch (URISyntaxException e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage() + StringDecoder.xorDecode("") + url);
			}
			return false;
		}

		LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode(""));
		
		// Desktop browsing is unavailable, so fall back to launching platform commands
		if (PlatformDetector.isOsFamilyC()) {
			String s = System.getProperty(StringDecoder.xorDecode(""));
			if (s != null && s.equals("")) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + url);
			}

			// Candidates run in order and the first still running just after start wins; one that
			// exits at once counts as failed and the next is tried.
			if (runCommand(StringDecoder.xorDecode(""), url)) {
				return true;
			}
			if (runCommand(StringDecoder.xorDecode(""), url)) {
				return true;
			}
			if (runCommand(StringDecoder.xorDecode(""), url)) {
				return true;
			}
		} 

		// The platform checks are independent, so if several match, each matching family's
		// commands are tried after earlier ones fail.
		if (PlatformDetector.isOsFamilyB()) {
			if (runCommand(StringDecoder.xorDecode(""), url)) {
				return true;
			}
		}

		if (PlatformDetector.isOsFamilyA()) {
			if (runCommand(StringDecoder.xorDecode(""), url)) {
				return true;
			}
		}

		// Reached only when every candidate command failed or no platform check matched.
		LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode(""));
		return false;
	}
}
