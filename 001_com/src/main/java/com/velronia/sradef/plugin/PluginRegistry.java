/*
 * Keeps one process-wide list of PluginListener objects and relays site change, create and delete
 * events to them, in the order they were added through addListener.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.db.ExSITE;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class PluginRegistry {

	private static PluginRegistry instance = null;

	List<PluginListener> listeners = new ArrayList<PluginListener>(5);

	public void fireChange(Connection conn, HttpServletRequest req,
			ExSITE orig, ExSITE newSe, String siteName, String newUserName,
			String newPassword, String oNew, String newTP) {
		// There is no try/catch here, so a listener that throws ends the loop and the listeners
		// after it are not called.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onChange(conn, req, orig, newSe, siteName,
					newUserName, newPassword, oNew, newTP);
		}
	}

	private PluginRegistry() {
	}

	public void fireCreate(String stupdateHrefPage, boolean b, Connection conn,
			HttpServletRequest req) throws SQLException {
		// An SQLException or runtime exception from one listener goes straight to the caller and
		// skips every listener after it.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onCreate(stupdateHrefPage, b, conn, req);
		}
	}

	public void fireDelete(String s, boolean b, Connection conn,
			HttpServletRequest req) throws SQLException {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onDelete(s, b, conn, req);
		}
	}

	public void addListener(PluginListener l) {
		listeners.add(l);
	}

	/**
	 * Created lazily on the first call; every later call returns that same instance.
	 */
	public static PluginRegistry getInstance() {
		if (instance == null)
			instance = new PluginRegistry();
		return instance;
	}
}
