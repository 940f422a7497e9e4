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

/**
 * This class opens a URL in the default browser. The desktop API is used
 * where it is supported; otherwise, several platform specific commands are
 * tried to open the URL in the default browser.
 * <p>
 * Here is how to use the class:
 * <pre>
 * 		BrowserOpener op = new BrowserOpener();
 * 		op.openInBrowser("http://www.yahoo.com");
 * </pre>
 *
 */
public class BrowserOpener {
	private static final String EMPTY = "";  //$NON-NLS-1$

	/**
	 * Starts the command and returns immediately.
	 *
	 * @param command executable
	 * @param args list of arguments
	 *
	 * @return <code>true</code> if the command is still running right after it was started
	 */
	private boolean runProcess(String command, List<String> args) {
		ProcessBuilder pb = new ProcessBuilder(args);
		int exitValue = -1;
		try {
			Process p = pb.start();
			exitValue = p.exitValue();
			LoggingFW.log (10000, EMPTY, StringDecoder.decode("") + exitValue); //$NON-NLS-1$
			return false;
		}
		catch(IOException e) {
			LoggingFW.log (10000, EMPTY, StringDecoder.decode("")+command + StringDecoder.decode("")+e.getClass().getName()+StringDecoder.decode("")+e.getMessage() ); //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		catch(IllegalThreadStateException itse) {
			LoggingFW.log (10000, EMPTY, StringDecoder.decode(""));  //$NON-NLS-1$
			return true;
		}
		return false;
	}

	private boolean runCommand(String command, String url) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(command);
		cmd.add(url);
		LoggingFW.log (10000, EMPTY, StringDecoder.decode("")  +command + StringDecoder.decode("")+url);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return runProcess(command, cmd);
	}

	public boolean openInBrowser(String url) {
		if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			} catch (IOException e) {
				LoggingFW.log (40000, this, StringDecoder.decode("")+e.getMessage()+ StringDecoder.decode("")+url);  //$NON-NLS-1$ //$NON-NLS-2$
			} catch (URISyntaxException e) {
				LoggingFW.log (40000, this, StringDecoder.decode("")+e.getMessage()+ StringDecoder.decode("")+url);  //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}
		else {
			LoggingFW.log (10000, EMPTY, StringDecoder.decode(""));  //$NON-NLS-1$
		}
		
		String envVar;

		if(PlatformDetector.isOsFamilyC()) {
				
			if ((envVar = System.getProperty(StringDecoder.decode("")))!=null && envVar.equals(EMPTY)) {  //$NON-NLS-1$
				LoggingFW.log (30000, this, StringDecoder.decode("")+url);  //$NON-NLS-1$
			}
			if (runCommand(StringDecoder.decode(""), url))  return true; //$NON-NLS-1$
			if (runCommand(StringDecoder.decode(""), url))  return true; //$NON-NLS-1$
			if (runCommand(StringDecoder.decode(""), url))  return true; //$NON-NLS-1$
		}
		
		if(PlatformDetector.isOsFamilyB()) {
			if (runCommand(StringDecoder.decode(""), url))  return true; //$NON-NLS-1$
		}
		
		if(PlatformDetector.isOsFamilyA()) {
			if (runCommand(StringDecoder.decode(""), url))  return true; //$NON-NLS-1$
		}
		
		LoggingFW.log (10000, EMPTY, StringDecoder.decode(""));  //$NON-NLS-1$
		return false;
	}

	/**
	 * On Windows, runs a helper executable found through an environment
	 * variable to open the given URL.
	 * 
	 * @param url URL to open in the default browser
	 * @return <code>true</code> if the helper was started and is still running
	 */
	public boolean runHelper(String url) {
		if (!PlatformDetector.isOsFamilyA()) return false;
		if (!System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ) return false;  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		try {
			String envVar = System.getenv(StringDecoder.decode("")); //$NON-NLS-1$
			
			if (envVar==null) return false;
			
			File program = new File(envVar + StringDecoder.decode(""));  //$NON-NLS-1$
			if (!program.exists()) return false;
			
			List<String> args = new ArrayList<String>();
			args.add(program.getAbsolutePath());
			args.add(StringDecoder.decode("")); //$NON-NLS-1$
			args.add(url);
			
			LoggingFW.log (10000, EMPTY, StringDecoder.decode("") + url);  //$NON-NLS-1$
			
			return runProcess(StringDecoder.decode(""), args); //$NON-NLS-1$
		}
		catch (Throwable t) {
			LoggingFW.log (20000, this, StringDecoder.decode("")+t.getMessage());  //$NON-NLS-1$
		}
		return false;
	}
}
