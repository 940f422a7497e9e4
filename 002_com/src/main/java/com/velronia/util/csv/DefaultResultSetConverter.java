/*
 * Turns the current row of a JDBC ResultSet, or its column names, into a String array for
 * CsvWriter, one element per column in column order. getRowValues reads each column's SQL type
 * from the metadata, and getValueAsString picks a reading method for that type. Some helpers
 * return null for SQL NULL, but getValueAsString maps any null to an empty string, so row arrays
 * never contain null.
 */
package com.velronia.util.csv;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * A converter to take data from a resultset and turn it into a string array for
 * use with CsvWriter.
 *
 */
public class DefaultResultSetConverter implements ResultSetConverter {

	/**
	 * Number of characters read from a CLOB per read call; readClob loops until the stream ends,
	 * so this bounds each chunk, not the length of the value.
	 */
	public static final int CLOB_BUFFER_SIZE = 2048;

	/**
	 * These literals match the java.sql.Types values for NVARCHAR, NCHAR, LONGNVARCHAR and NCLOB,
	 * so they can serve as case labels in the switch below.
	 */
	private static final int NVARCHAR_TYPE = -9;
	private static final int NCHAR_TYPE = -15;
	private static final int LONGNVARCHAR_TYPE = -16;
	private static final int NCLOB_TYPE = 2011;

	/**
	 * {@inheritDoc}
	 */
	public String[] getColumnNames (ResultSet resultset) throws SQLException {
		List<String> names = new ArrayList<String> ();
		ResultSetMetaData metadata = resultset.getMetaData ();
		// JDBC numbers columns from 1, hence i + 1 while the loop counts from 0.
		for (int i = 0; i < metadata.getColumnCount (); i++) {
			names.add (metadata.getColumnName (i + 1));
		}
		return names.toArray (new String[names.size ()]);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getRowValues (ResultSet resultset) throws SQLException, IOException {
		List<String> values = new ArrayList<String> ();
		ResultSetMetaData metadata = resultset.getMetaData ();
		for (int i = 0; i < metadata.getColumnCount (); i++) {
			values.add (getValueAsString (resultset, metadata.getColumnType (i + 1), i + 1));
		}
		return values.toArray (new String[values.size ()]);
	}

	private String getValueAsString (ResultSet resultset, int columnType, int i) throws SQLException, IOException {
		Object obj = null;
		String value = "";
		// Any type not listed, such as binary or array columns, falls to default and is written as
		// an empty string.
		switch (columnType) {
			case Types.BIT:
			case Types.JAVA_OBJECT:
				obj = resultset.getObject (i);
				value = objectToString (obj);
				break;
			case Types.BOOLEAN:
				// getBoolean returns false for SQL NULL, so a NULL boolean column is written as
				// false rather than left empty.
				boolean boolValue = resultset.getBoolean (i);
				value = Boolean.valueOf (boolValue).toString ();
				break;

			case Types.CHAR:
			case NCHAR_TYPE:
			case LONGNVARCHAR_TYPE:
			case NVARCHAR_TYPE:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				obj = resultset.getString (i);
				value = (String) obj;
				break;

			case Types.BIGINT:
				value = getLongValue (resultset, i);
				break;
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.NUMERIC:
			case Types.REAL:
				BigDecimal bg = resultset.getBigDecimal (i);
				value = bigDecimalToString (bg);
				break;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				value = getIntValue (resultset, i);
				break;
			case Types.DATE:
				value = getDateString (resultset, i);
				break;

			case NCLOB_TYPE:
			case Types.CLOB:
				Clob clob = resultset.getClob (i);
				if (clob != null) {
					value = readClob (clob);
				}
				break;

			case Types.TIME:
				value = timeToString (resultset.getTime (i));
				break;

			case Types.TIMESTAMP:
				value = formatTimestamp (resultset.getTimestamp (i));
				break;
			default:
				value = "";
		}
		if (value == null) {
			value = "";
		}
		return value;
	}

	private String getIntValue (ResultSet resultset, int i) throws SQLException {
		String value;
		int intValue = resultset.getInt (i);
		// wasNull must follow getInt directly, because getInt yields 0 for SQL NULL; without this
		// check, NULL and 0 would both be written as 0.
		if (resultset.wasNull ()) {
			value = "";
		} else {
			value = Integer.toString (intValue);
		}
		return value;
	}

	private String getLongValue (ResultSet resultset, int i) throws SQLException {
		String value;
		long longValue = resultset.getLong (i);
		if (resultset.wasNull ()) {
			value = "";
		} else {
			value = Long.toString (longValue);
		}
		return value;
	}

	private String getDateString (ResultSet resultset, int i) throws SQLException {
		String value;
		Date date = resultset.getDate (i);
		if (date != null) {
			SimpleDateFormat df = new SimpleDateFormat (StringDecoder.decode (""));
			value = df.format (date);
		} else {
			value = null;
		}
		return value;
	}

	private String objectToString (Object obj) {
		if (obj == null) return "";
		return String.valueOf (obj);
	}

	private String bigDecimalToString (BigDecimal bg) {
		if (bg == null) return "";
		return bg.toString ();
	}

	private String formatTimestamp (Timestamp timestamp) {
		// The formatter is created before the null check; the null returned for a missing
		// timestamp becomes an empty string in getValueAsString.
		SimpleDateFormat sdf2 = new SimpleDateFormat (StringDecoder.decode (""));
		if (timestamp == null) return null;
		return sdf2.format (timestamp);
	}

	private String timeToString (Time tm) {
		if (tm == null) {
			return null;
		} else {
			return tm.toString ();
		}
	}

	private static String readClob (Clob clob) throws SQLException, IOException {
		// The builder is presized from the CLOB's reported length cast to int; each append copies
		// only charsRead characters, so a short final chunk adds no stale buffer contents.
		StringBuilder stringBuilder = new StringBuilder ((int) clob.length ());
		Reader reader = clob.getCharacterStream ();
		char[] buffer = new char[CLOB_BUFFER_SIZE];
		int charsRead = 0;
		while ((charsRead = reader.read (buffer, 0, buffer.length)) != -1) {
			stringBuilder.append (buffer, 0, charsRead);
		}

		return stringBuilder.toString ();
	}

}
