/*
 * Keeps session attributes in memory for tests. setAttribute, getAttribute and removeAttribute
 * share one Hashtable, and getValue reads from the same table. Hashtable rejects null keys and
 * values, so setting a null attribute throws NullPointerException.
 */
package com.velronia.commons.testing;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * 
 *  A simple in-memory HttpSession for testing.
 *
 *
 */
public class MockHttpSession implements HttpSession {
	private Hashtable<String, Object> ht = new Hashtable<String, Object>();
	private long lastAccessedTime;
	/**
	 * The creation time is fixed when the object is constructed. getId derives the id from it, so
	 * sessions created in the same millisecond share an id.
	 */
	private long creationTime = System.currentTimeMillis();

	public MockHttpSession(){
		// This is the only place the access time is set; later calls do not update it.
		lastAccessedTime = System.currentTimeMillis();
	}

	public Object getAttribute(String arg0) {
		return ht.get(arg0);
	}

	public Enumeration<String> getAttributeNames() {
		return ht.keys();
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getId() {
		return "" + creationTime;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public int getMaxInactiveInterval() {
		return 0;
	}

	public ServletContext getServletContext() {
		return null;
	}

	@SuppressWarnings("deprecation")
	public HttpSessionContext getSessionContext() {
		return null;
	}

	public Object getValue(String arg0) {
		return ht.get(arg0);
	}

	public String[] getValueNames() {
		return null;
	}

	public void invalidate() {

	}

	public boolean isNew() {
		return false;
	}

	public void putValue(String arg0, Object arg1) {

	}

	public void removeAttribute(String arg0) {
		ht.remove(arg0);
	}

	public void removeValue(String arg0) {

	}

	public void setAttribute(String arg0, Object arg1) {
		ht.put(arg0, arg1);
	}

	public void setMaxInactiveInterval(int arg0) {

	}

}
