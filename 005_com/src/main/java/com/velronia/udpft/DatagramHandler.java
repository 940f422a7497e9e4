/*
 * Contract for processing each received datagram along with the socket it arrived on, plus a
 * responder and a shared termination message constant.
 */
package com.velronia.udpft;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Handles datagrams received by the UDP server.
 */

public interface DatagramHandler {
	public void handlePacket(DatagramSocket socket, DatagramPacket packet) throws IOException;

	public String TERMINATE_MESSAGE = "__TerminateServerPlease_";
	public com.velronia.commons.callbacks.PacketReader getResponder();
}
