/*
 * Integration test that boots the server once and drives the admin web service over HTTP, carrying
 * the session cookie from one request to the next. testHandle logs in and checks two responses. It
 * then adds and removes a user, lists folders and users, and checks that a folder is absent. Each
 * step posts a map built by newParamMap and inspects the returned text or XML.
 */
package com.velronia.wefmanager.handler.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.BootLoader;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class AdminWebServiceTest {

	// * Used to cause a boot sequence
	static boolean bootLoaded = false;
	/**
	 * Holds the cookie from the last response, so later requests reuse the session that login
	 * marked as authenticated. It is cleared when login fails.
	 */
	String lastCookie = null ;
	String requestPath = "" ;
	String expectedFolder = "" ;
	
	
	/**
	 * Login must come first, because the service rejects every operation except authentication
	 * until the session is marked.
	 */
	@Test public void testHandle() {
		assertTrue( testLogin( "", "" ) ) ;
		assertResponseContains( StringDecoder.decode("") ) ;
		testRemoveUser();
		assertResponseHas("");		
		testFolderList();
		testUsersList();
		testFolderAbsent();
	}

	/**
	 * The static flag makes BootLoader.main run only once per JVM, however many tests set up.
	 */
	@Before public void setUp() throws Exception {
		if( !bootLoaded ) {
			BootLoader.main( new String[0]) ;
			bootLoaded = true ;
		}
	}

	@After public void tearDown() throws Exception {
	}

	/**
	 * Every request starts with the same fixed parameter, and callers add their own entries.
	 */
	private Map<String, String> newParamMap() {
		Map<String, String> attrs = new Hashtable<String, String>() ;
		attrs.put(StringDecoder.decode(""), StringDecoder.decode("") ) ;
		return attrs ;
	}
	
	private void assertResponseContains(String httpMsg) {
		Map<String, String> attrs = newParamMap() ;
		attrs.put( StringDecoder.decode(""), StringDecoder.decode("") ) ;
		// The check requires the text after position 0, so a match at the very start of the
		// response would fail.
		assertTrue( sendRequest( attrs ).indexOf(httpMsg)>0 ) ; 
	}
	
	private void testUsersList() {
		Map<String, String> attrs = newParamMap() ;
		attrs.put( StringDecoder.decode(""), StringDecoder.decode("") ) ;
		attrs.put( StringDecoder.decode(""), StringDecoder.decode("") ) ;
		attrs.put( StringDecoder.decode(""), StringDecoder.decode("") ) ;
		attrs.put( StringDecoder.decode(""), "" ) ;
		String xml = sendRequest( attrs ) ;
		XmlConfig usersXml = new XmlConfig( xml );
		assertEquals( StringDecoder.decode(""), usersXml.getNodeAttribute(StringDecoder.decode("") , StringDecoder.decode("") )) ; 
		// Hashtable.put replaces the value for an existing key, so the same map is re-sent with
		// only this entry changed.
		attrs.put( StringDecoder.decode(""), StringDecoder.decode("") ) ;
		xml = sendRequest( attrs ) ;
		usersXml = new XmlConfig( xml );
		assertEquals( "", usersXml.getNodeAttribute(StringDecoder.decode("") , StringDecoder.decode("") )) ;		
	}
	
	
	private void testFolderList() {
		Map<String, String> attrs = newParamMap() ;
		attrs.put( StringDecoder.decode("") , StringDecoder.decode("")) ;
		String value = StringDecoder.decode("") ;
		attrs.put( StringDecoder.decode("") , value ) ;
		
		attrs.put( StringDecoder.decode(""), expectedFolder ) ;
		String xml = sendRequest( attrs ) ;
		// The folder name must appear after the first character of the response.
		assertTrue( xml.indexOf(expectedFolder)>0 ) ;
	}
	
	private void testFolderAbsent() {
		Map<String, String> attrs = newParamMap() ;
		attrs.put( StringDecoder.decode("") , StringDecoder.decode("")) ;
		attrs.put( StringDecoder.decode("") , StringDecoder.decode("")) ;
		String xml = sendRequest( attrs ) ;
		// Passes when the folder name is missing or appears only at position 0.
		assertFalse( xml.indexOf(expectedFolder)>0 ) ;
	}
	
	/**
	 * Adds a user and checks that the login is in the returned list. It then reuses the map with
	 * the operation replaced, removes that user, and checks that the login is gone.
	 */
	private void testRemoveUser() {
		Map<String, String> attrs = newParamMap() ;
		attrs.put( StringDecoder.decode("") , StringDecoder.decode("")) ;
		String toBeRemoval = StringDecoder.decode("");
		attrs.put( StringDecoder.decode("") , toBeRemoval) ;
		attrs.put( StringDecoder.decode(""), StringDecoder.decode("") ) ;
		attrs.put( StringDecoder.decode(""), StringDecoder.decode("") ) ;
		String xml = sendRequest( attrs ) ;
		assertTrue ( xml.indexOf(toBeRemoval)>0 ) ;
		
		// * Remove the user.
		attrs.put( StringDecoder.decode("") , StringDecoder.decode("")) ;
		// All other parameters from the add request are still in the map and are sent again.
		xml = sendRequest( attrs ) ;
		assertFalse( xml.indexOf(toBeRemoval)>0 ) ;
	}
	
	private void assertResponseHas(String httpMsg) {
		Map<String, String> attrs = newParamMap() ;
		attrs.put( StringDecoder.decode(""), StringDecoder.decode("") ) ;
		assertTrue( sendRequest( attrs ).indexOf(httpMsg)>0 ) ;
	}

	/**
	 * Sends with the stored cookie when there is one, posts to requestPath and keeps the new
	 * cookie. On an IOException, fail throws, so the final null return is never used as a result.
	 */
	private String sendRequest( Map<String,String> attrs ){
		HttpFetcher hf = null ;
		try {
			if( lastCookie != null ) {
				hf = new HttpFetcher( lastCookie ) ;
			} else {
				hf =new HttpFetcher() ;
			}
			String result =  hf.postForText( requestPath, attrs ) ;
			lastCookie = hf.getCookie() ;
			return result ;
		} catch (IOException e) {
			fail( e.getMessage() ) ;
		}
		return null ;
	}
	
	/**
	 * Posts the credentials and requires the answer to parse as XML. It then compares one
	 * attribute of the response, returning true on a match and false otherwise.
	 */
	private boolean testLogin( String username, String password) {
		Map<String, String> attrs = newParamMap() ;
		attrs.put( StringDecoder.decode(""), StringDecoder.decode("") ) ;
		attrs.put( "uid", username ) ;
		attrs.put( "", password ) ;

		String result = sendRequest( attrs ) ;
		// * Result MUST come back in XML format.
		XmlConfig twice = new XmlConfig( result ) ;
		assertTrue( twice.isLoaded() ) ;
		
		result = twice.getNodeAttribute( StringDecoder.decode("") , StringDecoder.decode("")) ;
		assertNotNull( result );
		
		if( result.equals("") ) {
			// * We are valid
			return true ;
		}
		// Dropping the cookie makes the next request start a fresh, unauthenticated session.
		lastCookie = null ;
		return false ;
	}

	
}
