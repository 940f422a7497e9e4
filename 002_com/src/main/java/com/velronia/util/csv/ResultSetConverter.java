package com.velronia.util.csv;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Converts the data of a result set to string arrays for use with CsvWriter.
 * 
 * @see DefaultResultSetConverter
 *
 */
public interface ResultSetConverter {

	/**
	 * Gets the column names from the result set. This is generally all the
	 * column names, but some implementations may modify this.
	 * 
	 * @param resultset
	 *            The ResultSet to get column names from.
	 * @return An array of Strings with column names.
	 * @throws SQLException
	 *             if the ResultSetMetaData cannot be obtained.
	 */
	public abstract String[] getColumnNames (ResultSet resultset) throws SQLException;

	/**
	 * Converts the current row in the result set to an array of Strings. This
	 * is generally all the values in the row, but some implementations may
	 * modify this.
	 * 
	 * @param resultset
	 *            The ResultSet to get the values from.
	 * @return An array of Strings of all the values from the current row in the
	 *         ResultSet.
	 * @throws SQLException
	 *             if any SQL error occurs.
	 * @throws IOException
	 */
	public abstract String[] getRowValues (ResultSet resultset) throws SQLException, IOException;

}
