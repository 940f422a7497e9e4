package com.velronia.syncrify.client;

/**
 * The server's refusal of a request, as the client shows it.
 */
public class ErrorResponse {

	/** What the server or the connection said */
	public String message;

	public ErrorResponse(String message) {
		this.message = message;
	}
}
