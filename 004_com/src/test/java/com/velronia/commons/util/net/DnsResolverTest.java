/*
 * JUnit 3 tests of the LocalDnsResolver singleton, covering local resolution, MX lookup and
 * host-to-IP resolution. setUp sets a system property before each test, and tearDown leaves it in
 * place.
 */
package com.velronia.commons.util.net;

import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class DnsResolverTest extends TestCase {

	public void testContainsAddress() {
		String input = StringDecoder.decode("");
		String resolved = LocalDnsResolver.getInstance().resolveLocal(input, false);
		System.out.println(resolved);

		assertTrue( resolved.equals(StringDecoder.decode("")) || resolved.equals(StringDecoder.decode(""))); 
	}

	public void testSubnetMatch() {
		// Exactly one MX record is expected for the queried name.
		List mxRecords = LocalDnsResolver.getInstance().getMxRecords(StringDecoder.decode(""));
		assertNotNull(mxRecords);
		assertEquals(1, mxRecords.size());
	}

	public void testIpToLong() {
		String host = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""),
				LocalDnsResolver.getInstance().resolveHostToIp(host));
		// Java evaluates arguments left to right, so host is reassigned before resolveHostToIp
		// runs, and the check is that this input resolves to itself.
		assertEquals(host = StringDecoder.decode(""), LocalDnsResolver.getInstance().resolveHostToIp(host));
		assertEquals(host = StringDecoder.decode(""), LocalDnsResolver.getInstance().resolveHostToIp(host));

		assertEquals(StringDecoder.decode(""),
				LocalDnsResolver.getInstance().resolveHostToIp(StringDecoder.decode("")));
	}

	protected void setUp() throws Exception {
		super.setUp();
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
