package com.velronia.util.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A very simple CSV writer.
 *
 */
public class CsvWriter implements Closeable {

	/** The character used for escaping quotes. */
	public static final char DEFAULT_ESCAPE_CHARACTER = '"';
	/** The default separator to use if none is supplied to the constructor. */
	public static final char DEFAULT_SEPARATOR = ',';
	/**
	 * The default quote character to use if none is supplied to the
	 * constructor.
	 */
	public static final char DEFAULT_QUOTE_CHARACTER = '"';
	/**
	 * The quote constant to use when you wish to suppress all quoting.
	 */
	public static final char NO_QUOTE_CHARACTER = '\u0000';

	/**
	 * The escape constant to use when you wish to suppress all escaping.
	 */
	public static final char NO_ESCAPE_CHARACTER = '\u0000';

	/** Default line terminator. */
	public static final String DEFAULT_LINE_END = "\n";

	public static final int INITIAL_BUFFER_SIZE = 128;

	private PrintWriter printWriter;
	private Writer writer;

	private char separator;
	private char quotechar;
	private char escapechar;
	private String lineEnd;

	private ResultSetConverter converter = new DefaultResultSetConverter ();

	/**
	 * Constructs CsvWriter using a comma for the separator.
	 * 
	 * @param writer
	 *            the writer to an underlying CSV source.
	 */
	public CsvWriter (Writer writer) {
		this (writer, DEFAULT_SEPARATOR);
	}

	/**
	 * Constructs CsvWriter with supplied separator.
	 * 
	 * @param writer
	 *            the writer to an underlying CSV source.
	 * @param separator
	 *            the delimiter to use for separating entries.
	 */
	public CsvWriter (Writer writer, char separator) {
		this (writer, separator, DEFAULT_QUOTE_CHARACTER);
	}

	/**
	 * Constructs CsvWriter with supplied separator and quote char.
	 * 
	 * @param writer
	 *            the writer to an underlying CSV source.
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quotechar
	 *            the character to use for quoted elements
	 */
	public CsvWriter (Writer writer, char separator, char quotechar) {
		this (writer, separator, quotechar, DEFAULT_ESCAPE_CHARACTER);
	}

	/**
	 * Constructs CsvWriter with supplied separator, quote char, escape
	 * character and line ending string.
	 * 
	 * @param writer
	 *            the writer to an underlying CSV source.
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quotechar
	 *            the character to use for quoted elements
	 * @param lineEnd
	 *            the line feed terminator to use
	 */
	public CsvWriter (Writer writer, char separator, char quotechar, String lineEnd) {
		this (writer, separator, quotechar, DEFAULT_ESCAPE_CHARACTER, lineEnd);
	}

	/**
	 * Constructs CsvWriter with supplied separator, quote char, escape
	 * character and line ending string.
	 * 
	 * @param writer
	 *            the writer to an underlying CSV source.
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quotechar
	 *            the character to use for quoted elements
	 * @param escapechar
	 *            the character to use for escaping a separator or quote
	 */
	public CsvWriter (Writer writer, char separator, char quotechar, char escapechar) {
		this (writer, separator, quotechar, escapechar, DEFAULT_LINE_END);
	}

	/**
	 * Constructs CsvWriter with supplied separator, quote char, escape
	 * character and line ending string.
	 * 
	 * @param writer
	 *            the writer to an underlying CSV source.
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quotechar
	 *            the character to use for quoted elements
	 * @param escapechar
	 *            the character to use for escaping a separator or quote
	 * @param lineEnd
	 *            the line feed terminator to use
	 */
	public CsvWriter (Writer writer, char separator, char quotechar, char escapechar,
			String lineEnd) {
		this.writer = writer;
		printWriter = new PrintWriter (writer);
		this.separator = separator;
		this.quotechar = quotechar;
		this.escapechar = escapechar;
		this.lineEnd = lineEnd;
	}

	public void setResultSetConverter (ResultSetConverter resultSetConverter) {
		converter = resultSetConverter;
	}

	/**
	 * Writes the next line to the file.
	 * 
	 * @param nextLine
	 *            a string array with each comma-separated element as a separate
	 *            entry.
	 */
	public void writeNext (String[] nextLine) {
		if (nextLine == null)
			return;

		StringBuilder sb = new StringBuilder (INITIAL_BUFFER_SIZE);
		for (int i = 0; i < nextLine.length; i++) {

			if (i != 0) {
				sb.append (separator);
			}

			String nextElement = nextLine[i];
			if (nextElement == null)
				continue;

			if (quotechar != NO_QUOTE_CHARACTER) sb.append (quotechar);
			sb.append (needsQuoting (nextElement) ? escape (nextElement) : nextElement);
			if (quotechar != NO_QUOTE_CHARACTER) sb.append (quotechar);
		}

		sb.append (lineEnd);
		printWriter.write (sb.toString ());
	}

	private boolean needsQuoting (String s) {
		boolean quote = false;
		// Check for internal quote characters.
		if (s.indexOf (quotechar) != -1) quote = true;
		// Check for internal escape characters.
		if (s.indexOf (escapechar) != -1) quote = true;
		return quote;
	}

	protected StringBuilder escape (String nextElement) {
		StringBuilder sb = new StringBuilder (INITIAL_BUFFER_SIZE);
		for (int j = 0; j < nextElement.length (); j++) {
			char nextChar = nextElement.charAt (j);
			if (escapechar != NO_ESCAPE_CHARACTER && nextChar == quotechar) {
				sb.append (escapechar).append (nextChar);
			} else if (escapechar != NO_ESCAPE_CHARACTER && nextChar == escapechar) {
				sb.append (escapechar).append (nextChar);
			} else {
				sb.append (nextChar);
			}
		}
		return sb;
	}

	/**
	 * Writes the entire list to the file.
	 * 
	 * @param allLines
	 *            a List of string arrays, with each string array representing a
	 *            line of the CSV file.
	 */
	public void writeAll (List<String[]> allLines) {
		for (String[] line : allLines) {
			writeNext (line);
		}
	}

	/**
	 * Writes the entire file to the CSV.
	 * 
	 * @param resultset
	 *            The resultset
	 * @param includeHeaders
	 *            True if header lines (with the column names) should be
	 *            included.
	 */
	public void writeAll (ResultSet resultset, boolean includeHeaders) throws SQLException, IOException {
		if (includeHeaders) {
			writeColumnNames (resultset);
		}

		while (resultset.next ()) {
			writeNext (converter.getRowValues (resultset));
		}
	}

	/**
	 * @return True if an error occured while writing.
	 */
	public boolean hasError () {
		return printWriter.checkError ();
	}

	protected void writeColumnNames (ResultSet resultset) throws SQLException {
		writeNext (converter.getColumnNames (resultset));
	}

	public void close () throws IOException {
		flush ();
		printWriter.close ();
		writer.close ();
		
	}

	public void flush () throws IOException {
		printWriter.flush ();
	}
}
