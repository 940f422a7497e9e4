/*
 * Starts an embedded server from a hard-coded plugin descriptor and blocks until it shuts down.
 * The descriptor reports itself disabled, has no filter and no context path, and lists two server
 * entries with empty paths. main hands it to EmbeddedServer, sets the base directory, starts the
 * server with three ports, and then waits for shutdown. A VelroniaException is only printed.
 */
package com.velronia.server;

import com.velronia.commons.exception.VelroniaException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

public class AuthDemo {

	public AuthDemo() {
		super ();
	}

	public static void main(String[] args) {
		PluginDescriptor pd = new PluginDescriptor(){
			public int getPort() { return 53222; }
			public boolean isEnabled() { return false; }
			public Filter getFilter() {	return null; }
			// Builds a new list on every call, so callers never share the returned entries.
			public List<ServerInfo2> getListeners() {
				List<ServerInfo2> ls = new ArrayList<ServerInfo2>();
				ls.add( new ServerInfo2(){
					public String getServerId() 	{ return StringDecoder.decode(""); }
					public String getServerPath() 	{ return ""; }
					public String getServerName()	{ return StringDecoder.decode(""); }
					public String getServerVersion(){ return StringDecoder.decode(""); }
					public String getServerLabel(){ return StringDecoder.decode(""); }
				});
				ls.add( new ServerInfo2(){
					public String getServerId() 	{ return StringDecoder.decode(""); }
					public String getServerPath() 	{ return ""; }
					public String getServerName()	{ return StringDecoder.decode(""); }
					public String getServerVersion(){ return StringDecoder.decode(""); }
					public String getServerLabel(){ return StringDecoder.decode(""); }
				});
				return ls;
			}
			public int getOrder() {	return 0; }
			public String getContextPath() { return null; }
			public String getName() { return ""; }
		};
		
		EmbeddedServer em = new EmbeddedServer( pd );
		em.setBaseDir( StringDecoder.decode("") );
		
		try {
			// The first argument is null, and the three ports are passed here directly rather than
			// taken from the descriptor's getPort value.
			em.startServer( null, 9999, 9998, 9997 );
			System.out.println(StringDecoder.decode(""));
			em.awaitShutdown();
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

}
