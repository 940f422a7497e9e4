package com.velronia.udpft;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * TestDataGenerator generates a test data file made of packets filled with the
 * packet number. This is a utility class to aid in testing.
 *
 */
public class TestDataGenerator {
	
	/**
	 * Creates a data file of the specified size. 
	 * 
	 * @param file   The file to create.
	 * @param packetSize    The packet size in bytes.
	 * @param size   The desired file size in bytes.
	 */
	public void writeFile (File file, short packetSize, int size) {
		try {
			final OutputStream bos = new BufferedOutputStream (new FileOutputStream (file));
			final byte[] data = generate (packetSize, size);
			bos.write(data);
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a number of packets of a specific length and incremental line number, which is 
	 * the packet number counter. Each packet is edited to end with a '_' character.
	 * 
	 * @param packetSize  The length of each packet.
	 * @param size   The desired file size.
	 * @return   The message containing the packet information.
	 */
	public byte[] generate (short packetSize, int size) {
		final int packets = countPackets(packetSize, size);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i=1; i<=packets; i++) {
			final StringBuffer line = new StringBuffer();
			do {
				line.append(i).append(StringDecoder.decode(""));
			} while (line.length() <= packetSize);
			
			// What is the length of the line -- either the packet size or if this is the last
			// packet, the remaining of the file size.
			final int n = i==packets && (size%packetSize) > 0 ? size % packetSize : packetSize;
			final byte [] bb = line.toString().getBytes();
			final byte [] buf = Arrays.copyOf (bb, n);
			try {
				buf [buf.length-1] = '_';
				bos.write(buf);
			} catch (IOException e) {
				System.out.println (StringDecoder.decode("")+e.getMessage());
			}
		}
		
		return bos.toByteArray();
	}
	
	private int countPackets (short packetSize, int fileSize) {
		int n = fileSize / packetSize;
		n += fileSize % packetSize == 0 ? 0 : 1;
		return n;
	}


}
