/*
 * JUnit 3 test that builds HostPort objects from decoded host/port strings with a default port of
 * 25. It checks the host and port each one holds after parsing.
 */
package com.velronia.commons.util.net.smtp;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class MailboxParserTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testMailboxParsing () {

		HostPort hp = null;
		// The test reads the package-private host and port fields directly, which works only
		// because it sits in the same package.
		assertEquals (StringDecoder.decode(""),(hp = new HostPort (StringDecoder.decode(""), 25)).host);
		// The port is compared as text by joining it to an empty string. When parsing fails, the
		// constructor keeps the default 25 and the whole input as host.
		assertEquals (StringDecoder.decode(""),""+hp.port);
		
		assertEquals (StringDecoder.decode(""),(hp = new HostPort (StringDecoder.decode(""), 25)).host);
		assertEquals (StringDecoder.decode(""),""+hp.port);
		
		assertEquals (StringDecoder.decode(""),(hp = new HostPort (StringDecoder.decode(""), 25)).host);
		assertEquals (StringDecoder.decode(""),""+hp.port);

		assertEquals (StringDecoder.decode(""),(hp = new HostPort (StringDecoder.decode(""), 25)).host);
		assertEquals (StringDecoder.decode(""),""+hp.port);
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
