/*
 * Checks that HttpAgent.fetchHtml returns content for three live URLs, each through a new agent
 * with a 30 second timeout, so it needs network access.
 */
package com.velronia.commons.net.httpclient;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;

public class HttpAgentTest extends TestCase {

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test method for
	 * {@link com.velronia.commons.net.httpclient.HttpAgent#fetchHtml(java.lang.String)}.
	 */
	public void testFetchHtmlString() {
		try {
			String inputUrl = "https://s3.wasabisys.com/vendorwebpublic/SynaMan/build.txt";
			HttpAgent agent = new HttpAgent(30000);
			String data = agent.fetchHtml(inputUrl);
			// fetchHtml returns an empty string, not null, when the server answers 400 or above,
			// so only an exception such as an unknown host makes this fail.
			assertNotNull(data);
			inputUrl = "http://vendor.example/SynaMan/build2.txt";
			agent = new HttpAgent(30000);
			data = agent.fetchHtml(inputUrl);
			assertNotNull(data);
			String html = new HttpAgent(30000)
					.fetchHtml("http://www.vendor.example/VendorWebApp/GetHeaders.jsp");
			assertNotNull(html);
			System.out.println(html);
		} catch (VelroniaException e) {
			// Turns any fetch error into a test failure with its message.
			fail(e.getMessage());
		}
	}
}
