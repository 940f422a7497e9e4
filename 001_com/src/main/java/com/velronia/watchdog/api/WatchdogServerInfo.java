/*
 * Holds the connection settings for one monitored server: host, protocol, path, port, two
 * timeouts, retry count, weight, priority and a label. An instance is filled either through the
 * setters after the no-argument constructor, or from one delimited text line through parseLine.
 * toFieldArray and toString2 turn the settings back into ten text values, in differing orders.
 */
package com.velronia.watchdog.api;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class WatchdogServerInfo {

	protected String host;
	protected String protocol;
	protected String label;
	protected int priority;
	protected int weight;
	protected long connectTimeout;
	protected long readTimeout;
	protected int port;
	protected int retryCount;
	protected String path;
	/**
	 * Replaces a null label in toFieldArray so the label slot is never null.
	 */
	private static final String EMPTY = "";

	public void setHost(final String host) {
		this.host = host;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setReadTimeout(final long readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getPriority() {
		return priority;
	}

	public int getWeight() {
		return weight;
	}

	public void setProtocol(final String protocol) {
		this.protocol = protocol;
	}

	public String getPath() {
		return path;
	}

	public long getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Returns ten slots, with the numbers converted to text. Host, protocol and path are copied as
	 * they are and may be null.
	 */
	public String[] toFieldArray() {

		final String[] arr = new String[10];

		arr[0] = host;
		arr[1] = protocol;
		arr[2] = path;
		arr[3] = Integer.valueOf(port).toString();
		arr[4] = FileUtil.formatLong(connectTimeout);
		arr[5] = FileUtil.formatLong(readTimeout);
		arr[6] = Integer.valueOf(retryCount).toString();
		// Index 7 holds priority and index 8 holds weight. This is the reverse of the order in
		// which parseLine reads those two tokens.
		arr[7] = Integer.valueOf(priority).toString();
		arr[8] = Integer.valueOf(weight).toString();
		arr[9] = label == null ? EMPTY : label;

		return arr;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	/**
	 * Throws InvalidInputException from parseLine for a null, empty or short line, so no partially
	 * parsed instance reaches the caller.
	 */
	public WatchdogServerInfo(final String line) throws InvalidInputException {
		parseLine(line);
	}

	public void setPath(final String path) {
		this.path = path;

	}

	public String getHost() {
		return host;

	}

	/**
	 * Leaves every field at its Java default until the setters are called.
	 */
	public WatchdogServerInfo() {
	}

	protected void parseLine(final String line) throws InvalidInputException {
		// Rejects the line before tokenizing, so the count check below never sees a null line.
		if (line == null || line.isEmpty()) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		final TokenHolder parser = new TokenHolder(line, "");
		// Nine tokens are required. An eight-token line is rejected, and the offending line is
		// added to the message.
		if (parser.getCount() < 9) {
			throw new InvalidInputException(StringDecoder.decode("") + line);
		}
		host = parser.getString(0);
		protocol = parser.getString(1);
		path = parser.getString(2);
		// Each numeric token is read with 0 as its fallback value.
		port = parser.getInt(3, 0);
		connectTimeout = parser.getLong(4, 0);
		readTimeout = parser.getLong(5, 0);
		retryCount = parser.getInt(6, 0);
		weight = parser.getInt(7, 0);
		priority = parser.getInt(8, 0);
		// A tenth token becomes the label, and any tokens after it are ignored. With exactly nine
		// tokens the label copies the protocol, so a protocol of "https" also gives the label
		// "https".
		if (parser.getCount() > 9) {
			label = parser.getString(9);
		} else {
			label = protocol;
		}
	}

	public void setConnectTimeout(final long connectTimeout) {
		this.connectTimeout = connectTimeout;

	}

	public void setWeight(final int weight) {
		this.weight = weight;
	}

	public long getReadTimeout() {
		return readTimeout;
	}

	public String getLabel() {
		return label;
	}

	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Appends the fields in the same order parseLine reads them, with a separator after each field
	 * except the last. A null field is appended as the text "null".
	 */
	public String toString2() {

		final StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(host).append("");
		strBuilder.append(protocol).append("");
		strBuilder.append(path).append("");
		strBuilder.append(port).append("");
		strBuilder.append(connectTimeout).append("");
		strBuilder.append(readTimeout).append("");
		strBuilder.append(retryCount).append("");
		strBuilder.append(weight).append("");
		strBuilder.append(priority).append("");
		strBuilder.append(label);

		return strBuilder.toString();
	}

	public void setRetryCount(final int retryCount) {
		this.retryCount = retryCount;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

}
