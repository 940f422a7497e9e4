package com.velronia.util.csv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * A very simple CSV parser. This just implements splitting a single CSV line 
 * into separate elements.
 * 
 */
public class CsvParser {

	/** The default separator to use if none is supplied to the constructor. */
	public static final char DEFAULT_SEPARATOR = ',';

	/**
	 * The default quote character to use if none is supplied to the
	 * constructor.
	 */
	public static final char DEFAULT_QUOTE_CHARACTER = '"';

	/** The character used for escaping quotes. */
	public static final char DEFAULT_ESCAPE_CHARACTER = '\\';

	/** The default value for quote handling when parsing. */
	public static final boolean DEFAULT_STRICT_QUOTES = false;

	/**
	 * The default value of whether to ignore leading whitespace in front of
	 * quote characters,
	 */
	public static final boolean DEFAULT_IGNORE_LEADING_WHITESPACE = true;

	/**
	 * This is the "null" character - if a value is set to this then it is
	 * ignored.
	 */
	public static final char NULL_CHARACTER = '\0';

	/** Initial buffer size. */
	public static final int INITIAL_BUFFER_SIZE = 128;

	private final char separator;
	private final char quotechar;
	private final char escapechar;
	private final boolean ignoreQuotations;
	private final boolean ignoreLeadingWhitespace;

	private String pendingLine = null;

	private boolean inField = false;

	/** Constructs CsvParser using a comma for the separator. */
	public CsvParser () {
		this (DEFAULT_SEPARATOR, DEFAULT_QUOTE_CHARACTER, DEFAULT_ESCAPE_CHARACTER);
	}

	/**
	 * Constructs CsvParser allowing the user to override the separator.
	 * 
	 * @param separator
	 *            the delimiter to use for separating entries.
	 */
	public CsvParser (char separator) {
		this (separator, DEFAULT_QUOTE_CHARACTER, DEFAULT_ESCAPE_CHARACTER);
	}

	/**
	 * Constructs CsvParser allowing the user to override the separator and
	 * quote character.
	 * 
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quotechar
	 *            the character to use for quoted elements
	 */
	public CsvParser (char separator, char quotechar) {
		this (separator, quotechar, DEFAULT_ESCAPE_CHARACTER);
	}

	/**
	 * Constructs CsvParser allowing the user to override the separator, quote
	 * character and escape character.
	 * 
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quotechar
	 *            the character to use for quoted elements
	 * @param escapechar
	 *            the character to use for escaping quotechars or escapechars
	 */
	public CsvParser (char separator, char quotechar, char escapechar) {
		this (separator, quotechar, escapechar, DEFAULT_STRICT_QUOTES);
	}

	/**
	 * Constructs CsvParser allowing the user to override the separator, quote
	 * character, escape character and ignore quotations mode.
	 * 
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quotechar
	 *            the character to use for quoted elements
	 * @param escapechar
	 *            the character to use for escaping quotechars or escapechars
	 * @param ignoreQuotations
	 *            if true characters outside the quotes are ignored
	 */
	public CsvParser (char separator, char quotechar, char escapechar, boolean ignoreQuotations) {
		this (separator, quotechar, escapechar, ignoreQuotations, DEFAULT_IGNORE_LEADING_WHITESPACE);
	}

	/**
	 * Constructs CsvParser allowing the user to override the separator, quote
	 * character, escape character and ignore quotations mode.
	 * 
	 * @param separator
	 *            the delimiter to use for separating entries
	 * @param quotechar
	 *            the character to use for quoted elements
	 * @param escapechar
	 *            the character to use for escaping quotechars or escapechars
	 * @param ignoreQuotations
	 *            if true characters outside the quotes are ignored
	 * @param ignoreLeadingWhiteSpace
	 *            if true white space outside the quote is ignored
	 */
	public CsvParser (char separator, char quotechar, char escapechar, boolean ignoreQuotations,
			boolean ignoreLeadingWhiteSpace) {
		if (hasDuplicateChars (separator, quotechar, escapechar)) {
			throw new UnsupportedOperationException (StringDecoder.decode (""));
		}
		if (separator == NULL_CHARACTER) {
			throw new UnsupportedOperationException (StringDecoder.decode (""));
		}
		this.separator = separator;
		this.quotechar = quotechar;
		this.escapechar = escapechar;
		this.ignoreQuotations = ignoreQuotations;
		this.ignoreLeadingWhitespace = ignoreLeadingWhiteSpace;
	}

	private boolean hasDuplicateChars (char separator, char quote, char escape) {
		if (isSameNonNull (separator, quote) || isSameNonNull (separator, escape)
				|| isSameNonNull (quote, escape)) {
			return true;
		}
		return false;
	}

	private boolean isSameNonNull (char c1, char c2) {
		if (c1 != NULL_CHARACTER && c1 == c2) {
			return true;
		}
		return false;
	}

	/**
	 * Parses an incoming String and returns an array of elements.
	 * 
	 * @param nextLine
	 *            the string to parse
	 * @return the comma-tokenized list of elements, or null if nextLine is null
	 * @throws IOException
	 *             if bad things happen during the read
	 */
	public String[] parseLine (String nextLine) throws IOException {
		return parseLineInternal (nextLine, false);
	}

	/**
	 * Parses an incoming String and returns an array of elements.
	 * 
	 * @param nextLine
	 *            the string to parse
	 * @return the comma-tokenized list of elements, or null if nextLine is null
	 * @throws IOException
	 *             if bad things happen during the read
	 */
	public String[] parseLineMulti (String nextLine) throws IOException {
		return parseLineInternal (nextLine, true);
	}

	/**
	 * Parses an incoming String and returns an array of elements.
	 * 
	 * @param nextLine
	 *            the string to parse
	 * @param multi
	 *            allows multiline record flag.
	 * @return the comma-tokenized list of elements, or null if nextLine is null
	 * @throws IOException
	 *             if bad things happen during the read
	 */
	private String[] parseLineInternal (String nextLine, boolean multi) throws IOException {

		if (!multi && pendingLine != null) {
			pendingLine = null;
		}

		if (nextLine == null) {
			if (pendingLine != null) {
				String s = pendingLine;
				pendingLine = null;
				return new String[] { s };
			} else {
				return null;
			}
		}

		List<String> tokensOnThisLine = new ArrayList<String> ();
		StringBuilder sb = new StringBuilder (INITIAL_BUFFER_SIZE);
		boolean inQuotes = false;
		if (multi && pendingLine != null) {
			sb.append (pendingLine);
			pendingLine = null;
			inQuotes = true;
		}
		for (int i = 0; i < nextLine.length (); i++) {

			char c = nextLine.charAt (i);
			if (c == escapechar) {
				if (isEscapedCharacter (nextLine, (inQuotes || inField), i)) {
					sb.append (nextLine.charAt (i + 1));
					i++;
				}
			} else if (c == quotechar) {
				if (isEscapedQuote (nextLine, inQuotes || inField, i)) {
					sb.append (nextLine.charAt (i + 1));
					i++;
				} else {
					// quote inside a field, not next to a separator
					if (!ignoreQuotations && i > 2 && nextLine.charAt (i - 1) != separator
							&& nextLine.length () > (i + 1) && nextLine.charAt (i + 1) != separator) {
						if (ignoreLeadingWhitespace && sb.length () > 0 && isWhitespaceOnly (sb)) {
							sb.setLength (0);
						} else {
							sb.append (c);
						}
					}
					inQuotes = !inQuotes;
				}
				inField = !inField;
			} else if (c == separator && !inQuotes) {
				tokensOnThisLine.add (sb.toString ());
				sb.setLength (0); // start work on next token
				inField = false;
			} else {
				if (!ignoreQuotations || inQuotes) {
					sb.append (c);
					inField = true;
				}
			}
		}
		// line is done - check status
		if (inQuotes) {
			if (multi) {
				// continuing multi-line record (quoted string with newline
				// continues beyond the end of line)
				sb.append ("\n");
				pendingLine = sb.toString ();
				sb = null; // this partial line will become much bigger
			} else {
				throw new IOException (StringDecoder.decode (""));
			}
		}

		if (sb != null) { // sb will be null if we have a partial line
												// waiting
			tokensOnThisLine.add (sb.toString ());
		}
		return (String[]) tokensOnThisLine.toArray (new String[tokensOnThisLine.size ()]);

	}

	protected boolean isWhitespaceOnly (CharSequence sb) {
		boolean isWhitespace = true;
		int i = 0;
		while (i < sb.length () && isWhitespace) {
			isWhitespace = Character.isWhitespace (sb.charAt (i));
			i++;
		}
		return isWhitespace;
	}

	protected boolean isEscapedCharacter (String nextLine, boolean insideQuotes, int i) {
		if (insideQuotes) {
			return (nextLine.length () > (i + 1)) && // there is indeed another
																								// character
																								// to check.
					(nextLine.charAt (i + 1) == quotechar || nextLine.charAt (i + 1) == escapechar);
		}
		return false;
	}

	/**
	 * precondition: the current character is a quote or an escape
	 * 
	 * @param nextLine
	 *            the current line
	 * @param insideQuotes
	 *            true if the current context is quoted
	 * @param i
	 *            current index in line
	 * @return true if the following character is a quote
	 */
	private boolean isEscapedQuote (String nextLine, boolean insideQuotes, int i) {
		return insideQuotes // we are in quotes, therefore there can be escaped
												// quotes in here.
				&& nextLine.length () > (i + 1) // there is indeed another
																				// character to check.
				&& nextLine.charAt (i + 1) == quotechar;
	}

	/**
	 * @return true if something was left over from last call(s)
	 */
	public boolean hasPendingLine () {
		if (pendingLine != null) {
			return true;
		}
		return false;
	}
}
