/*
 * Models the 48-byte NTP header, converting between public fields and wire bytes. The no-argument
 * constructor prepares a client request stamped with the current time, toBytes serialises it, and
 * the byte-array constructor parses a reply back into the same fields. Timestamps are double
 * seconds since 1900 in the 32.32 fixed-point layout handled by readTimestamp and writeTimestamp,
 * and unsignedByte turns signed Java bytes into 0..255 values.
 */
package com.velronia.commons.net.ntp;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.StringDecoder;

public class NtpPacket {
	public byte       leapIndicator   = 0;
	public byte       version         = 3;
	public byte       mode            = 0;
	public short      stratum         = 0;
	public byte       poll            = 0;
	public byte       precision       = 0;
	public double     rootDelay       = 0;
	public double     rootDispersion  = 0;
	public byte []    referenceId     = new byte[4];
	public double     referenceTimestamp = 0;
	public double     originateTimestamp = 0;
	public double     receiveTimestamp   = 0;
	public double     transmitTimestamp  = 0;

	public NtpPacket() {
		// Mode 3 marks the packet as a client request.
		mode = 3;
		// Adding 2208988800 seconds shifts Unix time (counted from 1970) onto NTP's 1900 epoch, so
		// Unix 0 becomes 2208988800.0.
		transmitTimestamp = (System.currentTimeMillis()/1000.0) + 2208988800.0;
	}

	public byte [] toBytes() {

		byte [] packet = new byte[48];
		long i;

		// The first byte packs leap indicator (2 bits), version (3 bits) and mode (3 bits); the
		// defaults 0, 3 and 3 give 0x1B.
		packet[0] = (byte) (leapIndicator<<6 | version<<3 | mode);
		packet[1] = (byte) stratum;
		packet[2] = (byte) poll;
		packet[3] = (byte) precision;
		// Root delay and dispersion go out as big-endian 16.16 fixed point: 0.25 becomes 16384,
		// written as bytes 00 00 40 00.
		i = (int) (rootDelay * 65536.0);

		packet[4] = (byte) ((i >> 24) & 0xFF);
		packet[5] = (byte) ((i >> 16) & 0xFF);
		packet[6] = (byte) ((i >> 8) & 0xFF);
		packet[7] = (byte) (i & 0xFF);
		i = (long) (rootDispersion * 65536.0);
		packet[8] = (byte) ((i >> 24) & 0xFF);
		packet[9] = (byte) ((i >> 16) & 0xFF);
		packet[10] = (byte) ((i >> 8) & 0xFF);
		packet[11] = (byte) (i & 0xFF);
		packet[12] = referenceId[0];
		packet[13] = referenceId[1];
		packet[14] = referenceId[2];
		packet[15] = referenceId[3];

		writeTimestamp(packet, 16, referenceTimestamp);
		writeTimestamp(packet, 24, originateTimestamp);
		writeTimestamp(packet, 32, receiveTimestamp);
		writeTimestamp(packet, 40, transmitTimestamp);

		return packet;
	}

	public NtpPacket(byte [] packet) {
		// Parses the same bit layout that toBytes writes: a first byte of 0x1C yields leap 0,
		// version 3, mode 4.
		leapIndicator = (byte) ((packet[0] >> 6) & 0x3);
		version = (byte) ((packet[0] >> 3) & 0x7);
		mode = (byte) (packet[0] & 0x7);
		stratum = unsignedByte(packet[1]);
		poll = (byte) packet[2];
		precision = (byte) packet[3];

		// The high byte is read signed, so bytes FF 80 00 00 give -256 + 128 = -128.0; dispersion
		// below reads all four bytes unsigned, so 00 01 80 00 gives 1.5.
		rootDelay = packet[4] * 256.0 +
				unsignedByte(packet[5]) +
				unsignedByte(packet[6]) / 256.0 +
				unsignedByte(packet[7]) / 65536.0;

		rootDispersion = unsignedByte(packet[8]) * 256.0 +
				unsignedByte(packet[9]) +
				unsignedByte(packet[10]) / 256.0 +
				unsignedByte(packet[11]) / 65536.0;

		referenceId[0] = packet[12];
		referenceId[1] = packet[13];
		referenceId[2] = packet[14];
		referenceId[3] = packet[15];

		referenceTimestamp = readTimestamp(packet, 16);
		originateTimestamp = readTimestamp(packet, 24);
		receiveTimestamp = readTimestamp(packet, 32);
		transmitTimestamp = readTimestamp(packet, 40);
	}

	@Override
	public String toString() {
		String precisionStr = new DecimalFormat(StringDecoder.xorDecode("")).format(Math.pow(2, precision));
		return StringDecoder.xorDecode("") + leapIndicator + "\n" +
				StringDecoder.xorDecode("") + version + "\n" +
				StringDecoder.xorDecode("") + mode + "\n" +
				StringDecoder.xorDecode("") + stratum + "\n" +
				StringDecoder.xorDecode("") + poll + "\n" +
				StringDecoder.xorDecode("") + precision + StringDecoder.xorDecode("") + precisionStr + StringDecoder.xorDecode("") +
				StringDecoder.xorDecode("") + new DecimalFormat(StringDecoder.xorDecode("")).format(rootDelay * 1000) +
				StringDecoder.xorDecode("") + StringDecoder.xorDecode("") + new DecimalFormat(StringDecoder.xorDecode("")).format(rootDispersion * 1000) + StringDecoder.xorDecode("") +
				StringDecoder.xorDecode("") + formatReferenceId(referenceId, stratum, version) + "\n" +
				StringDecoder.xorDecode("") + formatTimestamp(referenceTimestamp) + "\n" +
				StringDecoder.xorDecode("") + formatTimestamp(originateTimestamp) + "\n" +
				StringDecoder.xorDecode("") + formatTimestamp(receiveTimestamp) + "\n" +
				StringDecoder.xorDecode("") + formatTimestamp(transmitTimestamp);
	}

	/**
	 * Returns 0 for an unset transmit timestamp; otherwise it removes the 1900-to-1970 offset and
	 * scales to milliseconds, so 2208988801.5 gives 1500.
	 */
	public long toUnixMillis() {
		if (transmitTimestamp == 0) {
			return 0;
		} else {
			return (long) ( (transmitTimestamp - 2208988800.0) * 1000);
		}
	}

	public static String formatReferenceId(byte [] referenceId, short stratum, byte version) {
		// Stratum 0 or 1 turns the four bytes into text with the platform charset.
		if (stratum == 0 || stratum == 1) {
			return new String(referenceId);
		} else {
			// Version 3 prints the four bytes as unsigned decimals joined by a fixed separator,
			// and version 4 sums them as a binary fraction, so 80 00 00 00 gives 0.5; any other
			// version falls through to an empty string.
			if (version == 3) {
				return String.valueOf(unsignedByte(referenceId[0])) + StringDecoder.xorDecode("") +
						unsignedByte(referenceId[1]) + StringDecoder.xorDecode("") +
						unsignedByte(referenceId[2]) + StringDecoder.xorDecode("") +
						unsignedByte(referenceId[3]);
			} else if (version == 4) {
				return String.valueOf( (unsignedByte(referenceId[0]) / 256.0) +
						(unsignedByte(referenceId[1]) / 65536.0) +
						(unsignedByte(referenceId[2]) / 16777216.0) +
						(unsignedByte(referenceId[3]) / 4294967296.0));
			}
		}
		return "";
	}

	/**
	 * Reads 8 big-endian bytes as 32.32 fixed point, with weights running from 2^24 down to 2^-32,
	 * so 00 00 00 01 80 00 00 00 gives 1.5.
	 */
	public static double readTimestamp(byte [] buffer, int pointer) {
		double seconds = 0;
		double val = 0;
		for (int i = 0; i < 8; i++) {
			val = unsignedByte(buffer[pointer + i]);
			seconds += val * Math.pow(2, (3 - i) * 8);
		}
		return seconds;
	}

	public static void writeTimestamp(byte [] buffer, int pointer, double timestamp) {
		double tempTimestamp = timestamp;
		for (int i = 0; i < 8; i++) {
			// Peels off one byte per weight, largest first, and subtracts what was written so the
			// remainder feeds the next byte; the byte cast goes through int, so 232 is stored as
			// -24 and unsignedByte restores 232.
			double base = Math.pow(2, (3 - i) * 8);
			buffer[pointer + i] = (byte) (tempTimestamp / base);
			tempTimestamp -= unsignedByte(buffer[pointer + i]) * base;
		}
		// After the loop, the lowest fraction byte (worth under 2^-24 s) is replaced by a random
		// value.
		buffer[pointer + 7] = (byte) (Math.random() * 255.0);
	}

	public static String formatTimestamp(double timestamp) {
		if (timestamp == 0) {
			return "";
		}
		// Seconds are shifted to Unix milliseconds for the date text, then the fractional part is
		// appended with its own format.
		return new SimpleDateFormat(StringDecoder.xorDecode("")).format(new Date((long) ( (timestamp - 2208988800.0) * 1000))) +
				new DecimalFormat(StringDecoder.xorDecode("")).format(timestamp - (long) timestamp);
	}

	public static short unsignedByte(byte b) {
		// Maps negative bytes onto 128..255, so 0xE8 (-24) becomes 128 + 0x68 = 232; non-negative
		// bytes pass through unchanged.
		if ((b & 0x80) == 0x80) {
			return (short) (128 + (b & 0x7f));
		} else {
			return (short) b;
		}
	}
}
