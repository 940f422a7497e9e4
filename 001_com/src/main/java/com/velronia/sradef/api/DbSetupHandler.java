/*
 * Declares install and upgrade steps, each given a JDBC connection, the current servlet request
 * and a Properties object.
 */
package com.velronia.sradef.api;

import java.sql.Connection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface DbSetupHandler {

	public void install(Connection conn, HttpServletRequest req, Properties prop);

	public void upgrade(Connection conn, HttpServletRequest req, Properties prop);

}
