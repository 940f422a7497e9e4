/*
 * The package's VelroniaException type. The short constants 5001 to 5003 are codes meant to go
 * through the two-argument constructor.
 */
package com.velronia.udpft;

import com.velronia.commons.exception.VelroniaException;

public class UftException extends VelroniaException {

	public UftException(String message, int code) {
		super(message, code);
	}

	public UftException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
	public static final short NOT_AUTHORIZED = 5001;
	public static final short COMMUNICATION_ERROR = 5002;
	public static final short UDP_PACKET_FAILURE_TOO_HIGH = 5003;
}
