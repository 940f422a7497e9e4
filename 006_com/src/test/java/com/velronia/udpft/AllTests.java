/*
 * Groups the eight listed udpft test classes into one JUnit suite, which runs them in the order
 * given.
 */
package com.velronia.udpft;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)

@Suite.SuiteClasses({ 
	TransferTest.class,
	NullSlotTest.class,
	ChunkTest.class,
	FileChunkTest.class,
	PacketRoundTripTest.class,
	SenderTest.class,
	ReceiverTest.class,
	ProtocolTest.class
	})

public class AllTests {

}
