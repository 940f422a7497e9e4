/*
 * Logs one decoded message through LoggingFW, with code 20000, each time an instance is created.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Properties;

public class MailConfigurator {
	public MailConfigurator() {
		LoggingFW.log(
				20000,
				this,
				unnamed.StringDecoder.decode(""));
	}


	public void configure(Properties prop) {
	}
}
