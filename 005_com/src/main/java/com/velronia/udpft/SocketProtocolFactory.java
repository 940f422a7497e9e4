/*
 * A stateless PacketReader that wraps each socket it is given in a new FileTransferHandler and
 * returns that as the Action.
 */
package com.velronia.udpft;

import com.velronia.commons.callbacks.Action;
import com.velronia.commons.callbacks.PacketReader;

import java.net.Socket;

public class SocketProtocolFactory implements PacketReader {


	public SocketProtocolFactory () {
	}

	@Override
	public Action readPacket (Socket socket) {
		return new FileTransferHandler (socket);
	}
}
