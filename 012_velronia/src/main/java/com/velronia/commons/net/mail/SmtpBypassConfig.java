package com.velronia.commons.net.mail;

/**
 * Configuration settings related to SMTP Bypass.
 */
public interface SmtpBypassConfig {
	/** 
	 * Magic number for SMTP bypass, read from the smtp.bypass.magic.num system property (default 53)
	 */
	int BYPASS_MAGIC_NUMBER = Integer.parseInt (System.getProperty ("smtp.bypass.magic.num", "53"));
}
