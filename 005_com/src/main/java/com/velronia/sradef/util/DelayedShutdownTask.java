package com.velronia.sradef.util;

import com.velronia.sradef.BootLoader;

import unnamed.StringDecoder;

class DelayedShutdownTask implements Runnable {
	
	final ShutdownManager owner;
	private final int delay;

	DelayedShutdownTask(ShutdownManager owner, int delay){
		this.owner = owner;
		this.delay = delay;
	}
	
	@Override
	public void run() {
		try {
			// Give the previous call to scheduleRestart() a chance to send response back to client.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		System.out.println(StringDecoder.xorDecode(""));
		BootLoader.getInstance().stopTomcat();
		try {
			Thread.sleep(5000);														// Give it a few seconds to stop
		} catch (InterruptedException e) {
		}

		// Now if delay is non-zero, sleep for the given number of milliseconds
		if (delay > 0){
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
		}
		System.exit(0);
	}
	
}
