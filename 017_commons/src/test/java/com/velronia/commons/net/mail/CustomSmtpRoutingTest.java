/*
 * Checks custom SMTP route selection against a routing file in a sibling MailServer config folder,
 * asserting which server, or null, each sender and recipient pair yields.
 */
package com.velronia.commons.net.mail;

import junit.framework.TestCase;

public class CustomSmtpRoutingTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testGetSmtpServer() {
		// Must be set before the first getInstance call, because the singleton reads the file only
		// once.
		System.setProperty("custom.smtp.routing.folder", "../MailServer/config/");
		String to = "someone@hotmail.com";
		String from = "sales@vendor.example";
		// These starting values are overwritten before any lookup.
		String expected = null;
		
		to = "support@vendor.example";
		from = "sales@example.com";
		String actual = CustomSmtpRouting.getInstance().getSmtpServer(to, from);
		assertTrue(actual.endsWith(":587"));
		expected = "203.0.113.167 203.0.113.165 203.0.113.166";
		// Dropping the last four characters removes :587, leaving a host that must be one of the
		// three listed addresses.
		assertTrue(expected.contains(actual.substring(0, actual.length()-4)));
		
		to = "support@vendor.example";
		from = "sales@vendor.example";
		actual = CustomSmtpRouting.getInstance().getSmtpServer(to, from);
		expected = null;
		// Sender and recipient share a domain, so no route applies.
		assertEquals(expected, actual);
		
		to = "mary@example1.com";
		from = "john@sender.example";
		actual = CustomSmtpRouting.getInstance().getSmtpServer(to, from);
		expected = "10.11.12.229:2255";
		assertEquals(expected, actual);

		to = "atester@example.com";
		from = "support@customer.example";
		actual = CustomSmtpRouting.getInstance().getSmtpServer(to, from);
		// The port is optional in the result: this route yields a bare address, while the previous
		// one carried :2255.
		expected = "10.11.12.229";
		assertEquals(expected, actual);

		
		to = "someone@hotmail.com";
		from = "sales@vendor.example";
		actual = CustomSmtpRouting.getInstance().getSmtpServer(to, from);
		expected = "203.0.113.7";
		assertEquals(expected, actual);

		to = "user@person.example";
		from = "sales@vendor.example";
		// Unlike the hotmail case, this sender and recipient pair gets no server from the routing
		// file.
		actual = CustomSmtpRouting.getInstance().getSmtpServer(to, from);
		expected = null;
		assertEquals(expected, actual);
		
		
		to = "tester@example.com";
		from = "sales@vendor.example";
		actual = CustomSmtpRouting.getInstance().getSmtpServer(to, from);
		expected = null;
		assertEquals(expected, actual);

		to = "tester@example.com";
		from = "support@product.example";
		actual = CustomSmtpRouting.getInstance().getSmtpServer(to, from);
		expected = null;
		assertEquals(expected, actual);

		to = "atester@example.com";
		from = "support@product.example";
		actual = CustomSmtpRouting.getInstance().getSmtpServer(to, from);
		expected = "203.0.113.7";
		assertEquals(expected, actual);
		
		
		
	}

}
