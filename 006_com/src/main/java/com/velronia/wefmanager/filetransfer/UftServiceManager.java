/*
 * Runs the UDP file transfer service through one lazily created instance: start reads the port
 * from application configuration, starts a UdpReceiver with a new UdpFileTransferHandler and then
 * installs UftFileProvider as the FileCache resolver. stop halts that receiver, and isRunning
 * reports the flag that start sets.
 */
package com.velronia.wefmanager.filetransfer;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.udpft.FileCache;
import com.velronia.udpft.UdpFileTransferHandler;
import com.velronia.udpft.UdpReceiver;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Starts and stops the UDP file transfer service.
 */
public class UftServiceManager {
	private static UftServiceManager instance = null;

	private UdpReceiver server;
	private boolean running;

	public void start() {

		UdpFileTransferHandler handler;
		int port;

		try {

			// With no configured value the port is 21000; a value of zero or below skips startup,
			// so server stays null and stop does nothing.
			if ((port = AppConfig.getInstance().getIntValue("", 21000)) > 0) {

				handler = new UdpFileTransferHandler();
				server = new UdpReceiver(port, handler);

				server.start(true);
				running = true;

				FileCache.getInstance().setResolver(new UftFileProvider());
			}
		} catch (IOException ex) {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(ex.getMessage()).toString());
			running = false;
		} catch (Throwable ex) {
			// Errors other than IOException are only logged and leave running unchanged.
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(ex.getClass().getName()).append(StringDecoder.decode("")).append(ex.getMessage()).toString());
		}
	}

	private UftServiceManager() {
	}

	public static UftServiceManager getInstance() {
		if (instance == null) {
			instance = new UftServiceManager();
		}
		return instance;
	}

	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	public boolean isRunning() {
		return running;
	}

}
