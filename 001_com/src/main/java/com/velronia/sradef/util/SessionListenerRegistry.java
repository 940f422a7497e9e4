package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSessionListener;

/**
 * Class that keeps track of session listeners This makes it possible for extra modules to respond to session creation / destruction 
 * events for the application
 *
 */
public class SessionListenerRegistry {

	private List<HttpSessionListener> listeners = new ArrayList<HttpSessionListener>();
	private static SessionListenerRegistry instance = null;
	
	/**
	 * @return  the Singleton instance of this class
	 */
	public static SessionListenerRegistry getInstance() {
		if(instance == null) {
			instance = new SessionListenerRegistry();
		}
		return instance;
	}	
	
	public List<HttpSessionListener> getListeners() {
		return listeners;
	}
	
	private SessionListenerRegistry() {		
	}

	public void removeListener(HttpSessionListener listener) {
		listeners.remove(listener);
	}
	
	public void addListener(HttpSessionListener listener) {
		listeners.add(listener);
	}	
}
