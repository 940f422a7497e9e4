/*
 * JUnit 3 test case whose one test runs a whois query through WhoisClient and prints the reply; it
 * passes whenever the query returns without throwing.
 */
package com.velronia.commons.util.net;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class LocalDnsResolverTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Queries whois and prints the result.
	 */
	public void testResolve() {
		final WhoisClient wc = new WhoisClient();
		final String res = wc.whoisQuery(StringDecoder.decode(""), null); //$NON-NLS-1$
		// Output goes to standard output only, so the result is never compared against an expected
		// value.
		System.out.println(res);
	}

}
