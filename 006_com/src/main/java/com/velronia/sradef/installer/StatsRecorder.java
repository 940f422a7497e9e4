package com.velronia.sradef.installer;

import java.sql.Connection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Saves and loads stats records in the database.
 *
 */
public interface StatsRecorder {
	/**
	 * Both methods take the caller's Connection, request and Properties; this interface opens and
	 * closes nothing.
	 */
	public void saveRecord(Connection conn, HttpServletRequest req, Properties prop);

	public void loadRecord(Connection conn, HttpServletRequest req, Properties prop);

}
