package com.velronia.sradef.interfaces;

import java.sql.Connection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * <li><b>Purpose:</b> Provides a way for classes to do something with various
 * objects related to the database connection.
 */
public interface ConnectionHook {
	void beforeRequest(Connection connection, HttpServletRequest request, Properties props);
	void afterRequest(Connection connection, HttpServletRequest request, Properties props);
}
