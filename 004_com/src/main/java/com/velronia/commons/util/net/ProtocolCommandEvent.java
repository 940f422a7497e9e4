package com.velronia.commons.util.net;

import java.util.EventObject;

public class ProtocolCommandEvent extends EventObject {

	private        boolean __isCommand;
	private        String  __message;
	private        String  __command;
	private        int     __replyCode;

	public String getMessage()
	{ return __message; }

	public String getCommand()
	{ return __command; }

	public boolean isReply()
	{ return !isCommand(); }

	public int getReplyCode()
	{ return __replyCode; }

	/**
	*  Creates a reply event.
	*
	*  @param source  The source of the event.
	*  @param replyCode  The reply code of the protocol command response.
	*  @param message  The entire protocol message received in response to a protocol command.
	*/
	public ProtocolCommandEvent(Object source, int replyCode, String message) {
		super(source);
		__replyCode  = replyCode;
		__message    = message;
		__isCommand  = false;  // Default is reply
		__command    = null;
	}

	/**
	*  Creates a command event.
	*
	*  @param source  The source of the event
	*  @param command  The protocol command string.
	*  @param message  The entire protocol message that was sent to the server as a command.
	*/
	public ProtocolCommandEvent(Object source, String command, String message) {
		super(source);
		__replyCode  = 0;   // not set for a command
		__message    = message;
		__isCommand  = true;
		__command    = command;
	}

	/**
	*  Returns true if the event is a command event.  False if it is a reply event.
	*
	*  @return true if the event is a command event.  False if it is a reply event.
	*/
	public boolean isCommand() {
		return __isCommand;
	}
}
