/*
 * Echoes the message of every sent and received protocol command event to a PrintWriter. It
 * flushes after each one so the output appears at once.
 */
package com.velronia.commons.util.net;

import java.io.PrintWriter;

public class ProtocolCommandWriter implements CommandEventListener {
	
	private PrintWriter writer;

	public ProtocolCommandWriter(PrintWriter w) {
		writer = w;
	}

	@Override
	public void commandSent(ProtocolCommandEvent event) {
		writer.print(event.getMessage());
		writer.flush();
	}

	@Override
	public void commandReceived(ProtocolCommandEvent event) {
		writer.print(event.getMessage());
		writer.flush();
	}

}
