/*
 * Integration test that starts the server in-process once, then posts form requests to the admin
 * service and checks the replies. sendRequest carries client state from one request to the next,
 * so all the steps in testHandle share one session, and loginAs drops that state when a login
 * fails. Replies are parsed with XmlConfig to read a result attribute, or searched as plain text
 * for expected content. Only testHandle is a JUnit test; it runs the private steps in a fixed
 * order.
 */
package com.velronia.wefmanager.handler.webservice;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.sradef.BootLoader;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class AdminWebServiceTest {

	/**
	 * Shared by testMarkerPresent and testHiddenMarkerAbsent; testSessionExpiry uses its own local
	 * marker instead.
	 */
	String marker;
	
	/**
	 * Static because JUnit builds a new test instance per test method, and the server must boot
	 * only once per JVM.
	 */
	static boolean bootLoaded = false;
	
	String servicePath = "";
	/**
	 * State returned by the previous HttpClient; null makes the next request start with a fresh
	 * client.
	 */
	String client;
		
	
	public AdminWebServiceTest(  ){
		
		this.marker = "";
	}
	
	
	/**
	 * Create a hashtable for the parameters
	 * 
	 * @return
	 */
	private Map<String, String> createParams() {
		
		// Each call returns a new map holding the one base parameter, so puts made for one request
		// do not leak into another unless a caller reuses its map as testLogin does.
		Map<String, String> map = new Hashtable<String, String>();
		map.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		
		return map;
	}
	
	/**
	 * Send a request using the existing session or create a new session if non existent
	 * 
	 * @param params
	 * @return
	 */
	private String sendRequest( Map<String, String> params ) {
		
		final HttpClient httpClient;
		
		// create a new client or reuse an existing one...
		if ( this.client != null ) {
			httpClient = new HttpClient( this.client );
		}else {
			httpClient = new HttpClient();
		}
		
		try {
			// If the post throws, Assert.fail raises an AssertionError, so the null return below
			// is not reached on that path.
			final String response = httpClient.postFormText( this.servicePath, params );
		
			// remember the client state for the next request
			this.client = httpClient.getFileName();
			
			return response;
			
		}catch ( IOException ioe ){
			Assert.fail( ioe.getMessage() );
		}
		
		return null;
	}
	
	
	/**
	 * Attempt to login as a user.
	 * 
	 * @param login
	 * @param password
	 */
	private boolean loginAs( final String login, final String password ) {
		
		final Map<String, String> params = this.createParams();
		params.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		params.put( "uid", login );
		params.put( "", password );
		
		String response = this.sendRequest( params );
		
		// A reply that is not loadable XML fails the assertion before the result attribute is
		// read.
		final XmlConfig doc = new XmlConfig( response );
		
		Assert.assertTrue( doc.isLoaded() );
		
		response = doc.findAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		Assert.assertNotNull( response );
		
		if ( response.equals( "" ) ) {
			return true; 
		}else {
			// destroy the browser session since we were not able to log in
			this.client = null;
			return false;
		}
	}
	
	
	private void assertContainsText( String text ) {
		
		final Map<String, String> params = this.createParams();
		
		params.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		String response = this.sendRequest( params );
		
		// The check is indexOf > 0, so text found only at position 0 fails; for example
		// "abc".indexOf("a") is 0.
		Assert.assertTrue(  response.indexOf( text ) > 0  );
	}
	
	
	/**
	 * Sends one request with three keyed values, checks the result attribute, then changes one
	 * parameter in the same map and checks the second reply.
	 */
	private void testLogin() {
		
		final Map<String, String> params = this.createParams();
		final String key1 = StringDecoder.decode( "" );
		final String key2 = StringDecoder.decode( "" );
		final String key3 = StringDecoder.decode( "" );
		
		params.put( key1, StringDecoder.decode( "" ) );
		params.put( key2, StringDecoder.decode( "" ) );
		params.put( key3, StringDecoder.decode( "" ) );
		params.put( StringDecoder.decode( "" ), "" );

		String response = this.sendRequest(params);
		
		XmlConfig doc = new XmlConfig( response );
		final String result = doc.findAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		
		Assert.assertEquals(  StringDecoder.decode( "" ) , result );
		
		
		params.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		response = this.sendRequest(params);
		
		doc = new XmlConfig( response );
		Assert.assertEquals( "", doc.findAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) ) );

	}

	
	@After
	public void tearDown() throws Exception {
		
	}

	
	/**
	 * Test that a marker is passed back for one set of parameters and is no longer passed back after one
	 * parameter changes
	 */
	private void testSessionExpiry() {
		
		final Map<String, String> params = this.createParams();
		params.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		
		final String marker = StringDecoder.decode( "" );
		
		params.put( StringDecoder.decode( "" ), marker );
		params.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		params.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		
		String response = this.sendRequest( params );
		
		// The marker must come back for the first parameter set and be absent once the one
		// parameter changes on the same session.
		Assert.assertTrue( response.indexOf( marker ) > 0 );
		
		params.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		
		response = this.sendRequest( params );
		
		Assert.assertFalse( response.indexOf( marker ) > 0 );
	}
	
	
	/**
	 * testHiddenMarkerAbsent Test that the marker is not passed back
	 */
	private void testHiddenMarkerAbsent() {
		
		final Map<String, String> params = this.createParams();
		params.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		params.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		
		final String response = this.sendRequest( params );
		
		Assert.assertFalse( response.indexOf( this.marker ) > 0  );
	}

	
	@Before
	public void setUp() throws Exception {
		
		if ( !bootLoaded ) {
			// BootLoader.main with no arguments starts the server inside the test JVM before any
			// request is posted.
			BootLoader.main(  new String[ 0 ] );
			bootLoaded = true;
		}
	}

	
	@Test
	public void testHandle() {
		
		// loginAs must succeed first, because the later steps reuse its session; a failed login
		// stops the run here.
		Assert.assertTrue( this.loginAs(  "", "" ) );
		this.assertResponseContains(  StringDecoder.decode( "" ) );
		
		this.testSessionExpiry();
		this.assertContainsText( "" );
		this.testMarkerPresent();
		
		this.testLogin();
		this.testHiddenMarkerAbsent();
	}
	
	
	private void testMarkerPresent() {
		final Map<String, String> params = this.createParams();
		params.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		params.put( StringDecoder.decode( "" ),     StringDecoder.decode( "" ) );
		params.put( StringDecoder.decode( "" ),     this.marker );
		
		final String ret = this.sendRequest( params );
		
		Assert.assertTrue( ret.indexOf(  this.marker ) > 0   );
	}
	
	
	private void assertResponseContains( String text ) {
		final Map<String, String> params = this.createParams();
		params.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		final String ret = this.sendRequest( params );

		Assert.assertTrue( ret.indexOf( text ) > 0 );		
	}
}
