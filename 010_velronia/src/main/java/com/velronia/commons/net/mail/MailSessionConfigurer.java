/*
 * Takes a Properties object in configure and leaves it unchanged; constructing one only writes a
 * single log entry.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Properties;

import unnamed.StringDecoder;

public class MailSessionConfigurer {

	public MailSessionConfigurer() {
		LoggingFW.log(20000, this, StringDecoder.decode(""));
	}

	public void configure(Properties prop) {
		// No properties are changed by default
	}
}
