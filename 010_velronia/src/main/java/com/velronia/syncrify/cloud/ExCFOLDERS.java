/*
 * Adds to DaoCFOLDERS a CSV export of a folder row and a lookup of a folder by its relative path.
 * fetchByRelPath follows the same steps as fetchByPk, binding the path instead of the key and
 * filling the fields through fillFromResultSet.
 */
package com.velronia.syncrify.cloud;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class ExCFOLDERS extends DaoCFOLDERS {
	public ExCFOLDERS() {
	}

	public ExCFOLDERS(Connection connection) {
		super(connection);
	}

	public String saveToCSV() {
		String separator = StringDecoder.decode("");
		// quote is empty here, so the two values are joined only by the separator, with no
		// trailing separator.
		String quote = "" + "";

		return quote + this.FOLDERID + quote + separator + quote + this.RELPATH + quote;
	}

	public boolean fetchByRelPath(String relPath) throws SQLException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		boolean found = false;
		if (this.readOnly)
			return false;

		if (this.dbConn == null)
			return false;

		try {
			statement = this.dbConn
					.prepareStatement(StringDecoder.decode(""));
			// A null path is bound as SQL NULL of type VARCHAR (java.sql.Types value 12).
			if (relPath == null)
				statement.setNull(1, 12);
			else
				statement.setString(1, relPath);

			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				fillFromResultSet(resultSet);
				found = true;
			}
		} catch (SQLException e) {
			this.valid = false;
			this.dirty = false;
			throw e;
		} finally {
			try {
				if (resultSet != null)
					resultSet.close();

				if (statement != null) {
					statement.close();
				}
			} catch (SQLException ignored) {
			}
		}
		// As in fetchByPk, valid becomes true whether or not a row matched; only the return value
		// tells the two cases apart.
		this.valid = true;
		this.dirty = false;
		return found;
	}
}
