package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.StringUtil;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class IpAddressUtilTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testLongConversion() {
		String a = StringDecoder.decode("");
		String b = StringDecoder.decode("");
		String c = StringDecoder.decode("");
		try {
			long l1 = IpAddressUtil.parseDottedLongStrict(a);
			long l2 = IpAddressUtil.parseDottedLongStrict(b);
			assertEquals(l1, l2);
			long l3 = IpAddressUtil.parseDottedLongStrict(c);
			assertTrue(l3 != l2);

			l2 = IpAddressUtil.parseDottedLongStrict(StringDecoder.decode(""));
			l1 = IpAddressUtil.parseDottedLongStrict(StringDecoder.decode(""));
			assertEquals(l2, l1);

		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	public void testStringLookup() {
		String a;

		a = IpAddressUtil.resolveIpv4Address(a =StringDecoder.decode(""));
		assertNull(a);
		
		a = IpAddressUtil.resolveIpv4Address(a =StringDecoder.decode(""));
		assertNotNull(a);
		assertEquals(StringDecoder.decode(""), a);
		
		a = IpAddressUtil.resolveIpv4Address(a =StringDecoder.decode(""));
		assertNotNull(a);
		assertEquals(StringDecoder.decode(""), a);
		
		a = IpAddressUtil.resolveIpv4Address(a =StringDecoder.decode(""));
		assertNotNull(a);
		assertEquals("", a);
		
	}

	public void testIpToLong() {
		StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		try {
			assertEquals(3221225472L, IpAddressUtil.dottedToLong(StringDecoder.decode("")));
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
		try {
			assertEquals(3232235776L, IpAddressUtil.dottedToLong(StringDecoder.decode("")));
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
		try {
			assertEquals(3232235826L, IpAddressUtil.dottedToLong(StringDecoder.decode("")));
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
		try {
			assertEquals(3232235826L, IpAddressUtil.dottedToLong(StringDecoder.decode("")));
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
	}

	public void testValidation() {

		assertTrue(IpAddressUtil.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		assertFalse(IpAddressUtil.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));

		assertTrue(IpAddressUtil.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		assertTrue(IpAddressUtil.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		assertTrue(IpAddressUtil.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));

		assertFalse(IpAddressUtil.matchesPattern(StringDecoder.decode(""),StringDecoder.decode("")));

		assertTrue(IpAddressUtil.matchesPattern(StringDecoder.decode(""), StringDecoder.decode("")));

		assertFalse(IpAddressUtil.matchesPattern(StringDecoder.decode(""),
				StringDecoder.decode("")));
		
		// Null arguments
		assertFalse(IpAddressUtil.matchesPattern(null,	StringDecoder.decode("")));
		assertFalse(IpAddressUtil.matchesPattern(StringDecoder.decode(""), null));

		assertEquals(StringDecoder.decode(""), IpAddressUtil.normalizeAddress(StringDecoder.decode(""), true));
		assertEquals(StringDecoder.decode(""), IpAddressUtil.normalizeAddress(StringDecoder.decode(""), false));
		
		assertEquals(StringDecoder.decode(""), IpAddressUtil.normalizeAddress(StringDecoder.decode(""), true));
		assertEquals(StringDecoder.decode(""), IpAddressUtil.normalizeAddress(StringDecoder.decode(""), false));

		assertEquals(StringDecoder.decode(""), IpAddressUtil.normalizeAddress(StringDecoder.decode(""), false));
		assertEquals(StringDecoder.decode(""), IpAddressUtil.normalizeAddress(StringDecoder.decode(""), false));
		assertEquals(StringDecoder.decode(""), IpAddressUtil.normalizeAddress(StringDecoder.decode(""), true));
		assertEquals(StringDecoder.decode(""), IpAddressUtil.normalizeAddress(StringDecoder.decode(""), true));
	}
	
	public void testFormatting()	{
		// Case 1
		String a =StringDecoder.decode("");
		String b = new IpAddressUtil().normalizeHost(a);
		assertTrue(StringDecoder.decode("").contains(b));
		
		// Case 2
		a =StringDecoder.decode("");
		b = new IpAddressUtil().normalizeHost(a);
		assertTrue(StringDecoder.decode("").contains(StringUtil.left(b, 4)));

		// Case 3
		a =StringDecoder.decode("");
		b = new IpAddressUtil().normalizeHost(a);
		assertTrue(StringDecoder.decode("").contains(b));

		// Case 4
		a =StringDecoder.decode("");
		b = new IpAddressUtil().normalizeHost(a);
		assertEquals(StringDecoder.decode(""), b); 
		
		// Case 5
		a =StringDecoder.decode("");
		b = new IpAddressUtil().normalizeHost(a);
		assertEquals(StringDecoder.decode(""), b); 
		
		// Case 6
		a =StringDecoder.decode("");
		b = new IpAddressUtil().normalizeHost(a);
		assertEquals(StringDecoder.decode(""), b); 
		
		// Case 7
		a =StringDecoder.decode("");
		b = new IpAddressUtil().normalizeHost(a);
		assertEquals(StringDecoder.decode(""), b);
		
		// Case 8
		a =StringDecoder.decode("");
		b = new IpAddressUtil().normalizeHost(a);
		assertEquals(StringDecoder.decode(""), b);
		
		// Case 9
		a =StringDecoder.decode("");
		b = new IpAddressUtil().normalizeHost(a);
		assertEquals(StringDecoder.decode(""), b);
	}

}
