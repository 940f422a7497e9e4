/*
 * Checks IpAddressUtils: parsing to IPv4 text, host name resolution, conversion of addresses to
 * long values, hashing, host matching and address normalization. Each test compares the results
 * against fixed expected strings or numbers. In the number and hash tests, a thrown exception
 * becomes a test failure carrying its message. The resolution checks use a fresh IpAddressUtils
 * instance for each call.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;

import unnamed.StringDecoder;

import junit.framework.TestCase;

public class NetUtilsTest extends TestCase {

	public void testParse() {
		// The first input must yield null rather than a string.
		assertNull( IpAddressUtils.toIPv4Address( StringDecoder.d( "" ) ) );

		String s;
		s = IpAddressUtils.toIPv4Address( StringDecoder.d( "" ) );
		assertNotNull( s);
		assertEquals( StringDecoder.d( "" ), s );

		s = IpAddressUtils.toIPv4Address( StringDecoder.d( "" ) );
		assertNotNull( s);
		assertEquals(StringDecoder.d( "" ), s);

		s = IpAddressUtils.toIPv4Address( StringDecoder.d( "" ) );
		assertNotNull( s);
		// Here the expected value is the empty string rather than null.
		assertEquals( "", s );

	}

	public void testEncode(){
		String host = StringDecoder.d( "" );
		// String.contains accepts any substring of the expected text, including an empty one.
		assertTrue ( StringDecoder.d( "" ).contains( new IpAddressUtils().resolveHostName( host ) ) );

		host = StringDecoder.d( "" );
		// Unlike the other checks, the resolved name first passes through FileUtils.truncate with
		// a limit of 4.
		assertTrue ( StringDecoder.d( "" ).contains( FileUtils.truncate( new IpAddressUtils().resolveHostName( host ), 4 ) ) );
		
		host = StringDecoder.d( "" );
		assertTrue ( StringDecoder.d( "" ).contains( new IpAddressUtils().resolveHostName( host ) ) );

		host = StringDecoder.d( "" );
		// From here on, the resolved name must match the expected text exactly.
		assertEquals( StringDecoder.d( "" ), new IpAddressUtils().resolveHostName( host ) );

		host = StringDecoder.d( "" );
		assertEquals( StringDecoder.d( "" ), new IpAddressUtils().resolveHostName( host ) );
		
		host = StringDecoder.d( "" );
		assertEquals( StringDecoder.d( "" ), new IpAddressUtils().resolveHostName( host ) );

		host = StringDecoder.d( "" );
		assertEquals( StringDecoder.d( "" ), new IpAddressUtils().resolveHostName( host ) );
		
		host = StringDecoder.d( "" );
		assertEquals( StringDecoder.d( "" ), new IpAddressUtils().resolveHostName( host ) );

		host = StringDecoder.d( "" );
		assertEquals( StringDecoder.d( "" ), new IpAddressUtils().resolveHostName( host ) );
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Each expected value is above Integer.MAX_VALUE (2147483647), so these checks can only pass
	 * with ipToLong's long result.
	 */
	public void testIpToLong() {
		String ipString = StringDecoder.d( "" );
		System.out.println( StringDecoder.d("") );
		try{
			// InvalidInputException is checked, so each call has its own try block, and a throw
			// fails the test with its message.
			assertEquals( 3221225472L, IpAddressUtils.ipToLong( StringDecoder.d( "" ) ) ); 
		}catch(InvalidInputException e){
			fail( e.getMessage() );
		}
		try{
			assertEquals( 3232235776L, IpAddressUtils.ipToLong( StringDecoder.d( "" ) ) ); 
		}catch(InvalidInputException e){
			fail( e.getMessage() );
		}
		try{
			assertEquals( 3232235826L, IpAddressUtils.ipToLong( StringDecoder.d( "" ) ) ); 
		}catch(InvalidInputException e){
			fail( e.getMessage() );
		}
		try{
			// This input must map to the same value as the one before it, 3232235826.
			assertEquals( 3232235826L, IpAddressUtils.ipToLong( StringDecoder.d( "" ) ) ); 
		}catch(InvalidInputException e){
			fail( e.getMessage() );
		}
	}
	
	public void testHash(){
		String ip1 = StringDecoder.d( "" );
		String ip2 = StringDecoder.d( "" );
		String ip3 = StringDecoder.d( "" );
		try {
			long l1 = IpAddressUtils.ipHash( ip1 );
			long l2 = IpAddressUtils.ipHash( ip2 );
			// ip1 and ip2 must hash to the same value, while ip3 must hash differently from ip2.
			assertEquals( l1, l2 );
			assertTrue( IpAddressUtils.ipHash( ip3 ) != l2 );
			// A further pair of inputs must also share one hash.
			assertEquals( IpAddressUtils.ipHash(StringDecoder.d( "" ) ), IpAddressUtils.ipHash( StringDecoder.d( "" ) ) );
		} catch ( Exception e ) {
			fail ( e.getMessage() );
		} 
	} 
	

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}


	public void testCheck(){
		assertTrue ( IpAddressUtils.matchesHost( StringDecoder.d( "" ), StringDecoder.d( "" ) ) );
		assertFalse ( IpAddressUtils.matchesHost( StringDecoder.d( "" ), StringDecoder.d( "" ) ) );
		assertTrue ( IpAddressUtils.matchesHost( StringDecoder.d( "" ), StringDecoder.d( "" ) ) );
		assertTrue ( IpAddressUtils.matchesHost( StringDecoder.d( "" ), StringDecoder.d( "" ) ) );
		assertTrue ( IpAddressUtils.matchesHost( StringDecoder.d( "" ), StringDecoder.d( "" ) ) );
		assertFalse ( IpAddressUtils.matchesHost( StringDecoder.d( "" ), StringDecoder.d( "" ) ) );
		assertTrue ( IpAddressUtils.matchesHost( StringDecoder.d( "" ), StringDecoder.d( "" ) ) );
		assertFalse ( IpAddressUtils.matchesHost( StringDecoder.d( "" ), StringDecoder.d( "" ) ) );
		// A null on either side must give false rather than throw.
		assertFalse ( IpAddressUtils.matchesHost( null, StringDecoder.d( "" ) ) );
		assertFalse ( IpAddressUtils.matchesHost( StringDecoder.d( "" ), null ) );
		
		// normalizeAddress is checked with its flag set both true and false, and each result is
		// compared to a fixed string.
		assertEquals( StringDecoder.d( "" ), IpAddressUtils.normalizeAddress( StringDecoder.d( "" ), true ) );
		assertEquals( StringDecoder.d( "" ), IpAddressUtils.normalizeAddress( StringDecoder.d( "" ), false ) );
		assertEquals( StringDecoder.d( "" ), IpAddressUtils.normalizeAddress( StringDecoder.d( "" ), true ) );
		assertEquals( StringDecoder.d( "" ), IpAddressUtils.normalizeAddress( StringDecoder.d( "" ), false ) );
		assertEquals( StringDecoder.d( "" ), IpAddressUtils.normalizeAddress( StringDecoder.d( "" ), false ) );
		assertEquals( StringDecoder.d( "" ), IpAddressUtils.normalizeAddress( StringDecoder.d( "" ), false ) );
		assertEquals( StringDecoder.d( "" ), IpAddressUtils.normalizeAddress( StringDecoder.d( "" ), true ) );
		assertEquals( StringDecoder.d( "" ), IpAddressUtils.normalizeAddress( StringDecoder.d( "" ), true ) );
		
	}
}
