package com.velronia.smtpgateway.smtp;

import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.util.logging.LoggingFW;
/**
 * Tries to send a message immediately and queues it if that fails.
 */
final class LiveSendTask implements Runnable {

	private QueueManager queue;
	private final RawMessage message;

	LiveSendTask(QueueManager queue, RawMessage message) {
		this.queue = queue;
		this.message = message;
	}

	/**
	 * Attempt immediate transmission and fall back to the queue when that attempt fails.
	 */
	public final void run() {

		String sourceIP = message.getHeaderText();
		try {
			JavaMailWrapper.sendMessage ("", new EmailBodyBytes (message.getBytes()), false);
		} catch (Exception ex) {
			LoggingFW.log(10000, this, "Unable to send message live. Message: " + ex.getMessage() + " Will queue it.");
			message.insertHeader (sourceIP);
			queue.putMessage (message);
		}
	}
}
