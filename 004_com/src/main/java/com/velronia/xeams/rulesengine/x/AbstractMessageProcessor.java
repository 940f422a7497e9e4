package com.velronia.xeams.rulesengine.x;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.contract.TransportRule;
import com.velronia.xeams.util.OutboundQueue;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Base class for rules that work on messages saved to files and route them to recipients.
 * 
 */
public abstract class AbstractMessageProcessor implements TransportRule {

	protected int priority;
	
	public AbstractMessageProcessor(int priority) {
		super();
		this.priority = priority;
	}

	/**
	 * Routes the message stored in the given file to each recipient.
	 * 
	 * @param messageFile File
	 * @param recipients List
	 */
	protected void appendAll(File messageFile, List<String> recipients) {
		MailMessage2 message = null;

		try {
			message = new MailMessage2(messageFile);
			
			for (Iterator<String> iter = recipients.iterator(); iter.hasNext();) {
				String recipientAddress = iter.next();
				routeMessage(message, recipientAddress);
			}
		} catch (IOException iox) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + messageFile + StringDecoder.decode("") + iox.getMessage());
		}
	}

	/**
	 * Handover the MailMessage object to the forwarding utility
	 * 
	 * @param message
	 * @param address
	 */
	protected void routeMessage(final MailMessage2 message, String address) {
		OutboundQueue.getInstance().routeMessage(message, address, false);
	}

	protected String readText(File destination) throws IOException {
		return TGlob.getFileContents(destination);
	}

	public void writeText(File file, String content) {
		TGlob.saveToFile(file, content);
	}

	public void writeBytes(File file, byte[] content) {
		TGlob.saveBytesToFile(file, content);
	}

	@Override
	public int getPriority() {
		return priority;
	}
}
