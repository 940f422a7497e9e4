/*
 * Carries sent, total and received byte counts as public fields, renders them in megabytes, and
 * logs the text on every toString call.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * Holds three byte counts and formats them in megabytes.
 */
public class NetworkUsage {

	public long receivedBytes;

	public long sentBytes;

	public long totalBytes;

	private static final String LOG_TAG = "NetworkVsLocalHolder";
	/**
	 * A double, so the division keeps fractions. Example: 1,572,864 bytes gives 1.5 before
	 * formatDecimal.
	 */
	private static final double BYTES_PER_MB = 1024 * 1024;

	// ---------------------------------------------------------
	// toString
	// ---------------------------------------------------------
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(FileUtil.formatDecimal(this.sentBytes / BYTES_PER_MB)).append(StringDecoder.decode(""));
		sb.append(FileUtil.formatDecimal(this.totalBytes / BYTES_PER_MB)).append(StringDecoder.decode(""));
		sb.append(FileUtil.formatDecimal(this.receivedBytes / BYTES_PER_MB));
		final String message = sb.toString();
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + message);
		return message;
	}
}
