package com.velronia.commons.util.net.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

/**
* This class maintains a list of listeners.  You can add and remove
* listeners (subject, of course, to the usual rules of thread-safe
* programming).
*/
public class ListenerList implements Serializable {
	private Vector __listeners;

	public ListenerList() {
		__listeners = new Vector();
	}

	/**
	* Add a listener to the list.  The listener is not checked for 
	* duplicates.
	* @param listener Listener The listener
	*/
	public synchronized void addListener(EventListener listener) {
		__listeners.addElement(listener);
	}

	/**
	* Get enumeration of current listeners.
	* @return The Enumeration of listeners
	*/
	public synchronized Enumeration getListeners() {
		// Enumerates a copy, so the list may change while callers iterate
		return ((Vector) __listeners.clone()).elements();
	}

	public int getListenerCount() {
		return __listeners.size();
	}

	/**
	* Remove a listener.  If more than one copy of a specific 
	* listener is present in the list, only one will be removed.
	* @param listener The listener
	*/
	public synchronized void removeListener(EventListener listener) {
		__listeners.removeElement(listener);
	}
}
