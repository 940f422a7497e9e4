package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;

import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class LookupTest extends TestCase {

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testLookup() {

		assertTrue(SearchCriteria.getInstance().isAvailable());
		
		String recname = StringDecoder.decode(""); 
		List<String> lst = SearchCriteria.getInstance().lookup(null, recname, StringDecoder.decode(""));
		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		for (String string : lst) {
			System.out.println(string);
		}

		System.out.println("");
		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		
		String[] servers = { StringDecoder.decode("") };
		lst = DnsResolver.getInstance().lookupAll(null, recname, servers);

		for (String string : lst) {
			System.out.println(string);
		}
		System.out.println("");
		System.out.println("");
			
		recname = StringDecoder.decode("");
		
		lst = SearchCriteria.getInstance().lookup(null, recname, StringDecoder.decode(""));
		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		for (String string : lst) {
			System.out.println(string);
		}

		System.out.println("");
		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));

		servers[0] = StringDecoder.decode("");
		lst = DnsResolver.getInstance().lookupAll(null, recname, servers);

		for (String string : lst) {
			System.out.println(string);
		}
		System.out.println("");
		System.out.println("");

		String recordName;
		try {
			recordName = DnsResolver.toReverseNameChecked(StringDecoder.decode("")) + StringDecoder.decode(""); 
		} catch (InvalidInputException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
			return;
		}
		
		lst = SearchCriteria.getInstance().lookup(null, recordName, StringDecoder.decode(""));
		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		if(lst != null) {
			for (String string : lst) {
				System.out.println(string);
			}
		}

		System.out.println("");
		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));

		servers[0] = StringDecoder.decode("");
		lst = DnsResolver.getInstance().lookupAll(null, recordName, servers);

		for (String string : lst) {
			System.out.println(string);
		}
		System.out.println("");
		System.out.println("");

		
		recname = StringDecoder.decode("");
		
		lst = SearchCriteria.getInstance().lookup(null, recname, StringDecoder.decode(""));
		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		for (String string : lst) {
			System.out.println(string);
		}

		System.out.println("");
		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		
		servers[0] = StringDecoder.decode("");
		lst = DnsResolver.getInstance().lookupAll(null, recname, servers);

		for (String string : lst) {
			System.out.println(string);
		}
		
	}
	
	public void testTiming() {
		long before, after;
		
		before = System.currentTimeMillis();
		List<String> lst = DnsResolver.getInstance().lookupSorted(null, StringDecoder.decode(""));
		for (String string : lst) {
			System.out.println(string);
		}
		after = System.currentTimeMillis();

		System.out.println(StringDecoder.decode("") + (after - before));
	}
	
	private void assertLookup() {
		
		String name = StringDecoder.decode("");
		
		assertEquals(StringDecoder.decode(""), DnsResolver.getInstance().lookupValue(null, name));
	}
	
	public void testParsing() {
		String s, r;
		
		s = DnsResolver.lookupPtrRecords(r = StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), s);
		DnsResolver.lookupPtrRecords(StringDecoder.decode(""));
		assertLookup();
		
		String a = StringDecoder.decode("");
		String e = StringDecoder.decode("");
		
		try {
			s = DnsResolver.toReverseName(a, false);
			assertEquals(e, s);
		} catch (InvalidInputException e1) {
			fail(e1.getMessage());
		}
		
		String invalid = StringDecoder.decode("");
		e = StringDecoder.decode("");
		try {
			DnsResolver.toReverseName(a=invalid, false);
			fail(a + e);
		} catch (InvalidInputException e1) {
			// expected: the input is rejected
		}

		
		
	}	
	
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
