/*
 * Carries the outcome of one relay exchange: a status, the minimum email size, which RelayClient
 * sets to -1 when the reply's value does not parse, the returned email file when there is one, and
 * an error message.
 */
package com.velronia.relay.client;

import java.io.File;

public class RelayResult {

	private ResultStatus status;
	private long minEmailSize;
	private File file;
	private String message;

	public File getFile() {
		return file;
	}

	public void setMinEmailSize(long l) {
		this.minEmailSize = l;
	}

	public void setFile(File file2) {
		this.file = file2;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(ResultStatus error) {
		this.status = error;
	}

	public ResultStatus getStatus() {
		return status;
	}

	public long getMinEmailSize() {
		return minEmailSize;
	}

}
