/*
 * Converts between a 48-byte NTP datagram and public fields, and back. The no-argument constructor
 * builds a request that toBytes serialises, and the byte-array constructor parses the reply, whose
 * getTransmitTimeMillis gives the server time in Java epoch milliseconds. The byte array should
 * hold at least 48 bytes, because parsing reads through index 47. Timestamps are kept as doubles
 * counting seconds on the packet's scale, including the fraction.
 */
package com.velronia.util.ntp;

import unnamed.StringDecoder;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Encapsulates an NTP packet, which carries the current time from a remote
 * server.
 *
 *
 */
public class NtpPacket {

	/**
	 * Packed with version and mode into byte 0 as two, three and three bits.
	 */
	public byte leapIndicator = 0;
	public byte version = 3;
	public byte mode;
	public short stratum;
	public byte poll;
	public byte precision;
	/**
	 * Seconds as a 16.16 fixed-point value; bytes 00 01 80 00 give 1.5.
	 */
	public double rootDelay;
	public double rootDispersion;
	/**
	 * Four raw bytes whose meaning depends on stratum and version; see referenceIdToString.
	 */
	public byte[] referenceId = new byte[4];
	public double referenceTimestamp;
	public double originateTimestamp;
	public double receiveTimestamp;
	public double transmitTimestamp;

	/**
	 * Each field is read at its fixed offset, and the four 8-byte timestamps start at offsets 16,
	 * 24, 32 and 40.
	 */
	public NtpPacket(byte[] data) {
		leapIndicator = (byte) ((data[0] >> 6) & 0x3);
		version = (byte) ((data[0] >> 3) & 0x7);
		mode = (byte) (data[0] & 0x7);
		stratum = unsignedByte(data[1]);
		poll = data[2];
		precision = data[3];

		// The first byte of the root delay is signed
		rootDelay = 256.0 * data[4] + unsignedByte(data[5]) + unsignedByte(data[6]) / 256.0 + unsignedByte(data[7]) / 65536.0;
		// Unlike rootDelay, every byte here is unsigned, so 0xFF in byte 8 adds 65280 rather than
		// -256.
		rootDispersion = 256.0 * unsignedByte(data[8]) + unsignedByte(data[9]) + unsignedByte(data[10]) / 256.0 + unsignedByte(data[11]) / 65536.0;
		referenceId[0] = data[12];
		referenceId[1] = data[13];
		referenceId[2] = data[14];
		referenceId[3] = data[15];

		referenceTimestamp = readTimestamp(data, 16);
		originateTimestamp = readTimestamp(data, 24);
		receiveTimestamp = readTimestamp(data, 32);
		transmitTimestamp = readTimestamp(data, 40);
	}

	/**
	 * Builds a request: version 3 and leapIndicator 0 come from the field initialisers, and mode 3
	 * is set here. The current clock becomes the transmit time, shifted by the same offset that
	 * getTransmitTimeMillis subtracts.
	 */
	public NtpPacket() {
		mode = 3;
		transmitTimestamp = (System.currentTimeMillis() / 1000.0) + 2208988800.0;
	}

	public byte[] toBytes() {
		byte[] p = new byte[48];

		// With the defaults 0, 3 and 3 this gives 0x1B (27).
		p[0] = (byte) (leapIndicator << 6 | version << 3 | mode);
		p[1] = (byte) stratum;
		p[2] = poll;
		p[3] = precision;

		// Scales back to 16.16 fixed point, for example 1.5 becomes 98304 (0x00018000).
		int l = (int) (rootDelay * 65536.0);
		p[4] = (byte) ((l >> 24) & 0xFF);
		p[5] = (byte) ((l >> 16) & 0xFF);
		p[6] = (byte) ((l >> 8) & 0xFF);
		p[7] = (byte) (l & 0xFF);

		long ul = (long) (rootDispersion * 65536.0);
		p[8] = (byte) ((ul >> 24) & 0xFF);
		p[9] = (byte) ((ul >> 16) & 0xFF);
		p[10] = (byte) ((ul >> 8) & 0xFF);
		p[11] = (byte) (ul & 0xFF);

		p[12] = referenceId[0];
		p[13] = referenceId[1];
		p[14] = referenceId[2];
		p[15] = referenceId[3];

		writeTimestamp(p, 16, referenceTimestamp);
		writeTimestamp(p, 24, originateTimestamp);
		writeTimestamp(p, 32, receiveTimestamp);
		writeTimestamp(p, 40, transmitTimestamp);

		return p;
	}

	/**
	 * Returns epoch time or 0 if transmitTime is 0 (meaning, unknown).
	 */
	public long getTransmitTimeMillis() {
		// A transmit time of 0 is treated as unknown rather than converted.
		if (transmitTimestamp == 0) {
			return 0;
		}
		return (long) ((transmitTimestamp - 2208988800.0) * 1000);
	}

	@Override
	public String toString() {
		// Precision is a power-of-two exponent, so precision -20 prints about 9.5e-7 seconds.
		// Delay and dispersion are multiplied by 1000 to show milliseconds.
		String precisionStr = new DecimalFormat(StringDecoder.decode("")).format(Math.pow(2, precision));
		String rootDelayStr = new DecimalFormat(StringDecoder.decode("")).format(rootDelay * 1000);
		String rootDispersionStr = new DecimalFormat(StringDecoder.decode("")).format(rootDispersion * 1000);
		return new StringBuilder(StringDecoder.decode("")).append(leapIndicator).append("\n")
				.append(StringDecoder.decode("")).append(version).append("\n")
				.append(StringDecoder.decode("")).append(mode).append("\n")
				.append(StringDecoder.decode("")).append(stratum).append("\n")
				.append(StringDecoder.decode("")).append(poll).append("\n")
				.append(StringDecoder.decode("")).append(precision).append(StringDecoder.decode("")).append(precisionStr)
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(rootDelayStr)
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(rootDispersionStr)
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(NtpPacket.referenceIdToString(referenceId, stratum, version)).append("\n")
				.append(StringDecoder.decode("")).append(NtpPacket.formatTimestamp(referenceTimestamp)).append("\n")
				.append(StringDecoder.decode("")).append(NtpPacket.formatTimestamp(originateTimestamp)).append("\n")
				.append(StringDecoder.decode("")).append(NtpPacket.formatTimestamp(receiveTimestamp)).append("\n")
				.append(StringDecoder.decode("")).append(NtpPacket.formatTimestamp(transmitTimestamp)).toString();
	}

	/**
	 * Maps a signed byte to 0..255, so -1 (0xFF) gives 128 + 127 = 255.
	 */
	public static short unsignedByte(byte by) {
		if ((by & 0x80) == 0x80) {
			return (short) (128 + (by & 0x7f));
		} else {
			return (short) by;
		}
	}

	public static void writeTimestamp(byte[] p, int pos, double r) {
		for (int i = 0; i < 8; i++) {
			// Bytes 0 to 3 weigh 2^24 down to 2^0 and bytes 4 to 7 weigh 2^-8 down to 2^-32. For r
			// = 1.5, byte 3 is 1, leaving 0.5, and byte 4 is 0.5 / 2^-8 = 128.
			double base = Math.pow(2, (3 - i) * 8);
			p[pos + i] = (byte) (r / base);
			r = r - (unsignedByte(p[pos + i]) * base);
		}
		// Randomize the lowest byte of the timestamp
		p[pos + 7] = (byte) (Math.random() * 255.0);
	}

	public static double readTimestamp(byte[] buf, int pos) {
		double intpart = 0.0;

		for (int i = 0; i < 8; i++) {
			// Uses the same weights as writeTimestamp, so bytes 00 00 00 01 80 00 00 00 read back
			// as 1.5.
			intpart += unsignedByte(buf[pos + i]) * Math.pow(2, (3 - i) * 8);
		}

		return intpart;
	}

	public static String formatTimestamp(double timestamp) {

		if (timestamp == 0) {
			return "";
		}

		String format = StringDecoder.decode("");
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		format = StringDecoder.decode("");
		DecimalFormat df = new DecimalFormat(format);
		// The whole seconds are formatted as a date in milliseconds, and the fractional part is
		// formatted separately and appended.
		long epoch = (long) ((timestamp - 2208988800.0) * 1000.0);

		String textual = sdf.format(new Date(epoch));
		format = df.format(timestamp - (long) timestamp);
		return textual + format;
	}

	public static String referenceIdToString(byte[] data, short stratum, byte version) {
		// Stratum 0 or 1 carries text bytes, version 3 gives four unsigned numbers, and version 4
		// gives a fraction of the four bytes.
		if ((stratum == 0) || (stratum == 1)) {
			return new String(data);
		} else if (version == 3) {
			return unsignedByte(data[0]) + StringDecoder.decode("") + unsignedByte(data[1]) + StringDecoder.decode("") + unsignedByte(data[2]) + StringDecoder.decode("")
					+ unsignedByte(data[3]);
		} else if (version == 4) {
			return "" + ((unsignedByte(data[0]) / 256.0) + (unsignedByte(data[1]) / 65536.0) + (unsignedByte(data[2]) / 16777216.0) + (unsignedByte(data[3]) / (65536.0 * 65536.0)));
		} else {
			return "";
		}
	}
}
