/*
 * Process-wide, lazily created registry of HttpSessionListener instances kept in insertion order.
 */
package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSessionListener;

public class SessionListenerRegistry {
	
	private List<HttpSessionListener> listeners = new ArrayList<HttpSessionListener>();
	private static SessionListenerRegistry instance = null;
	
	public static SessionListenerRegistry getInstance(){
		if( instance == null )
			instance = new SessionListenerRegistry();
		return instance;
		}
	
	private SessionListenerRegistry(){}
	
	/**
	 * Returns the live list, not a copy, so callers that iterate or change it act on the registry
	 * directly.
	 */
	public List<HttpSessionListener> getListeners() {
		return listeners;
		}
	/**
	 * Duplicates are allowed; removeListener drops only the first equal entry.
	 */
	public void addListener( HttpSessionListener newListener ){
		listeners.add(newListener);
		}
	public void removeListener( HttpSessionListener newListener ){
		listeners.remove(newListener);
		}
	}
