/*
 * Declares two callbacks, run before and after an action, each given the database connection, the
 * request and configuration properties.
 */
package com.velronia.sradef.api;

import java.sql.Connection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface RequestHook {

	public void beforeAction(Connection conn, HttpServletRequest req, Properties cfg);
	public void afterAction(Connection conn, HttpServletRequest req, Properties cfg);
}
