package com.velronia.commons.net.mail;

public interface MessageFilter {

	/**
	 * <code>accept</code>
	 * <br>
	 *       This method is meant to determine whether message should be processed
	 * further.
	 * @return
	 * true if message should be processed
	 * false if message should not be processed
	 */
	public boolean accept (
			final String envelopFrom,
			final String envelopTo,
			final String subject,
			final String headers,
			final String body);
}
