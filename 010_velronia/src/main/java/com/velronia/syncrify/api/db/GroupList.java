package com.velronia.syncrify.api.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class GroupList {

	protected List<Exsynusrgroups> groups;
	protected Connection dbConn;
	protected int position;
	protected final boolean scrollable = true;

	public GroupList(Connection conn) {
		dbConn = conn;
	}

	/**
	 * Adds a group to the database
	 */
	public boolean addGroup(Integer gid, String groupName, String mgrEmail, String mgrPassword, String description) throws SQLException {
		Exsynusrgroups ug = new Exsynusrgroups(dbConn);
		if (ug.insert(gid, groupName, mgrEmail, mgrPassword, description)) {
			groups.add(ug);
			return true;
		}
		return false;
	}

	/**
	 * Loads the GroupsList with the groups matching the prescribed condition
	 */
	public int loadGroups(String sqlCondition) throws SQLException {
		String sqlQuery = StringDecoder.decode("");
		if (sqlCondition.trim().length() > 0)
			sqlQuery += StringDecoder.decode("") + sqlCondition;

		// Execute query and process the results
		ResultSet rs = null;
		Statement st = null;
		try {
			st = dbConn.createStatement();
			rs = st.executeQuery(sqlQuery);
			groups = new Vector<Exsynusrgroups>(100, 100);
			// Process ResultSet
			while (rs.next()) {
				Exsynusrgroups g = new Exsynusrgroups(dbConn);
				g.fillFromResultSet(rs);
				groups.add(g);
			}

		} catch (SQLException ex) {
			throw ex;
		}finally {
			try {
				if (st != null) st.close();
				if (rs != null) rs.close();
			} catch (SQLException e) {
			}
		}
		position = 0;
		return groups.size();
	}

	/**
	 * Load all the groups
	 */
	public int loadAll() throws SQLException {
		return loadGroups(""); // Empty string indicates all records
	}

	/**
	 * Returns the size of the list
	 * @return The size of the list or -1 if the list is null
	 */
	public int size() {
		if (groups == null)
			return -1;
		return groups.size();
	}

	/**
	 * Sets the pointer to the first position in the list
	 * @return True if the list is not null and the pointer was moved to
	 *         position 0
	 */
	public boolean moveFirst() {
		if (groups == null)
			return false;
		position = 0;
		return true;
	}

	/**
	 * Sets the pointer to the next position in the list
	 * @return True if the pointer was incremented by 1
	 */
	public boolean moveNext() {
		if (groups == null)
			return false;
		if (position < (groups.size() - 1)) {
			position++;
			return true;
		} else
			return false;
	}

	/**
	 * Sets the pointer to the previous position in the list
	 * @return True if the pointer was decremented by 1
	 */
	public boolean movePrevious() {
		if (groups == null)
			return false;
		if (position > 0) {
			position--;
			return true;
		} else
			return false;
	}

	/**
	 * Returns the current group pointed to the pointer
	 */
	public Exsynusrgroups current() {
		if (groups == null)
			return null;
		return groups.get(position);
	}

	/**
	 * Sets the pointer to the last position in the list
	 * @return True if the list is not null and pointer was set to the last
	 *         position in the list
	 */
	public boolean moveLast() {
		if (groups == null)
			return false;
		position = groups.size() - 1;
		return true;
	}
}
