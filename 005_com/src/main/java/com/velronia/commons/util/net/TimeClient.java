package com.velronia.commons.util.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Time protocol client. The server sends the time as the number of seconds since midnight January 1, 1900, as a 32 bit unsigned
 * integer. The value can be read raw or as a <code> java.util.Date </code>.
 */
public final class TimeClient extends SocketClient {

	/**
	 * The default time port.
	 */
	public static final int TIME_PORT = 37;

	/**
	 * Difference in seconds between January 1, 1900 and the Java epoch.
	 */
	public static final long EPOCH_OFFSET_SECONDS = 2208988800L;

	/**
	 * Retrieves the time value from the time server
	 * 
	 * @return The time value retrieved from the server.
	 * @exception IOException
	 *                If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public long readTimeSeconds() throws IOException {
		return new DataInputStream(input).readInt() & 0xffffffffL;
	}

	/**
	 * Retrieves the time value from the time server.
	 * 
	 * @return The time value retrieved from the server.
	 * @exception IOException
	 *                If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public Date readDate() throws IOException {
		return new Date((readTimeSeconds() - EPOCH_OFFSET_SECONDS) * 1000L);
	}

	/**
	 * Default constructor for TimeClient. Sets the default port to <code>TIME_PORT</code>.
	 */
	public TimeClient() {
		super();
		setDefaultPort(TIME_PORT);
	}

}
