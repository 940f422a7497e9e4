/*
 * Checks, with JUnit 3, that the object from RouteTable.getInstance() resolves some pairs of keys
 * to an expected route and returns null for others. The lookups run in order within a single test,
 * after a system property is set at its start.
 */
package com.velronia.mail.convert;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailMessageTest extends TestCase
{

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp( ) throws Exception
	{
		super.setUp( );
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown( ) throws Exception
	{
		super.tearDown( );
	}
	
	public void testSubjectRewrite( )
	{
		// The property is set before the first lookup so findRoute sees it; tearDown only calls
		// super, so the value stays set for later tests in the same JVM.
		System.setProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		StringDecoder.decode( "" );
		StringDecoder.decode( "" );
		String out = null;
		out = RouteTable. getInstance( ). findRoute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		// The first route is checked in two parts: it must end with a fixed suffix, and the route
		// minus its last four characters must appear within an expected text.
		assertTrue( out. endsWith( StringDecoder.decode( "" ) ) );
		assertTrue( StringDecoder.decode( "" ). contains( out. substring( 0, out. length( ) - 4 ) ) );
		assertEquals ( null, RouteTable. getInstance( ). findRoute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) ) );  // This should not get any match

		out = RouteTable. getInstance( ). findRoute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		assertEquals ( StringDecoder.decode( "" ), out );

		out = RouteTable. getInstance( ). findRoute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		assertEquals ( StringDecoder.decode( "" ), out );

		out = RouteTable. getInstance( ). findRoute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		assertEquals( StringDecoder.decode( "" ), out );

		
		// An empty first key is expected to match nothing, so findRoute returns null here.
		assertEquals ( null, RouteTable. getInstance( ). findRoute( "", StringDecoder.decode( "" ) ) );  // This should not get any match
		assertEquals ( null, RouteTable. getInstance( ). findRoute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) ) );  // This should not get any match
		
		assertEquals ( null, RouteTable. getInstance( ). findRoute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) ) );  // This should not get any match
		assertEquals ( StringDecoder.decode( "" ), RouteTable. getInstance( ). findRoute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) ) );

	}

}
