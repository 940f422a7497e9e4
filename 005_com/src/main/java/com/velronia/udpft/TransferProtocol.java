/*
 * A ServerListener subclass that only passes its PacketReader to the superclass and supplies a
 * server name decoded by StringDecoder.
 */
package com.velronia.udpft;

import com.velronia.commons.server.ServerListener;
import com.velronia.commons.callbacks.PacketReader;
import unnamed.StringDecoder;

public class TransferProtocol extends ServerListener {

	public TransferProtocol(PacketReader factory) {
		super (factory);
	}
	
	@Override
	public String getServerName() {
		return StringDecoder.decode("");
	}
}
