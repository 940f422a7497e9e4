/*
 * Holds relative path constants; ROOT_WEBAPP_DIR equals ROOT_WEBAPP_PATH plus a trailing slash.
 */
package com.velronia.sradef.api;

public interface WebPaths {

	public static final String ROOT_WEBAPP_PATH = "htdocs/webapps/ROOT";
	public static final String ROOT_WEBAPP_DIR = "htdocs/webapps/ROOT/";
	public static final String JSP_WORK_PATH = "htdocs/work/null/localhost/_/org/apache/jsp";

}
