/*
 * Models a message with a five-byte header, optionally followed by a payload. The header holds one
 * type byte, then sequence and checksum as two bytes each through ByteCodec. headerBytes and
 * prependHeader build that header. The byte-array constructor reads the same five positions back
 * into the fields.
 */
package com.velronia.udpft;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtils;

import java.util.Arrays;

public class Packet {

	public short sequence;
	public short checksum;

	public static final byte TYPE_1 = 1; 
	public static final byte TYPE_2 = 2; 
	public static final byte TYPE_3 = 3; 
	public static final byte TYPE_4 = 4; 
	public static final byte TYPE_5A = 5; 
	public static final byte TYPE_5B = 5; 
	public static final byte TYPE_6 = 6;
	public static final byte TYPE_7 = 7; 
	public static final byte TYPE_8 = 8; 
	public static final byte TYPE_9 = 9; 
	public static final byte TYPE_10 = 10; 
	public static final byte TYPE_11 = 11; 
	public static final byte TYPE_12 = 12; 
	
	public byte type;
	public byte[] payload;
	
	public byte[] prependHeader( byte[] bytes ) {
		// The result is the five header bytes followed by the given bytes. The payload field is
		// neither read nor set here.
		return FileUtils.concatBytes(headerBytes(), bytes);
	}

	public byte[] headerBytes() {
		byte[] b5 = new byte[5];

		b5[0] = type;
		byte[] b = ByteCodec.shortToBytes( sequence );
		b5[1] = b[0]; b5[2] = b[1];
		
		b = ByteCodec.shortToBytes( checksum );
		b5[3] = b[0]; b5[4] = b[1];
		
		return b5;
	}
	public byte[] getPayload() {
		return payload;
	}

	public byte[] stripHeader( byte[] bytes ) {
		return Arrays.copyOfRange(bytes, 5, bytes.length - 1);
	}

	public Packet( byte type ) {
		this.type = type;
		sequence = 0;
		checksum = 0;
	}

	public Packet(byte type, short seq, short check ) {
		this.type = type;
		sequence = seq;
		checksum = check;
	}
	/**
	 * Input shorter than five bytes is rejected. Exactly five bytes leaves payload null, and
	 * longer input copies everything after the header, so a 12-byte packet gets a 7-byte payload.
	 */
	public Packet( byte[] bytes ) throws InvalidInputException {
		if (bytes == null || bytes.length < 5) {
			throw new InvalidInputException(unnamed.I.d(""));
		}
		type = (byte)bytes[0];
		
		sequence = ByteCodec.bytesToShort(new byte[] {bytes[1], bytes[2]});
		checksum = ByteCodec.bytesToShort(new byte[] {bytes[3], bytes[4]});
		
		if (bytes.length > 5) {
			payload = Arrays.copyOfRange(bytes, 5, bytes.length);
		}
	}
}
