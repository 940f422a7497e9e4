/*
 * Keeps a test session's attributes in a Hashtable, with creation and last-access times fixed at
 * construction. getAttribute and getValue read that table, while setAttribute and removeAttribute
 * change it.
 */
package com.velronia.commons.testing;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class MockHttpSession implements HttpSession {

	/**
	 * Hashtable rejects null keys and values, so setAttribute with a null value throws
	 * NullPointerException instead of removing the attribute.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	private long lastAccessed;
	/**
	 * Also serves as getId, so two sessions created in the same millisecond share an id.
	 */
	private long creationTime = System.currentTimeMillis();

	public MockHttpSession() {
		// Read separately from creationTime, so the two can differ by a millisecond; nothing
		// updates it afterwards.
		lastAccessed = System.currentTimeMillis();
	}

	@Override
	public long getLastAccessedTime() {
		return lastAccessed;
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
	}

	@Override
	public Object getValue(String name) {
		return attributes.get(name);
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public void putValue(String name, Object value) {
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	@SuppressWarnings("deprecation")
	public HttpSessionContext getSessionContext() {
		return null;
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		// Names come in Hashtable order, not insertion order.
		return attributes.keys();
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public void invalidate() {
	}

	@Override
	public void removeValue(String name) {
	}

	@Override
	public String[] getValueNames() {
		return null;
	}

	@Override
	public int getMaxInactiveInterval() {
		return 0;
	}

	@Override
	public String getId() {
		return creationTime + "";
	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

}
