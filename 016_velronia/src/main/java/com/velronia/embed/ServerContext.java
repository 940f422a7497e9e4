/*
 * Lazily created shared holder that pairs a Catalina Context with an EmbeddedTomcat2 instance, so
 * other code can reach both through getInstance. Each getter returns null until its setter has
 * run.
 */
package com.velronia.embed;

import org.apache.catalina.Context;

public class ServerContext {

	private Context context;
	public Context getContext() { return this.context; }
	public void setContext(Context value) { this.context = value; }

	private EmbeddedTomcat2 config;
	public EmbeddedTomcat2 getServerConfig() {return this.config;}
	private ServerContext() { };

	public void setServerConfig(EmbeddedTomcat2 value) {this.config = value;}

	private static ServerContext instance = null;
	public static ServerContext getInstance() {
		if (instance == null) {
			instance = new ServerContext();
		}
		return instance; 
	}
}
