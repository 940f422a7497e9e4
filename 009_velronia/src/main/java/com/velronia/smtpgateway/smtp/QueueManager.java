package com.velronia.smtpgateway.smtp;

import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.UniqueIdGenerator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The outbound queue: each message is sent live first (LiveSendTask); a message that cannot be
 * sent is written as an .eml file to the queue folder, which QueueFlusher retries every minute.
 */
public final class QueueManager {

	private static QueueManager instance = null;

	/** Minutes between two attempts of one queued file; QueueFlusher reloads it from AppConfig. */
	long retryInterval = 30;

	/** Attempts after which a queued file is dropped; QueueFlusher reloads it from AppConfig. */
	long retryCount = 30;

	boolean ndrEnabled = false;

	private final File queueFolder;

	private final Map<String, QueueRetryState> states = new HashMap<>();

	private QueueManager() {
		queueFolder = new File(StaticConfig.getInstance().getDataFolder() + "OutboundMailQueue");
		if (!queueFolder.exists() && !queueFolder.mkdirs()) {
			LoggingFW.log(40000, this, "Unable to create the queue folder " + queueFolder.getAbsolutePath());
		}
		Thread flusher = new Thread(new QueueFlusher(this), "SmtpQueueFlusher");
		flusher.setDaemon(true);
		flusher.start();
	}

	public static synchronized QueueManager getInstance() {
		if (instance == null) {
			instance = new QueueManager();
		}
		return instance;
	}

	/**
	 * Addresses a copy of the message to the recipient (X-SMRecipient header) and sends it live in
	 * its own thread; a failed live send queues it.
	 */
	public void putMessage(RawMessage message, String recipient) {
		RawMessage copy = new RawMessage(message.getBytes());
		String header = JavaMailWrapper.removeSMRecipientHeader(copy.getHeaderText());
		copy.insertHeader("X-SMRecipient: " + recipient.trim() + "\r\n" + header);
		new Thread(new LiveSendTask(this, copy)).start();
	}

	/** Writes the message to the queue folder. */
	public synchronized void putMessage(RawMessage message) {
		File file = new File(queueFolder, UniqueIdGenerator.getInstance().getNextId("SmtpQueue") + ".eml");
		if (!TGlob.saveBytesToFile(file, message.getBytes())) {
			LoggingFW.log(40000, this, "Unable to write the queue file " + file.getAbsolutePath());
		}
	}

	public int getQueueSize() {
		File[] files = queueFolder.listFiles(new EmlFileFilter());
		return files == null ? 0 : files.length;
	}

	/**
	 * Tries each queued file whose last attempt is older than retryInterval minutes; a sent file
	 * and a file that failed for good or retryCount times are removed.
	 */
	synchronized void flush() {
		File[] files = queueFolder.listFiles(new EmlFileFilter());
		if (files == null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (File file : files) {
			QueueRetryState state = states.get(file.getName());
			if (state == null) {
				state = new QueueRetryState();
				states.put(file.getName(), state);
			}
			if (state.attemptCount > 0 && state.lastAttemptTime > now - retryInterval * 60 * 1000) {
				continue;
			}
			boolean remove;
			try {
				JavaMailWrapper.sendMessage("", new EmailBodyBytes(TGlob.readFileToBytes(file)), false);
				LoggingFW.log(10000, this, "Sent the queued message " + file.getName());
				remove = true;
			} catch (Exception e) {
				state.attemptCount++;
				state.lastAttemptTime = now;
				state.lastError = e.getMessage();
				boolean fatal = e instanceof JavaMailWrapperSendException
						&& ((JavaMailWrapperSendException) e).getSeverityLevel() == JavaMailWrapperSendException.SL_FATAL;
				remove = fatal || state.attemptCount >= retryCount;
				LoggingFW.log(remove ? 30000 : 10000, this, "Could not send the queued message " + file.getName()
						+ " (attempt " + state.attemptCount + "): " + e.getMessage() + (remove ? ". It is removed from the queue." : ""));
			}
			if (remove) {
				states.remove(file.getName());
				if (!file.delete()) {
					LoggingFW.log(30000, this, "Unable to delete the queue file " + file.getName());
				}
			}
		}
	}
}
