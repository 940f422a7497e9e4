package com.velronia.icap;

/**
 * The error IcapConnection throws when the ICAP server answers out of protocol
 * (stood nowhere; written from IcapConnection's calls).
 */
public class SimpleIcapException extends Exception {

	public SimpleIcapException(String message) {
		super(message);
	}
}
