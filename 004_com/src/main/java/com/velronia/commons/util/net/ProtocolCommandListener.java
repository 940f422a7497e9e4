package com.velronia.commons.util.net;

import java.util.EventListener;

public interface ProtocolCommandListener extends EventListener {

	/**
	 * This method is invoked by a ProtocolCommandEvent source after sending a
	 * protocol command to a server.
	 * @param event The ProtocolCommandEvent fired.
	 */
	public void commandSent(ProtocolCommandEvent event);

	/**
	 * This method is invoked by a ProtocolCommandEvent source after receiving a
	 * reply from a server.
	 * @param event The ProtocolCommandEvent fired.
	 */
	public void replyReceived(ProtocolCommandEvent event);
}
