package com.velronia.sradef.api;

/**
 * The constants for the installation path are defined here.
 */
public interface PathConstants {
	/**
	 * Path to the root of the web application.
	 */
	public static final String ROOT_PATH = "htdocs/webapps/ROOT"; 
	/** Prefix to the root web application */
	public static final String ROOT_PATH_PREFIX = ROOT_PATH + "/";
	/** Work directory of the compiled JSP pages */
	public static final String JSP_WORK_PATH = "htdocs/work/null/localhost/_/org/apache/jsp";
}
