/*
 * Supplies the values an embedded server is configured from. Implementers must provide every
 * method except isExtraConnectorEnabled, which defaults to false.
 */
package com.velronia.embed;

import java.util.List;

import javax.servlet.Filter;

public interface ServerSettings {
	int getPort();
	boolean isSecure();
	String getDocBase();
	String getContextPath();
	List<WebappInfo> getWebapps();
	Filter getFilter();
	int getTimeout();
	default boolean isExtraConnectorEnabled() { return false; }
}
