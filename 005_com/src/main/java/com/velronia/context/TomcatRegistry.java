/*
 * Lazily created shared registry for one TomcatLauncher and one Catalina Context; both stay null
 * until their setters are called, and each getter returns the last value set.
 */
package com.velronia.context;

import org.apache.catalina.Context;

public class TomcatRegistry {

	private TomcatLauncher server;
	private static TomcatRegistry instance = null;
	private Context context;

	public void setContext (Context pContext) {
		context = pContext;
	}

	public void setServer (TomcatLauncher pServer) {
		server = pServer;
	}

	public Context getContext () {
		return context;
	}

	public static TomcatRegistry getInstance () {
		if ( instance == null )
			instance = new TomcatRegistry ();
		return instance;
	}

	private TomcatRegistry () {
	}

	public TomcatLauncher getServer () {
		return server;
	}
}
