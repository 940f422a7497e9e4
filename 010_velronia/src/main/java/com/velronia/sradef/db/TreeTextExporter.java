/*
 * Renders the category hierarchy as text by depth-first recursion over the inherited connection.
 * Both public exports start appendTree at parent id -1 and level 0. appendTree queries the
 * children of one parent and appends a line for each child: its id, an optional selection flag, an
 * indent of one fragment per level, and its name. It then recurses into that child before it moves
 * to the next sibling. Which query runs depends on StaticConfig's host-based flag and, in that
 * mode, on the type filter.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class TreeTextExporter extends CategoryList {

	public TreeTextExporter(Connection dbConn) {
		super(dbConn);
	}

	/**
	 * Repeats one decoded fragment nLevel times. Level 0 gives an empty string and level 2 gives
	 * two copies.
	 */
	private String buildIndent(int nLevel) {
		StringBuffer sbIndent = new StringBuffer();
		for (int i = 1; i <= nLevel; i++) {
			sbIndent.append(StringDecoder.decode(""));
		}
		return sbIndent.toString();
	}

	/*
	 * Builds the category tree as one string, holding for each node its id,
	 * selection flag, indentation and name.
	 */
	public String exportTree(String sType) {
		// Passes -2 as selectedID, so a node is flagged only if its id equals -2. exportSubtree
		// walks the same tree from parent -1 and differs only in the selectedID it passes.
		try {
			return appendTree(new StringBuffer().append(StringDecoder.decode("")),
					-1, 0, -2, sType).toString();
		} catch (SQLException e) {
			// If a SQLException occurs anywhere in the recursion, everything built so far is
			// dropped, the error is logged and an empty string is returned.
			LoggingFW.log(40000, this, StringDecoder.decode(""), e);
		}
		return "";
	}
	
	public String exportSubtree(int selectedID, String sType) {
		try {
			return appendTree(new StringBuffer().append(StringDecoder.decode("")),
				-1, 0, selectedID, sType).toString();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""), e);
		}
		return "";
	}


	private StringBuffer appendTree(StringBuffer tree, int parentID,
			int level, int selectedID, String sType) throws SQLException	{
		Statement stmt = connection.createStatement();
		ResultSet rs = null;
		// In host-based mode a non-empty sType is concatenated into the query text. A null or
		// empty sType uses the unfiltered query. Outside host-based mode sType is ignored.
		if (StaticConfig.getInstance().isHostBased()) {
			if (sType == null || sType.length() == 0){
				rs = stmt.executeQuery(new StringBuilder(StringDecoder
					.decode("")).append(parentID)
					.append(StringDecoder.decode("")).toString());
			} else {
				rs = stmt.executeQuery(new StringBuilder(StringDecoder
					.decode("")).append(parentID)
					.append(StringDecoder.decode("")).append(sType)
					.append(StringDecoder.decode("")).toString());
			}
		} else {
			rs = stmt.executeQuery(new StringBuilder(StringDecoder
					.decode("")).append(parentID).toString());
		}

		String sIndent = buildIndent(level);
		while (rs.next()) {
			// Column 1 must parse as an int. A NumberFormatException is not caught by the
			// SQLException handlers in the exports.
			int nCatID = Integer.parseInt(rs.getString(1));
			String saFlag = "";
			if (nCatID == selectedID)
				saFlag = StringDecoder.decode("");

			tree.append(new StringBuilder(StringDecoder.decode("")).append(nCatID)
					.append(saFlag).append(StringDecoder.decode("")).append(sIndent)
					.append(rs.getString(2)).toString()); // gather this node
			// The child's rows are fully appended before the next sibling is read. Each level
			// keeps its own Statement and ResultSet open, so open statements grow with tree depth.
			appendTree(tree, Integer.parseInt(rs.getString(1)), level + 1,
					selectedID, sType); // append all its children
		}
		rs.close();
		stmt.close();
		return tree;
	}
}
