package com.velronia.commons.util.net.smtp.relay;

/**
 * These methods are called synchronously by SmtpLogBroadcaster, so they
 * should return quickly.
 *
 */
public interface SmtpLogListener {
	/**
	 * Each line arrives already prefixed with a timestamp and " - ".
	 */
	public void onInfo(String line);
	public void onError(String line);
}
