/*
 * Builds a text path for a mapping by walking its ancestor chain in the database, with the
 * root-most ancestor first and the immediate parent last; the mapping itself is left out.
 * getMappingPath checks the id, borrows a pooled connection and calls buildPath, which shortens
 * each ancestor's subject through extractShortName; any failure is logged and yields an empty
 * string.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExMAPPING;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Builds a textual path for a mapping from its parent mappings. The
 * getMappingPath() method returns this path. 
 */
public class MappingPathBuilder {

	private String buildPath(Connection connection, int nodeId) throws SQLException {
		com.velronia.sradef.db.ExMAPPING mapping = new ExMAPPING(connection);
		String result = "";
		if (mapping.fetchByPk(new Integer(nodeId))) {
			ExMAPPING parent = mapping.fetchParent();
			// At most ten ancestors are visited, so in a deeper chain the levels nearest the root
			// are left out.
			for (int i = 0; i < 10; i++) {
				if (parent == null)
					break;
				result = unnamed.I.C("") + (parent.getShortNameUrl()) + unnamed.I.C("") + extractShortName(parent.getSUBJECT()) + unnamed.I.C("") + result;
				parent = parent.fetchParent();
				if (parent != null)
					result = unnamed.I.C("") + result;
			}
		}
		return result;
	} 

	/**
	 * Returns the site hierarchy, as a text path, for this mapping.
	 */
	public String getMappingPath(String mappingId) {

		// Check parms
		if (!FileUtil.isNumeric(mappingId))
			return "";

		Connection con = null;
		try {
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
			return "";
		}
		try {
			int nodeId = Integer.parseInt(mappingId);
			String path = buildPath(con, nodeId);
			return path;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().release(con);
		}
		return "";
	} 

	private String extractShortName(String subject) {
		if (subject == null)
			return "";
		int pos = subject.indexOf('-');
		if (pos == -1)
			pos = subject.indexOf(':');
		// A dash takes precedence over a colon; for "Sales - East" pos is 6, and substring(0, 5)
		// gives "Sales", which also drops the space before the dash.
		if (pos >= 0)
			return subject.substring(0, pos - 1).trim();
		TokenHolder ap = new TokenHolder(subject, unnamed.I.C(""));
		if (ap.getCount() > 1)
			return ap.getToken(0) + unnamed.I.C("") + ap.getToken(1);
		return subject.trim();
	} 

}
