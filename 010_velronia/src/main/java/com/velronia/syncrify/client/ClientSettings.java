/*
 * Holds a client's address, label and mode with plain accessors; mode starts at 1, and address and
 * label start as null.
 */
package com.velronia.syncrify.client;

public class ClientSettings {
	int mode = 1;
	String address, label;
	
	public String getAddress() {
		return address;
	}

	public int getMode() {
		return mode;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setAddress(String addr) {
		this.address = addr;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
