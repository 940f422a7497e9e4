/*
 * Checks HostLookup answers for fixed names. resolve must return one of two accepted strings,
 * lookup must map inputs to expected outputs, and lookupAll must give exactly one element. setUp
 * sets a system property before each test.
 */
package com.velronia.commons.util.net;

import java.util.List;

import junit.framework.TestCase;

public class DnsLookupTest extends TestCase {

    public void testResolve(){
    	String s = HostLookup.getInstance().resolve(unnamed.I.d(""), false);
    	
    	System.out.println( s );
    	assertTrue(s.equals(unnamed.I.d("")) || s.equals(unnamed.I.d("")));
    }
    
    protected void tearDown() throws Exception {
        super.tearDown();
    }
    
    protected void setUp() throws Exception {
        super.setUp();
        System.setProperty(unnamed.I.d(""), unnamed.I.d(""));
    }
    
    public void testLookupTypes(){
    	String s = unnamed.I.d("");
    	
    	// The first and last inputs expect a different string back, while the middle two expect
    	// the input unchanged.
    	assertEquals( unnamed.I.d(""), HostLookup.getInstance().lookup(s) );
    	
    	s = unnamed.I.d("");
    	assertEquals( s, HostLookup.getInstance().lookup(s) );
    	
    	s = unnamed.I.d("");
    	assertEquals( s, HostLookup.getInstance().lookup(s) );
    	
    	s = unnamed.I.d("");
    	assertEquals( unnamed.I.d(""), HostLookup.getInstance().lookup(s) );
    }
    
    public void testLookupList(){
    	List list = HostLookup.getInstance().lookupAll(unnamed.I.d(""));
    	
    	assertNotNull(list);    	
    	assertEquals(1, list.size());
    }
}
