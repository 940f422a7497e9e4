/*
 * Declares two callbacks taking a text line, one for lines received from a client, one for lines
 * sent to it.
 */
package com.velronia.commons.util.net.smtp.server;

public interface SmtpLogViewer
{
	public void receivedFromClient(String theLine);

	public void sentToClient(String theLine);
}
