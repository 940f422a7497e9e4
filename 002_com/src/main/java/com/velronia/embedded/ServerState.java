package com.velronia.embedded;

import org.apache.catalina.Context;

/**
 * This class is used to hold the state of the server. Using the instance of the class, the API can gain access to 
 * the Tomcat server and the web context
 * 
 * @see EmbeddedTomcat2
 * 
 */
public class ServerState {
	
	private EmbeddedTomcat2 server = null;		// reference to the server
	private Context context = null;				// reference to the web context
	
	private static ServerState instance = null;

	/**
	 * This method sets the reference to the Tomcat server
	 * @param value This parameter is a reference to the Tomcat server
	 */
	public void setServer (EmbeddedTomcat2 value){
		this.server = value;
	}
	/**
	 * This method returns the reference to the web context
	 * @return
	 */
	public Context getContext (){
		return context;
	}
	private ServerState (){}

	/**
	 * Get instance of this class
	 * @return
	 */
	public static ServerState getInstance (){
		if (instance == null){
			instance = new ServerState ();
		}
		return instance;
	}
	
	/**
	 * Return the reference to the Tomcat server
	 * @return
	 */
	public EmbeddedTomcat2 getServer (){
		return server;
	}
	
	/**
	 * Set the reference to the web context 
	 * @param value
	 */
	public void setContext (Context value){
		this.context = value;
	}
}
