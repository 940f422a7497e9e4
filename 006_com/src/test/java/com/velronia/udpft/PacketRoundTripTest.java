/*
 * Checks that Packet survives conversion to bytes and back. A header built from type, sequence and
 * checksum is serialized and reparsed, then a string payload is prefixed with that header and
 * reparsed to recover the same text, and any InvalidInputException fails the test.
 */
package com.velronia.udpft;

import com.velronia.commons.exception.InvalidInputException;
import unnamed.StringDecoder;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PacketRoundTripTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testRoundTrip() {
		int type = 50;
		int sequence = 5000;
		int checksum = 500;
		// 50 fits a byte and 5000 and 500 fit a short, so the narrowing casts keep the values and
		// the later int comparisons hold.
		Packet packet = new Packet( (byte) type, (short) sequence, (short) checksum);
		byte[] headerBytes = packet.toBytes();

		try {
			
			packet = new Packet( headerBytes );
			Assert.assertEquals( type, packet.type );
			Assert.assertEquals( sequence, packet.id );
			Assert.assertEquals( checksum, packet.length );
			
			byte[] chunkData = StringDecoder.decode("Bnefa").getBytes(StandardCharsets.UTF_8);
			chunkData = packet.withHeader( chunkData );
	
			
			packet = new Packet( chunkData );// Parse the header and chunk back
			String chunk = new String( packet.getPayload(), StandardCharsets.UTF_8 );// Turn the payload back into a string
			Assert.assertEquals( StringDecoder.decode("Bnefa"), chunk );
		} catch ( InvalidInputException e ) {
			Assert.fail( e.getMessage() );
		}
	}
}
