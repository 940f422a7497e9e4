/*
 * Holds fixed relative directory paths; WEBAPPS_ROOT_PREFIX is WEBAPPS_ROOT_DIR with a trailing
 * slash.
 */
package com.velronia.sradef.api;

public interface WebPaths {
	
	public static final String WORK_JSP_DIR			= "htdocs/work/null/localhost/_/org/apache/jsp";
		
	public static final String WEBAPPS_ROOT_DIR		= "htdocs/webapps/ROOT";

	public static final String WEBAPPS_ROOT_PREFIX	= "htdocs/webapps/ROOT/";
}
