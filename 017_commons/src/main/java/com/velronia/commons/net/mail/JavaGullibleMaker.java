package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Properties;

/**
 * Hook for relaxing the JavaMail connection properties.
 */
public class JavaGullibleMaker {

	public JavaGullibleMaker() {
		super();
		// Every construction writes this log entry at level 20000, even though makeGullible
		// changes nothing.
		LoggingFW.log(20000, this, "Initializing gullibility");
	}

	public void makeGullible (Properties props) {
		// Intentionally leaves the given properties unchanged.
	}

 
}
