package com.velronia.dns;

import java.util.EventObject;

/**
 * ClientEvent describes an event during a session. A success event holds
 * data and a message; a failure event holds a code and a message.
 * <br>During a failure, isFailure() will return true.
 * <br>During a success notification, isSuccess() will be true.
 * 
 *
 */
public class ClientEvent extends EventObject {
	private String data;
	private boolean success;
	private String message;
	private int code = 0;

	/**
	 * Creates a new failure instance of ClientEvent.
	 * 
	 * @param source Source of the event
	 * @param code Status code
	 * @param message Message describing the failure
	 */
	public ClientEvent(Object source, int code, String message) {
		super(source);

		this.code = code; // Store the code
		this.message = message; // Store the message
		success = false;  // Not a success event
		data = null;	  // No data
	}

	/**
	 * Creates a new instance of ClientEvent.
	 * 
	 * @param source The source of the event.
	 * @param data Data describing the event.
	 * @param message Message describing the event.
	 */
	public ClientEvent(Object source, String data, String message) {
		super(source);

		this.data = data;
		success = true;
		this.message = message;
	}

	/**
	 * Returns whether this event is a failure event.
	 * 
	 * @return true if it is a failure event; false otherwise
	 */
	public boolean isFailure() {
		if (isSuccess()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns whether this event is a success event.
	 * 
	 * @return true if it is a success event; false otherwise
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * Retrieve the data associated with this event.
	 * 
	 * @return Data of this event. Returns <CODE>null</CODE> if it no data.
	 */
	public String getData() {
		return data;
	}

	/**
	 * Retrieve the message associated with this event.
	 *
	 * @return message of this event
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the code of this event.
	 * 
	 * @return code of this event
	 */
	public int getCode() {
		return code;
	}
}
