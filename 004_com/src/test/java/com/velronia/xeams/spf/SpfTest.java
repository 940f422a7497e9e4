/*
 * JUnit test that first checks a fixed address string is not treated as IPv6, then runs four SPF
 * checks through the shared SpfChecker. Only the second check's result is asserted; the others are
 * printed.
 */
package com.velronia.xeams.spf;

import org.apache.james.jspf.core.Inet6Util;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs SPF checks through {@link SpfChecker}.
 */
public class SpfTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testSpfCheck() {
		
		boolean isIpV6 = Inet6Util.isValidIP6Address(unnamed.h.k(""));
		Assert.assertFalse(isIpV6);
		
		// DefaultSPF performs real DNS queries, so these results depend on network access and on
		// the published records at that time.
		SpfResult sResult = SpfChecker.getInstance().check(unnamed.h.k(""), unnamed.h.k(""), unnamed.h.k(""));
		System.out.println (unnamed.h.k("") + sResult.getResult() + unnamed.h.k("") + sResult.getHeaderText() );
		
		sResult = SpfChecker.getInstance().check(unnamed.h.k(""), unnamed.h.k(""), unnamed.h.k(""));
		Assert.assertEquals(sResult.getResult(), "");

		
		sResult = SpfChecker.getInstance().check(unnamed.h.k(""), unnamed.h.k(""), "");
		System.out.println (unnamed.h.k("") + sResult.getResult() + unnamed.h.k("") + sResult.getHeaderText() );
		
		sResult = SpfChecker.getInstance().check(unnamed.h.k(""), unnamed.h.k(""), "");
		System.out.println (unnamed.h.k("") + sResult.getResult() + unnamed.h.k("") + sResult.getHeaderText() );
	}
}
