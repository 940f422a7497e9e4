/*
 * Tests the DnsResolver name helpers, then prints the results of DnsLookup.lookup and
 * DnsResolver.queryRecords for the same hosts and types, one after the other. Lookup answers
 * depend on the DNS servers reached at run time. Only testResolveNames, checkNsLookup and the
 * isAvailable check assert anything.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;

import java.util.List;

import junit.framework.TestCase;

public class ResolverTest extends TestCase {

    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }
    
    public void testResolveNames(){
    	String s = DnsResolver.resolveName(unnamed.I.d(""));
    	
    	assertEquals(unnamed.I.d(""), s);

    	s = DnsResolver.resolveName(unnamed.I.d(""));
    	
    	checkNsLookup();
    	
    	String name = unnamed.I.d("");
    	String expected = unnamed.I.d("");
    	// toReverseName must succeed for the first name and throw InvalidInputException for the
    	// second; reaching fail after the second call fails the test.
    	try {
        	s = DnsResolver.toReverseName(name, false);
    	}catch( InvalidInputException e ) {
    		fail(e.getMessage());
    	}
    	assertEquals(expected, s);
    	
    	s = unnamed.I.d("");
    	unnamed.I.d("");
    	try {
    		DnsResolver.toReverseName(s, false);
    		fail( s + unnamed.I.d(""));
    	}catch( InvalidInputException e ) {
    		// expected
    	}
    }
    
    /**
     * Asserts that the TXT lookup for one fixed host returns an exact string, so the test fails
     * whenever that record changes.
     */
    private void checkNsLookup() {
		DnsResolver resolver = DnsResolver.getInstance();
		String hostName = unnamed.I.d("");
		String expected = unnamed.I.d("");
		String actual = resolver.lookupTxtRecord(null, hostName);
		assertEquals(expected, actual);
    }
    
    public void testLookupRecords() {
    	// This is the only assertion in the method, and it stops the test before any query when
    	// the probed class cannot be loaded.
    	assertTrue(DnsLookup.getInstance().isAvailable());
    	String host = unnamed.I.d("");
    	List<String> list = DnsLookup.getInstance().lookup( null, host, unnamed.I.d("") );
    	System.out.println( unnamed.I.d("") );
    	System.out.println( unnamed.I.d("") );
    	for (String line : list ) {
    		System.out.println( line );
    	}

    	System.out.println( "" );
    	System.out.println( unnamed.I.d("") );
    	System.out.println( unnamed.I.d("") );
    	String[] ss = {unnamed.I.d("")};
    	// queryRecords takes a String array and returns a raw List, so each element is cast to
    	// String when printed.
    	List list2 = DnsResolver.getInstance().queryRecords(null, host, ss );
    	for ( Object line : list2 ) {
    		System.out.println( (String) line );
    	}
    	System.out.println( "" );
    	System.out.println( "" );
    	
    	host = unnamed.I.d("");
    	// The same empty type goes to both lookups so their outputs can be compared.
    	list = DnsLookup.getInstance().lookup( null, host, "" );
    	System.out.println( unnamed.I.d("") );
    	System.out.println( unnamed.I.d("") );
    	for (String line : list ) {
    		System.out.println( line );
    	}

    	System.out.println( "" );
    	System.out.println( unnamed.I.d("") );
    	System.out.println( unnamed.I.d("") );
    	// ss is reused, and each section overwrites its single element before calling
    	// queryRecords.
    	ss[0] = "";
    	list2 = DnsResolver.getInstance().queryRecords(null, host, ss );
    	for ( Object line : list2 ) {
    		System.out.println( (String) line );
    	}
    	System.out.println( "" );
    	System.out.println( "" );

    	String hostname;
		// If reverseName rejects its input, the test prints the message and returns, skipping the
		// remaining sections without failing.
		try {
			hostname = DnsResolver.reverseName(unnamed.I.d("")) + unnamed.I.d("");
		} catch (InvalidInputException e) {
			System.out.println( unnamed.I.d("") + e.getMessage() );
			return;
		}
    	list = DnsLookup.getInstance().lookup( null, hostname, unnamed.I.d("") );
    	System.out.println( unnamed.I.d("") );
    	System.out.println( unnamed.I.d("") );
		if (list != null) {
			for (String line : list) {
				System.out.println(line);
			}
		}
		
		System.out.println( "" );
    	System.out.println( unnamed.I.d("") );
    	System.out.println( unnamed.I.d("") );
		ss[0] = unnamed.I.d("");
    	list2 = DnsResolver.getInstance().queryRecords(null, hostname, ss );
    	for ( Object line : list2 ) {
    		System.out.println( (String) line );
    	}
    	System.out.println( "" );
    	System.out.println( "" );

    	host = unnamed.I.d("");
    	list = DnsLookup.getInstance().lookup( null, host, unnamed.I.d("") );
    	System.out.println( unnamed.I.d("") );
    	System.out.println( unnamed.I.d("") );
    	for (String line : list ) {
    		System.out.println( line );
    	}

    	System.out.println( "" );
    	System.out.println( unnamed.I.d("") );
    	System.out.println( unnamed.I.d("") );
    	ss[0] = unnamed.I.d("");
    	list2 = DnsResolver.getInstance().queryRecords(null, host, ss );
    	for ( Object line : list2 ) {
    		System.out.println( (String) line );
    	}
    	
    }
    
    public void testLookupTiming() {
    	// Measures one lookupSortedHosts call plus the printing of its results in wall-clock
    	// milliseconds, with no assertion.
    	long start = System.currentTimeMillis();
    	List results = DnsResolver.getInstance().lookupSortedHosts( null, unnamed.I.d(""));
    	for ( Object each : results ) {
    		System.out.println( (String) each );
    	}
    	long end = System.currentTimeMillis();
    	System.out.println( unnamed.I.d("") + ( end - start ) );
    }
}
