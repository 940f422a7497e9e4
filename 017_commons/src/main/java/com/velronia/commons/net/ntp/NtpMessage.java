package com.velronia.commons.net.ntp;

/**
 * An NTP (RFC 2030) client request: 48 bytes, version 3, mode 3 (client), with the transmit
 * time set to the time the message was made.
 */
public class NtpMessage {
	/** Seconds from 1900-01-01 (NTP's epoch) to 1970-01-01 (Java's) */
	private static final long OFFSET_1900_TO_1970 = 2208988800L;
	private final long transmitMillis;

	public NtpMessage() {
		transmitMillis = System.currentTimeMillis();
	}

	public byte[] toByteArray() {
		byte[] b = new byte[48];
		b[0] = (byte) ((3 << 3) | 3); // LI 0, version 3, mode 3
		long seconds = transmitMillis / 1000 + OFFSET_1900_TO_1970;
		long fraction = ((transmitMillis % 1000) << 32) / 1000;
		for (int i = 0; i < 4; i++) {
			b[40 + i] = (byte) (seconds >>> (24 - 8 * i));
			b[44 + i] = (byte) (fraction >>> (24 - 8 * i));
		}
		return b;
	}

	/** @return the message's transmit time in ms since 1970 */
	public long getTimeInMilliseconds() {
		return transmitMillis;
	}
}
