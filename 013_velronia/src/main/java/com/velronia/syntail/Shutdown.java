package com.velronia.syntail;

public class Shutdown implements Runnable {

	public void run() {
		// Nothing to do on shutdown
	}

}
