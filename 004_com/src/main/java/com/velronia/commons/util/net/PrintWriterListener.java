package com.velronia.commons.util.net;

import java.io.PrintWriter;

public class PrintWriterListener implements ProtocolCommandListener {

	private PrintWriter writer;
	
	public PrintWriterListener(PrintWriter writer) {
		this.writer = writer;
	}

	public void commandSent(ProtocolCommandEvent event) {
		writer.print(event.getMessage());
		writer.flush();
	}

	public void replyReceived(ProtocolCommandEvent event) {

		writer.print(event.getMessage());
		writer.flush();
	}

}
