/*
 * Keeps session attributes in an in-memory Hashtable, and records the creation and last-access
 * times once at construction; nothing updates them afterwards. The id is the creation time written
 * as decimal text, so two sessions created in the same millisecond share an id. getValue reads the
 * same table as getAttribute.
 */
package com.velronia.core.mock;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class MockHttpSession implements HttpSession {

	private long creationTime;

	private long lastAccessedTime;

	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	/**
	* The MockHttpSession constructor only initializes the internal data structures.
	*/
	public MockHttpSession() {
		creationTime = System.currentTimeMillis();
		lastAccessedTime = System.currentTimeMillis();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public long getCreationTime() {
		return creationTime;
	}

	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}

	public int getMaxInactiveInterval() {
		return 0;
	}

	public boolean isNew() {
		return false;
	}

	public void setAttribute(String name, Object value) {
		// Hashtable rejects a null name or value with NullPointerException.
		attributes.put(name, value);
	}

	public String getId() {
		// For example, a creationTime of 12345 gives the id "12345".
		return creationTime+"";
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public ServletContext getServletContext() {
		return null;
	}

	public HttpSessionContext getSessionContext() {
		return null;
	}

	public String[] getValueNames() {
		return null;
	}

	public Object getValue(String name) {
		return attributes.get(name);
	}

	public void invalidate() {
	}

	public void putValue(String name, Object value) {
	}

	public void removeValue(String name) {
	}

	public void setMaxInactiveInterval(int interval) {
	}
	
}
