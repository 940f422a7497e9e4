/*
 * IOException subtype whose two constructors pass straight through to IOException.
 */
package com.velronia.commons.util.net;

import java.io.IOException;

public class MalformedServerReplyException extends IOException {

	public MalformedServerReplyException() {
		super();
	}

	public MalformedServerReplyException(String message) {
		super(message);
	}
}
