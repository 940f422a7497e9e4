package com.velronia.wefmanager.installer;

import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.BootLoader;

import unnamed.StringDecoder;

/**
 * ServerService helps to start and stop the Windows service 
 * 
 */
public class ServerService {
	private static ServerService instance  = null;
	private static boolean stopRequested = false;
	
	/**
	 * Called when the service is started
	 */
	public static void start(String[] args) {
		System.out.println(StringDecoder.decode(""));
		main(args);
	}

	/**
	 * Launches the BootLoader and keeps running until a stop is requested
	 */
	public static void main(String[] args) {
        BootLoader.main( args);
        System.out.println(StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
        while (! stopRequested) {
			FileUtil.sleep(20 * 1000);
			System.out.println(StringDecoder.decode(""));
		}
	}

	/**
	 * Called when the service is stopped
	 */
	public static void stop(String[] args) {
		System.out.println(StringDecoder.decode(""));
		stopRequested = true;
		System.exit(0);
	}

	private ServerService() {}

	public static ServerService getInstance() {
		if (instance == null) {
			instance = new ServerService();
		}
		return instance;
	}

}
