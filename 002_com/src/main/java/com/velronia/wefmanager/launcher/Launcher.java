/*
 * Starts the server through ServerLauncher and then keeps the main thread alive, printing a
 * message after each FileUtils.sleep(20000), until shutdown sets the stop flag and exits the JVM.
 */
package com.velronia.wefmanager.launcher;

import com.velronia.util.FileUtils;
import com.velronia.sradef.ServerLauncher;
import com.velronia.wefmanager.auth.SessionCleaner;

import unnamed.StringDecoder;

public class Launcher {

	private static boolean stopped = false;
	private static Launcher instance = null;
	
	private Launcher() {
	}

	public static void shutdown(String[] args) {
		System.out.println(StringDecoder.decode(""));
		stopped = true;
		System.exit(0);
	}

	public static Launcher getInstance() {
		if (instance == null) {
			instance = new Launcher();
		}
		return instance;
	}

	public static void main(String[] args) {
		// the cleaner takes the session events the web application's DefaultSessionListener passes on
		SessionCleaner.getInstance();
		ServerLauncher.main(args);
		System.out.println(
			      StringDecoder.decode("")
			    + System.getProperty(StringDecoder.decode(""))
		);

		// shutdown calls System.exit right after setting the flag, so the loop usually ends with
		// the JVM rather than by seeing the flag.
		while (! stopped) {
			FileUtils.sleep(20000);
			System.out.println(StringDecoder.decode(""));
		}
	}

	public static void restart(String[] args) {
		System.out.println(StringDecoder.decode(""));
		
		// Runs main again on the calling thread, so restart returns only when that new loop ends.
		main(args);
	}	
}
