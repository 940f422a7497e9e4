/*
 * Exercises the HostResolver in com.velronia.core.util.dns, a different class from the one in this
 * package, together with DnsLookup. PTR results, reverse names and one address lookup are checked
 * with assertions, while testListHosts and testResolveAll mostly print results and timings for
 * reading by hand.
 */
package com.velronia.dns;

import java.util.List;

import com.velronia.crypto.AppCheckedException;

import junit.framework.TestCase;
import unnamed.Resources;

public class HostResolverTest extends TestCase {

	public void testListHosts() {
		// Elapsed milliseconds around the lookupSorted call and its printing loop are printed
		// afterwards.
		long time1 = System.currentTimeMillis();
		
		for ( String line : com.velronia.core.util.dns.HostResolver.getInstance().lookupSorted( null, Resources.decode("") )){
			System.out.println(line);
		}
		
		long time2 = System.currentTimeMillis();
		System.out.println( Resources.decode("") + (time2-time1) );
	}
	
	public void testResolveHosts() {
		String msg;
		
		// The first joined PTR result must equal the expected string exactly.
		msg = com.velronia.core.util.dns.HostResolver.lookupPtrJoined( Resources.decode("") );
		assertEquals( Resources.decode("") , msg );
		msg = com.velronia.core.util.dns.HostResolver.lookupPtrJoined( Resources.decode("") );
		checkResolution();
		
		
		checkPtr( Resources.decode(""), Resources.decode("") );
		checkPtr( Resources.decode(""), null );

	}
	
	/**
	 * Passes when toReverseName returns expectedName; with a null expectedName the ip must instead
	 * be rejected with AppCheckedException, and any returned value fails the test.
	 */
	private void checkPtr(String ip, String expectedName){
		String hostname = ip;
		try {
			hostname = com.velronia.core.util.dns.HostResolver.toReverseName( ip, false );
			if ( expectedName == null ){
				fail( ip + Resources.decode("") );
			}else{
				assertEquals( expectedName, hostname );
			}
		} catch ( AppCheckedException e ) {
			if ( expectedName != null ){
				fail( e.getMessage() );
			}
		}		
	}
	
	private void checkResolution(){
    	String hostname = Resources.decode("");
    	// lookupValue on the singleton must return exactly the expected address for this hostname.
    	String hostip = com.velronia.core.util.dns.HostResolver.getInstance().lookupValue( null, hostname );
    	assertEquals( Resources.decode(""), hostip );
	}

	
	public void testResolveAll(){
		
		// The rest of the test runs only if DnsLookup reports itself available.
		assertTrue( DnsLookup.getInstance().isAvailable() );
		
		String host = Resources.decode("");
		// Each host is queried twice, through DnsLookup.lookup and through lookupAll, and both
		// result lists are printed one after the other for comparison.
		List<String> list = DnsLookup.getInstance().lookup( null, host, Resources.decode("") );
		
		System.out.println(Resources.decode(""));
		System.out.println(Resources.decode(""));
		for( String s: list ){
			System.out.println(s);
		}
		System.out.println(""); 
		System.out.println(Resources.decode(""));
		System.out.println(Resources.decode(""));

		// A one-element type array reused by every lookupAll call; only its first element changes
		// between rounds.
		String [] types = { Resources.decode("") };
		List<String> list2 = com.velronia.core.util.dns.HostResolver.getInstance().lookupAll( null, host, types );
		for( String s: list2 ){
			System.out.println(s);
		}
		System.out.println("");
		System.out.println("");

		host = Resources.decode("");
		list = DnsLookup.getInstance().lookup( null, host, "" );
		
		System.out.println(Resources.decode(""));
		System.out.println(Resources.decode(""));
		for( String s: list ){
			System.out.println(s);
		}
		System.out.println("");

		System.out.println(Resources.decode(""));
		System.out.println(Resources.decode(""));
		types[0] =  "";
		list2 = com.velronia.core.util.dns.HostResolver.getInstance().lookupAll( null, host, types );
		for( String s: list2 ){
			System.out.println(s);
		}
		System.out.println("");
		System.out.println("");

		try {
			// The reverse name of an address plus a suffix becomes the query host; if
			// toReverseName throws, the message is printed and the remaining lookups are skipped.
			host = com.velronia.core.util.dns.HostResolver.toReverseName( Resources.decode(""), false ) + Resources.decode("") ;
		} catch (AppCheckedException e) {
			System.out.println(Resources.decode("") + e.getMessage() );
			return;
		}
		list = DnsLookup.getInstance().lookup( null, host, Resources.decode("") );
		
		System.out.println(Resources.decode(""));
		System.out.println(Resources.decode(""));
		if ( list != null ){
			for( String s: list ){
				System.out.println(s);
			}
		}
		System.out.println("");

		System.out.println(Resources.decode(""));
		System.out.println(Resources.decode(""));
		types[0] =  Resources.decode("");
		list2 = com.velronia.core.util.dns.HostResolver.getInstance().lookupAll( null, host, types );
		for( String s: list2 ){
			System.out.println(s);
		}
		System.out.println("");
		System.out.println("");
		
      host = Resources.decode("");
      list = DnsLookup.getInstance().lookup( null, host, Resources.decode("") );
      
      System.out.println(Resources.decode(""));
      System.out.println(Resources.decode(""));
      for( String s: list ){
        System.out.println(s);
      }
      System.out.println(""); 
      System.out.println(Resources.decode(""));
      System.out.println(Resources.decode(""));

      types[0] = Resources.decode("");
      list2 = com.velronia.core.util.dns.HostResolver.getInstance().lookupAll( null, host, types );
      for( String s: list2 ){
        System.out.println(s);
      }
		
  }
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
}
