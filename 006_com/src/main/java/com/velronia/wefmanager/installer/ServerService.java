/*
 * Keeps a service process alive around BootLoader: main boots the application, then loops,
 * sleeping 20 seconds and printing a line each pass until stopRequested is set. stop sets that
 * flag and then ends the JVM with status 0, while start prints a line and runs main on the calling
 * thread.
 */
package com.velronia.wefmanager.installer;

import com.velronia.commons.util.IoUtil;
import com.velronia.sradef.BootLoader;

import unnamed.StringDecoder;

public class ServerService {

	private static ServerService instance = null;

	private static boolean stopRequested = false;

	public static ServerService getInstance() {
		if (instance == null) {
			instance = new ServerService();
		}
		return instance;
	}

	private ServerService() {
	}

	public static void start(String args[]) {
		System.out.println(StringDecoder.decode(""));
		main(args);
	}

	public static void stop(String args[]) {
		System.out.println(StringDecoder.decode(""));
		stopRequested = true;
		System.exit(0);
	}

	public static void main(String args[]) {

		BootLoader.main(args);
		
		System.out.println(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));

		while (!stopRequested) {
			IoUtil.sleep(20000);
			System.out.println(StringDecoder.decode(""));
		}

	}
}
