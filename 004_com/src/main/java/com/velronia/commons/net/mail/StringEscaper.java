package com.velronia.commons.net.mail;

/**
 * The interface that forms the basis for all escaping mechanisms.
 *
 */
public interface StringEscaper {
	
	/**
	 * Returns the escaped version of the value supplied.
	 *
	 * @param Pvalue The string to be escaped
	 * @return The escaped version of the value supplied. The original value is never modified, even if there is nothing to escape, in which case, a copy 
	 * of the original value is returned.
	 * @see #unescape(String)
	 */
	public String escape(String Pvalue);

	/**
	 * Returns the un-escaped version of the string value that had been pre-escaped using the {@link #escape(String)} method.	 
	 * The implementation should make every reasonable effort to ensure that the functionality of {@link #unescape(String)} method
	 * returns a null, when a legit string that was not escaped by the current instance of <code>StringEscaper</code> is
	 * passed to {@link #unescape(String)} method
	 * 
	 * @param Pvalue The original string - apparently escaped before
	 * @return The string that is equal to the input string before the escaping was done. If the original string is null, then the
	 * method returns null.
	 */
	public String unescape(String Pvalue);
}
