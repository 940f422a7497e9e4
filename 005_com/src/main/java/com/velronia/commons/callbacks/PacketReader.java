/*
 * Given a Socket, readPacket hands back an Action for the caller to run.
 */
package com.velronia.commons.callbacks;

import java.net.Socket;

public interface PacketReader {

	public abstract Action readPacket(Socket socket);

}
