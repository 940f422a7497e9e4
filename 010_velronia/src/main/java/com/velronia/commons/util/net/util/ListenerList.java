package com.velronia.commons.util.net.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

/**
 * Thread safe list of listeners.
 */

public class ListenerList implements Serializable {

	private Vector __listeners = new Vector();

	public ListenerList() {
	}

	/**
	 * Returns a collection of listeners
	 * 
	 * @return the listeners
	 */
	public synchronized Enumeration getListeners() {
		return ((Vector) __listeners.clone()).elements();
	}

	/**
	 * Removes a listener from the list
	 */
	public synchronized void removeListener(EventListener aListener) {
		__listeners.removeElement(aListener);
	}

	/**
	 * Adds a listener to the list
	 */
	public synchronized void addListener(EventListener aListener) {
		__listeners.addElement(aListener);
	}

	/**
	 * Return the total number of listeners
	 * 
	 * @return the total number of listeners
	 */
	public int getListenerCount() {
		return __listeners.size();
	}
}
