/*
 * Carries one protocol exchange as an event: either a sent command with its text, or a received
 * reply with its numeric code. The constructor used decides which kind it is, and isReply is
 * simply the negation of isCommand.
 */
package com.velronia.commons.util.net;

import java.util.EventObject;

/**
 * Event describing a protocol command that was sent or a reply that was received.
 */
public class ProtocolCommandEvent extends EventObject {
	private String __message;
	private int __replyCode;
	/**
	 * Only the constructors set this: true for the command constructor, false for the reply
	 * constructor.
	 */
	private boolean __isCommand;
	private String __command;

	public ProtocolCommandEvent(final Object source, final int replyCode, final String message) {
		super(source);
		__replyCode = replyCode;
		__message = message;
		__isCommand = false;
		__command = null;
	}

	public int getReplyCode() {
		return __replyCode;
	}

	public boolean isCommand() {
		return __isCommand;
	}

	public boolean isReply() {
		return !isCommand();
	}

	public String getMessage() {
		return __message;
	}

	public String getCommand() {
		return __command;
	}

	public ProtocolCommandEvent(final Object source, final String command, final String message) {
		super(source);
		// A command has no reply code, so 0 is stored; for replies getCommand returns null.
		__replyCode = 0;
		__message = message;
		__isCommand = true;
		__command = command;
	}

}
