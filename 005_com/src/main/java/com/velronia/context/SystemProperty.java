/*
 * Five string values that make up one ServerConfig environment entry.
 */
package com.velronia.context;

public interface SystemProperty {
	public String getPrimaryValue ();
	public String getSecondaryValue ();
	public String getTertiaryValue ();
	public String getFallbackValue ();
	public String getQuaternaryValue ();
}
