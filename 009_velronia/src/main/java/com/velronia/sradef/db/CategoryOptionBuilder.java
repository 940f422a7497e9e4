package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Builds html for category options
 */
public final class CategoryOptionBuilder extends CategoryLoader {

	/**
	 * Creates an instance of CategoryOptionBuilder with specified database
	 * connection
	 * 
	 * @param rdbmsConnection
	 */
	public CategoryOptionBuilder(Connection rdbmsConnection) {
		super(rdbmsConnection);
	}

	/**
	 * Returns HTML for options
	 * 
	 * @param selId
	 *            The selected category ID
	 * @return String
	 */
	public final String buildOptions(int selId) {
		try {
			// parentID = -1 and depth = 0
			StringBuffer sb = new StringBuffer();
			sb.append("<option value=-1>ROOT</option>");
			return appendOptions(sb, -1, 0, selId).toString();
		} catch (SQLException e) {
			LoggingFW.log(40000, this,
					"Unable to get records from category table",
					e);
			return "";
		}
	}

	/**
	 * Returns HTML for options with root only as currently selected.
	 * 
	 * @return String
	 */
	public final String buildOptions() {
		try {
			// parentID = -1 and depth = 0, -2 so that no option is marked selected
			StringBuffer sb = new StringBuffer();
			sb.append("<option value=-1>ROOT</option>");
			return appendOptions(sb, -1, 0, -2).toString();
		} catch (SQLException e) {
			LoggingFW.log(40000, this,
					"Unable to get records from category table",
					e);
			return "";
		}
	}

	/**
	 * @param strBuf
	 *            The string to which the hierarchy of options should be
	 *            appended
	 * @param parId
	 *            The parent ID
	 * @param depth
	 *            The level of immediate descendents
	 * @param selId
	 *            The ID of the option that should be selected
	 * @return StringBuffer
	 * @throws SQLException
	 */
	private StringBuffer appendOptions(StringBuffer strBuf, int parId,
			int depth, int selId) throws SQLException {
		Statement stmt = connection.createStatement();
		String query = "select catid, description from category where parentid = "
				+ parId;
		ResultSet rs = stmt.executeQuery(query);
		String dashes = indent(depth);

		while (rs.next()) {
			int catId = Integer.parseInt(rs.getString(1));
			String selected = "";
			if (catId == selId)
				selected = " selected";
			strBuf.append("<option value=" + catId + selected + ">" + dashes
					+ rs.getString(2));
			appendOptions(strBuf, Integer.parseInt(rs.getString(1)), ++depth,
					selId);
			depth = 0;
		}

		return strBuf;
	}

	/**
	 * @param count
	 *            The number of ... required
	 * @return String
	 */
	private static String indent(int count) {
		StringBuffer dashes = new StringBuffer();
		for (int i = 1; i <= count; i++) {
			dashes.append("...");
		}

		return dashes.toString();
	}
}
