/*
 * Stands in for an HTTP session in tests, holding attributes in a Hashtable that setAttribute,
 * getAttribute, getValue and removeAttribute read or change. The id is the creation time in
 * milliseconds. Lifecycle, context and most older value-API methods are no-ops or return fixed
 * values.
 */
package com.velronia.commons.testing;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class MockHttpSession implements HttpSession {

	/**
	 * Hashtable rejects null names and values, so setAttribute with a null value throws instead of
	 * removing the attribute.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();;
	/**
	 * This time and createdAt come from separate clock reads and can differ by a millisecond.
	 * getCreationTime and getId use this one, getLastAccessedTime the other.
	 */
	private long creationTime = System.currentTimeMillis();
	private long createdAt;
	
	public void setAttribute(String nameAttr, Object valueAttr) {
		attributes.put(nameAttr, valueAttr);
	}
	
	
	@Override
	public Object getValue(String nameAttr) {
		return attributes.get(nameAttr);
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
	public int getMaxInactiveInterval() {	
		return 0;
	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public void removeValue(String nameAttr) {
		
	}

	@Override
	public void removeAttribute(String nameAttr) {
		attributes.remove(nameAttr);
	}

	/**
	 * This method does nothing, so a value put here is not seen by getValue or getAttribute.
	 */
	@Override
	public void putValue(String nameAttr, Object valueAttr) {
		
	}

	@Override
	public void invalidate() {
		
	}

	@Override
	public void setMaxInactiveInterval(int interval) {

	}
	
	public MockHttpSession() {
		createdAt = System.currentTimeMillis();
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public long getLastAccessedTime() {
		return createdAt;
	}

	@Override
	public String getId() {
		// Two sessions created in the same millisecond get the same id.
		return String.valueOf(creationTime);
	}


	@Override
	public String[] getValueNames() {
		return null;
	}

	@Override
	public Object getAttribute(String nameAttr) {
		return attributes.get(nameAttr);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}
	
}
