package com.velronia.sradef.api;

import java.sql.Connection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface ConnectionHook {
	
	/**
	 * 
	 * @param con Connection object
	 * @param request HTTP Servlet request
	 * @param props Properties associated with the connection
	 */
	void applyProperties(Connection con, HttpServletRequest request, Properties props);
	
	/**
	 * 
	 * @param conn Connection object
	 * @param request HTTP Servlet request 
	 * @param props Properties associated with the connection
	 */
	void initialize( Connection conn, HttpServletRequest request, Properties props);
	
}
