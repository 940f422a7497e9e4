/*
 * Callback contract for site change, create and delete events, which PluginRegistry relays to each
 * registered listener in turn; onCreate and onDelete may throw SQLException back to that caller.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.db.ExSITE;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public interface PluginListener {

  void onChange(Connection conn, HttpServletRequest req, ExSITE orig, ExSITE newSe, String siteName, String newUserName, String newPassword, String oNew, String newTP);

  void onCreate(String siteName, boolean includeDefaults, Connection conn, HttpServletRequest req) throws SQLException;

  void onDelete(String siteName, boolean all, Connection conn, HttpServletRequest req) throws SQLException;
}
