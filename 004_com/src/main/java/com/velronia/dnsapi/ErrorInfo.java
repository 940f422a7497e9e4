package com.velronia.dnsapi;

/** The code and message of an error a DNS provider's API reported. */
public class ErrorInfo {

	String code;
	String message;

	public String getMessage() {
		return message;
	}
}
