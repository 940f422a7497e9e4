/*
 * Settings a TomcatLauncher is built from: enable flag, ports, web root, CSRF filter, environment
 * entries and valve class.
 */
package com.velronia.context;

import java.util.List;

import javax.servlet.Filter;

public interface ServerConfig {
	public boolean isEnabled ();
	public int getPort ();
	public int getAdminPort ();
	public String getWebRoot ();
	public Filter getCsrfFilter ();
	public List<SystemProperty> getEnvSettings ();
	public String getValveClassName ();

}
