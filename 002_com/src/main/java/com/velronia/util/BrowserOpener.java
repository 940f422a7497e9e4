package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * The Class BrowserOpener opens a URL in a browser. The Desktop API is not
 * supported on all platforms, so a system command is run in such situation.
 */
public class BrowserOpener {

	/** The Constant LOG_TAG. */
	private final static String LOG_TAG = "DesktopApi";
	
	/**
	 * Creates a new instance of this class
	 */
	public BrowserOpener() {
	}
	
	
	/**
	 * Open the specified URL in a Web browser.
	 * 
	 * @param thePath The web page location
	 */
	public boolean openInBrowser(String thePath) {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(thePath));
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + thePath);
				return false;
			} catch (URISyntaxException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + thePath);
				return false;
			}
			return true;
		} else {
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
		}
		
		if (Platform.isLinux()) {
			String ss;
			if ((ss = System.getProperty(StringDecoder.decode(""))) != null && ss.equals("root")) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + thePath);
			}

			
			if ( runCommand(StringDecoder.decode(""), thePath) ) {
				return true;
			}
			if ( runCommand(StringDecoder.decode(""), thePath) ) {
				return true;
			}
			if ( runCommand(StringDecoder.decode(""), thePath) ) {
				return true;
			}

		}

		if (Platform.isMacOs() && runCommand(StringDecoder.decode(""), thePath)) {
			return true;
		}

		if (Platform.isWindows() && runCommand(StringDecoder.decode(""), thePath)) {
			return true;
		}
		
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
		return false;
	}



	/*
	 * Starts the command without waiting for it. If the process is still running,
	 * exitValue() throws IllegalThreadStateException, which counts as success.
	 * If the process has already ended, the command is deemed failed.
	 */
	private boolean runCommand(String command, String thePath) {
		List<String> commands = new ArrayList<String>();
		commands.add(command);
		commands.add(thePath);

		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + command + StringDecoder.decode("") + thePath);
		ProcessBuilder pb = new ProcessBuilder(commands);
		try {
			Process process = pb.start();
			int ret = process.exitValue();
			
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + ret);
			return false;
		} catch (IOException e) {
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + command + StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
			return false;
		} catch (IllegalThreadStateException e) {
			// This indicates the process is still running
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
			return true;
		}
	}
}
