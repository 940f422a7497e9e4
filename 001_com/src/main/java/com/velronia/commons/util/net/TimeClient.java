package com.velronia.commons.util.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Client for the Time TCP service. <br>
 * 
 */
public final class TimeClient extends ServiceClient {
	public static final int timePort = 37;

	public static final long ntpEpochOffset = 2208988800L;

	public TimeClient() {
		setPort(timePort); // Default
	}

	public Date getDate() throws IOException {
		long ntpTimestamp = readTimestamp();
		return new Date(
				(ntpTimestamp - TimeClient.ntpEpochOffset) * 1000);
	}

	public long readTimestamp() throws IOException {
		DataInputStream dis = new DataInputStream(inputStream);
		long ntpTimestamp;
		int signedBits = dis.readInt();
		ntpTimestamp = signedBits & 0x000000000ffffffffL; // Make unsigned

		return ntpTimestamp;
	}
}
