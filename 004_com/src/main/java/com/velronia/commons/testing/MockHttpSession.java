/*
 * An in-memory HttpSession for tests that keeps attributes in a Hashtable and derives its id from
 * the creation time. Timing values are fixed when the object is constructed.
 */
package com.velronia.commons.testing;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class MockHttpSession implements HttpSession {
	/**
	 * Taken when the object is created, so two sessions made in the same millisecond report the
	 * same id.
	 */
	private long creationTime = System.currentTimeMillis();
	private long lastAccessed;
	/**
	 * Hashtable rejects null keys and values, so setAttribute with a null value throws
	 * NullPointerException instead of removing the entry.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}

	@SuppressWarnings("deprecation")
	@Override
	public HttpSessionContext getSessionContext() {
		return null;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public String getId() {
		return String.valueOf(creationTime);
	}
	
	@Override
	public long getLastAccessedTime() {
		return lastAccessed;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public int getMaxInactiveInterval() {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object getValue(String name) {
		// Reads the same map as getAttribute.
		return attributes.get(name);
	}

	@Override
	public void invalidate() {
	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public MockHttpSession() {
		// Set once here and never updated by any later call.
		lastAccessed = System.currentTimeMillis();
	}

	@Override
	public void putValue(String name, Object value) {
	}

	@Override
	public void removeValue(String name) {
	}

	@Override
	public String[] getValueNames() {
		return null;
}
}
