/*
 * Holds one shared Tomcat Context and its TomcatLauncher, so code that never saw the launcher can
 * reach both. Setters store the references as given, and getters return null until a setter has
 * run.
 */
package com.velronia.embedded;

import org.apache.catalina.Context;

public class ContextHolder {

	private Context context;
	private TomcatLauncher server;
	
	private static ContextHolder instance = null;
	
	private ContextHolder() {
		//do not allow this class to get instantiated from outside
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setServer(TomcatLauncher server) {
		this.server = server;
	}

	/**
	 * The instance is created on the first call, and each later call returns that same object.
	 */
	public static ContextHolder getInstance() {
		if (instance == null) { 
			instance = new ContextHolder();
		}
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public TomcatLauncher getServer() {
		return server;
	}
	
}
