/*
 * Keeps a lazily created single chain of message processors and runs each one in the order it was
 * added.
 */
package com.velronia.xeams.util;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.xeams.plugin.CustomMessageProcessor;

import java.util.ArrayList;
import java.util.List;

public class MessageProcessorChain  {
	
	private static MessageProcessorChain instance = null;
	private List<CustomMessageProcessor> processors = new ArrayList<CustomMessageProcessor>();
	
	/**
	 * Processors keep receiving the original message until one returns non-null; after that each
	 * gets the latest result and null results are ignored. For example, null, M2, null yields M2,
	 * and an empty chain yields null.
	 */
	public MailMessage2 processMessage(MailMessage2 mailMessage, String recipient) {
		MailMessage2 mm = null;
		for (CustomMessageProcessor customMessageProcessor : processors) {
			if (mm == null) {
				mm = customMessageProcessor.handleCustomProcessing(mailMessage, recipient);
			} else {
				MailMessage2 temp = customMessageProcessor.handleCustomProcessing(mm, recipient);
				if(temp!=null) { // preserve the last mailMessage
					mm = temp;
				}
			}
		}
		return mm;
	}
	
	public void addProcessor(CustomMessageProcessor customMessageProcessor) {
		processors.add(customMessageProcessor);
	}

	public static MessageProcessorChain getInstance() {
		if (instance == null) {
			instance = new MessageProcessorChain();
		}
		return instance;
	}

	private MessageProcessorChain() {
	}

}
