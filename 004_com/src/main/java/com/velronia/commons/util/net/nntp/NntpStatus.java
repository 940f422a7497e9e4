/*
 * Holds the reply code, line count, byte count, id and message of a news item; only code in this
 * package can set the fields, while anyone can read them.
 */
package com.velronia.commons.util.net.nntp;

/**
 * Contains the status of the current news item.
 * 
 */

public final class NntpStatus {
	/**
	 * These state values are plain ints that nothing in this class ties to the code field.
	 */
	public static final int IDLE = 0;
	public static final int READY = 1;
	public static final int ACTIVE = 2;
	public static final int DONE = 3;

	private int code, lines, bytes, id;
	private String message;

	public String getMessage() {
		return message;
	}

	void setId(int id) {
		this.id = id;
	}

	void setCode(int code) {
		this.code = code;
	}

	public int getLines() {
		return lines;
	}

	void setLines(int lines) {
		this.lines = lines;
	}

	public int getBytes() {
		return bytes;
	}

	public int getCode() {
		return code;
	}

	void setBytes(int bytes) {
		this.bytes = bytes;
	}

	public int getId() {
		return id;
	}

	void setMessage(String message) {
		this.message = message;
	}
}
