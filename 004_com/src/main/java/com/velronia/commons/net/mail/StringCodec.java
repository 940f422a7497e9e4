package com.velronia.commons.net.mail;

/**
 * The interface that forms the basis for all encoding mechanisms. What is encoding to one can be decoding to another, so we will
 * have both in one interface
 *
 */
public interface StringCodec {
	
	/**
	 * Returns the encoded version of the value supplied.
	 *
	 * @param Pvalue The string to be encoded
	 * @return The encoded version of the value supplied. The original value is never modified, even if there is nothing to encode, in which case, a copy 
	 * of the original value is returned.
	 * @see #decode(String)
	 */
	public String encode(String Pvalue);

	/**
	 * Returns the decoded version of the string value that had been pre-encoded using the {@link #encode(String)} method.	 
	 * The implementation should make every reasonable effort to ensure that the functionality of {@link #decode(String)} method
	 * returns a null, when a legit string that was not encoded by the current instance of <code>StringCodec</code> is
	 * passed to {@link #decode(String)} method
	 * 
	 * @param Pvalue The original string - apparently encoded before
	 * @return The string that is equal to the input string before the encoding was done. If the original string is null, then the
	 * method returns null.
	 */
	public String decode(String Pvalue);
}
