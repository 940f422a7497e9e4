package com.velronia.relay.client;

/** How the relay answered a request. */
public enum ResultStatus {
	OK, WARNING, REJECTED, ERROR
}
