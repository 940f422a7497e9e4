/*
 * Relays protocol command and reply notifications to registered ProtocolCommandListener objects
 * for one fixed source object. Each fire method builds a single ProtocolCommandEvent carrying that
 * source and passes the same event to every listener the ListenerList enumerates.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.net.util.ListenerList;

import java.io.Serializable;
import java.util.Enumeration;

public class ProtocolCommandSupport implements Serializable {

	/**
	 * Passed to every event as its source; set once in the constructor.
	 */
	private Object __source;
	private ListenerList __listeners;

	public ProtocolCommandSupport(Object source) {
		__listeners = new ListenerList();
		__source = source;
	}

	public final void fireCommandSent(String command, String message) {

		Enumeration eventEnum;

		eventEnum = __listeners.getListeners();
		ProtocolCommandEvent event = new ProtocolCommandEvent(__source, command, message);

		// The cast holds because addProtocolCommandListener is the only path that adds to this
		// private list.
		while (eventEnum.hasMoreElements()) {
			((ProtocolCommandListener) eventEnum.nextElement()).commandSent(event);
		}
	}

	public final void fireReplyReceived(int replyCode, String message) {
		Enumeration eventEnum;

		eventEnum = __listeners.getListeners();
		ProtocolCommandEvent event = new ProtocolCommandEvent(__source, replyCode, message);

		while (eventEnum.hasMoreElements()) {
			((ProtocolCommandListener) eventEnum.nextElement()).replyReceived(event);
		}
	}

	public final int getListenerCount() {
		return __listeners.getListenerCount();
	}

	public void addProtocolCommandListener(ProtocolCommandListener listener) {
		__listeners.addListener(listener);
	}

	public void removeProtocolCommandListener(ProtocolCommandListener listener) {
		__listeners.removeListener(listener);
	}
}
