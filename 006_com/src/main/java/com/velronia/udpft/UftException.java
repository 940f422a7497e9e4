package com.velronia.udpft;

import com.velronia.commons.exception.VelroniaException;

/**
 * This class reports a communication related exception during a UDP FT
 * session.
 */
public class UftException extends VelroniaException {
	public static final short COMMUNICATION_ERROR = 5002;
	public static final short NOT_AUTHORIZED = 5001;
	public static final short UDP_PACKET_FAILURE_TOO_HIGH = 5003;

	public UftException(String message) {
		super(message);
	}

	public UftException(String message, int errorCode) {
		super(message, errorCode);
	}

	private static final long serialVersionUID = 1L;

}
