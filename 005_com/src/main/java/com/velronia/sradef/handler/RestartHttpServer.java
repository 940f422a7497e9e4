package com.velronia.sradef.handler;

import com.velronia.sradef.BootLoader;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

/**
 * This class catches the Restart Http Server commands and initiates it after issuing initial warning.
 *
 */

public class RestartHttpServer extends BaseRequestHandler {

	@Override
	public boolean handle() {
		String s = StringDecoder.xorDecode("");
		displayError(StringDecoder.xorDecode(""), s);
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				}catch (InterruptedException ie) {};
				BootLoader.getInstance().restartTomcat();
				try {
					Thread.sleep(50000);
				}catch (InterruptedException ie) {};
			}
		};

		(new Thread(run)).start();

		return true;
	}


}
