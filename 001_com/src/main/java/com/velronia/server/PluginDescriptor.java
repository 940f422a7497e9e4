/*
 * Contract a plugin implements to describe itself to the server: enablement, port, name, listener
 * entries, context path, servlet filter and an ordering value.
 */
package com.velronia.server;

import java.util.List;

import javax.servlet.Filter;

public interface PluginDescriptor {

	public boolean isEnabled();
	
	public int getPort();
	
	public String getName();
	
	public List<ServerInfo2> getListeners ();
	
	public String getContextPath ();
	
	public Filter getFilter ();
	
	public int getOrder ();
	
}
