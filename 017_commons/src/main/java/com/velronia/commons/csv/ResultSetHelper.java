package com.velronia.commons.csv;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * A simple interface that helps to convert the data contained inside the ResultSet to CSV
 * </p>
 * 
 */
public interface ResultSetHelper {

	/**
	 * Returns one name per column of the result set.
	 */
	public String[] getColumnNames(ResultSet rs) throws SQLException ;

	/**
	 * Converts the row at the current cursor position to strings; I/O failures also propagate.
	 */
	public String[] getColumnValues(ResultSet rs) throws SQLException, IOException;

}
