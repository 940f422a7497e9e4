/*
 * Lazily created process-wide singleton that keeps references to the EmbeddedServer and its Tomcat
 * Context, so other code can reach them without passing them along. Both stay null until their
 * setters are called.
 */
package com.velronia.server;

import org.apache.catalina.Context;

public class TomcatSettings {

	// Tomcat Pointers
	private EmbeddedServer manager;
	private Context context;
	
	private static TomcatSettings	instance	= null;

	public EmbeddedServer getManager() {
		return manager;
	}

	public static TomcatSettings getInstance (){
		if ( instance == null ){
			instance = new TomcatSettings ();
		}
		return instance;
	}

	private TomcatSettings (){
		super ();
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setManager(EmbeddedServer manager) {
		this.manager = manager;
	}

	public Context getContext() {
		return context;
	}
	
	
	
}
