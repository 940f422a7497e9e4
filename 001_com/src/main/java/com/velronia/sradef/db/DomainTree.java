/*
 * Builds text for a nested category list by walking parent-child rows depth first from parent id
 * -1, indenting each name by its depth and marking the row whose id matches the current id. Query
 * errors are logged and give an empty string.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DomainTree extends CategoryList {

	public DomainTree (Connection conn) { 
		super(conn); 
	}
	
	/**
	 * Repeats one fixed piece level times, so level 0 gives an empty string.
	 */
	private String indent (int level) {
		StringBuffer buf = new StringBuffer();
		for (int i = 1; i <= level; i++) {
			buf.append(unnamed.I.C(""));
		}
		return buf.toString();
	}
	
	// Appends one option per child of parentId, then recurses into that child's own children.
	private StringBuffer appendTree (StringBuffer sb, int parentId, int level, int currentId, String orderBy) throws SQLException {
		Statement st = connection.createStatement();
		ResultSet rs = null;
		
		String query = null;
		// Host-based mode picks a query with an optional ordering clause; orderBy is used only
		// there and only when non-empty.
		if (StaticConfig.getInstance().isHostBased()) {
			if (orderBy == null || orderBy.length() == 0)
				query = unnamed.I.C("") + parentId + unnamed.I.C("");
			else
				query = unnamed.I.C("") + parentId + unnamed.I.C("") + orderBy + unnamed.I.C("");
		} else {
			query = unnamed.I.C("") + parentId;
		}
		rs = st.executeQuery (query);
		String indentation = indent(level);
		while (rs.next()) {
			int catId = Integer.parseInt(rs.getString(1));
			String selected = "";
			if (catId == currentId) {
				selected = unnamed.I.C("");
			}
			sb.append(unnamed.I.C("") + catId + selected + unnamed.I.C("") + indentation + rs.getString(2));
			// Recursion runs while this result set is still open, so children follow their parent:
			// if -1 has children 3 and 7, all of 3's descendants come before 7.
			appendTree(sb, Integer.parseInt(rs.getString(1)), level + 1, currentId, orderBy);
		}
		rs.close();
		st.close();
		return sb;
	}

	public String getTree (int currentId, String orderBy) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(unnamed.I.C(""));
			sb = appendTree (sb, -1, 0, currentId, orderBy);
			return sb.toString();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, unnamed.I.C(""), e);
		}
		return "";
	}

	public String getFullTree (String orderBy) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(unnamed.I.C(""));
			// Passing -2 as the current id marks a row only if its id equals -2.
			sb = appendTree (sb, -1, 0, -2, orderBy);
			return sb.toString();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, unnamed.I.C(""), e);
		}
		return "";
	}
}
