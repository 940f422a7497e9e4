/*
 * Sends a byte message to loopback port 31000 through the byte-array variant and prints the reply
 * length and the reply read as a long.
 */
package com.velronia.commons.util;

import java.io.IOException;
import java.net.InetAddress;

import junit.framework.TestCase;

public class SimpleTcpClientTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testSendMessageAndGetResultInetAddressIntByteArrayByteArray() {
		SimpleTcpClient stc = new SimpleTcpClient();

		// The request is the ByteMath.toByta results for 1 and 50000, joined end to end.
		byte[] message = TGlob.addByteArray(ByteMath.toByta(1), ByteMath.toByta(50000));
		byte[] output = new byte[8];

		try {
			int actualLength = stc.sendMessageAndGetResult(InetAddress.getLoopbackAddress(), 31000, message, output);

			System.out.println("Length: " + actualLength + " - " + ByteMath.toLong(output));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
