/*
 * Keeps session attributes in memory for the mock request. getAttribute, getValue, setAttribute
 * and removeAttribute all work on one Hashtable, so getValue sees what setAttribute stored. The
 * creation time, taken in the constructor, doubles as the session id, and the last-access time is
 * never updated after construction.
 */
package com.velronia.relay.mock;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class MockHttpSession implements HttpSession {

	/**
	 * Hashtable rejects null names and values, so setAttribute with null throws
	 * NullPointerException.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<>();
	private long creationTime;
	private long lastAccessedTime;
	
	@Override
	public HttpSessionContext getSessionContext() { return null; }

	@Override
	public Enumeration<String> getAttributeNames() { return this.attributes.keys(); }

	@Override
	public Object getValue(String name) { return this.attributes.get(name); }

	@Override
	public long getLastAccessedTime() { 
		return this.lastAccessedTime; 
	}

	@Override
	public String[] getValueNames() { return null; }

	@Override
	public void setMaxInactiveInterval(int interval) { 
	}

	@Override
	public String getId() {
		// The creation time in milliseconds as a decimal string: a session created at 1000 ms has
		// id "1000", and two sessions created in the same millisecond share an id.
		return this.creationTime + "";
	}

	@Override
	public void invalidate() {
	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public Object getAttribute(String name) {
		return this.attributes.get(name);
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	public MockHttpSession() {
		this.creationTime = System.currentTimeMillis();
		this.lastAccessedTime = System.currentTimeMillis();
	}

	@Override
	public void removeAttribute(String name) {
		this.attributes.remove(name);		
	}

	@Override
	public long getCreationTime() {
		return this.creationTime;
	}

	@Override
	public void removeValue(String name) {
	}

	@Override
	public int getMaxInactiveInterval() {
		return 0;
	}

	@Override
	public void putValue(String name, Object value) {
	}

	@Override
	public void setAttribute(String name, Object value) {
		this.attributes.put(name, value);
	}

}
