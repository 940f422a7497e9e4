package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * This class allows asynchronous reading of the streams.
 * 
 */
class SessionPump implements Runnable {
	final ImapSession session;

	/**
	 * Reads the stream asynchronously and pushes to the mailclient as soon as data is available.
	 */
	@Override
	public void run() {
		session.pumpThread = Thread.currentThread();
		session.pumping = true;
		long ts = System.currentTimeMillis();
		LoggingFW.log(1000 * 10, "", StringDecoder.decode("") + session.pumpId);
		while (true) {
			if (session.pumpSource == null) {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				break;
			}
			CDBytes cd = session.pumpSource.read();
			if (cd.getLength() > 0) {
				try {
					session.sendResponse(StringDecoder.decode("") + cd.getLength() + StringDecoder.decode(""), true);
					session.sendResponse(StringDecoder.decode("") + cd.getData() + StringDecoder.decode(""), true);

					LoggingFW.log(1000 * 10, "", StringDecoder.decode("") + session.pumpId + StringDecoder.decode("") + cd.getLength());

				} catch (IOException e) {
					LoggingFW.log(1000 * 10, "", StringDecoder.decode("") + e.getMessage());
				}
			}

			// Give up after 30 minutes
			if (ts < System.currentTimeMillis() - 1000L * 30L * 60L) {
				break;
			}

			try {
				Thread.sleep(1000L * 10L);
			} catch (InterruptedException e) {
				if (session.pumping == false) {
					break;
				}
			}
		}
		LoggingFW.log(1000 * 10, "", StringDecoder.decode(""));
		return;
	}

	/**
	 * Constructs the class for the specified session
	 * 
	 * @param session
	 *            the session
	 */
	SessionPump(ImapSession session) {
		this.session = session;
	}
}
