/*
 * Lists the settings an embedded web server reads: enabled flag, retry count, bind address, port,
 * domain, endpoints and a servlet filter.
 */
package com.velronia.embedded;

import java.util.List;

import javax.servlet.Filter;

public interface ServerConfig {
	
	public boolean isEnabled();
	public int getRetryCount();
	public String getBindAddress();
	public int getPort();
	public String getDomain();
	public List<EndpointInfo> getEndpoints();
	public Filter getFilter();
}
