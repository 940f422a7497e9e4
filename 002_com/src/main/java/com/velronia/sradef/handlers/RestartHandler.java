/*
 * Shows a message, then on a separate thread pauses briefly and asks the server launcher to start
 * its default setup, so the handler itself returns without waiting.
 */
package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

import com.velronia.sradef.ServerLauncher;
import com.velronia.sradef.auth.RequestHandler;

public class RestartHandler extends RequestHandler{
	@Override
	public boolean process() {
		String message = decode("");

		showMessage(decode(""), message);

		// Start the launcher in a background thread after a short delay
		Runnable delayedLauncher = new Runnable() {
			@Override
			public void run() {
				try {
					// The 500 ms pause comes before the start; an interrupt only cuts the pause
					// short, and the start still runs.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				
				ServerLauncher.getInstance().startDefault();
				try {
					Thread.sleep(50000);
				} catch (InterruptedException e) {
				}						
			}
		};
		new Thread(delayedLauncher).start();
		
		return true;
	}

}
