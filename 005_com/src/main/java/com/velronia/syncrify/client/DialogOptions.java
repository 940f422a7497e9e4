/*
 * Holds a title, message and mode as plain mutable fields, each read and written through its own
 * getter and setter.
 */
package com.velronia.syncrify.client;

public  class DialogOptions {
	String title;
	String message;
	/**
	 * Starts at 1 until setMode replaces it, and setMode accepts any int without checking it.
	 */
	int mode = 1;

	public String getMessage() {
		return message;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public int getMode() {
		return mode;
	}
}
