/*
 * Describes one web application to deploy; getSslSetting is optional and returns null unless
 * overridden.
 */
package com.velronia.embed;

public interface WebappInfo {
	String getPath();
	String getHostName();
	String getDescription();
	String getName();
	String getDocBase();
	default String getSslSetting() { return null; }
}
