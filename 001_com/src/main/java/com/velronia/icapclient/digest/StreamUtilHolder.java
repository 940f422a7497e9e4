/*
 * Holds the shared StreamUtil, built when getInstance first loads this class.
 */
package com.velronia.icapclient.digest;

class StreamUtilHolder {
	
	/**
	 * Hidden constructor
	 */
	private StreamUtilHolder(){}

	final static StreamUtil INSTANCE = new StreamUtil();
}
