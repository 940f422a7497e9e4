/*
 * IOException subtype adding only message and no-message constructors.
 */
package com.velronia.dns;

import java.io.IOException;

public class TransferException extends IOException {
	
	public TransferException(String s) {
		super(s);
	}
	public TransferException() {
		super();
	}

}
