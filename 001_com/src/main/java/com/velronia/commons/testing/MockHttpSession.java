/*
 * Backs an in-memory session with a Hashtable of attributes that setAttribute, getAttribute,
 * getValue, removeAttribute and getAttributeNames share, while most other session methods are
 * stubs returning fixed values.
 */
package com.velronia.commons.testing;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Simple in-memory <code>HttpSession</code> that keeps its attributes in a table.
 */
public class MockHttpSession implements HttpSession {

	/**
	 * Hashtable rejects null keys and values, so setAttribute with a null name or value throws
	 * NullPointerException.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	private long creationTime = System.currentTimeMillis();  
	private long lastAccessTime = System.currentTimeMillis();  
	
	public int getMaxInactiveInterval() {  return 0; }

	public void removeAttribute( String name ) { 
		attributes.remove( name );
	}

	public long getLastAccessedTime() { 
		return lastAccessTime; 
	}

	public String getId() { 
		// The id is the creation time in milliseconds as a decimal string, so sessions created in
		// the same millisecond share an id.
		return new StringBuilder().append( creationTime ).toString(); 
	}

	/**
	 * Stores nothing, so getValue only sees attributes set through setAttribute.
	 */
	public void putValue( String name, Object value ) {  } 

	public void setAttribute( String name, Object value ) { 
		this.attributes.put(name, value); 
	}

	public long getCreationTime() { 
		return creationTime; 
	}

	public Object getAttribute( String name ) { 
		return attributes.get( name );
	}

	public HttpSessionContext getSessionContext() { return null; }

	public Object getValue( String name ) { 
		return attributes.get( name );
	}

	public ServletContext getServletContext() { return null; }

	public Enumeration<String> getAttributeNames() { 
		return attributes.keys();
	}

	public String[] getValueNames() { return null; }

	public void setMaxInactiveInterval( int interval ) {  }

	public void removeValue( String name ) { }

	public void invalidate() { }

	public boolean isNew() { return false; }
}
