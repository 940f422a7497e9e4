/*
 * Tests MailAdminClient against the server at serverAddress, using real HTTP form posts through
 * sendCommand. One test adds then removes a user. The other checks domain existence and then adds
 * and removes a domain. A server error or a non-success status becomes VelroniaException, which
 * fails the test.
 */
package com.velronia.mailadmin;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class MailAdminClientTest {

	String serverAddress							= "";
	
	@After   public void tearDown() throws Exception {	 }
	@Test 
	public void testAddRemoveUser() {
		MailAdminClient mailAdminClient = new MailAdminClient( this.serverAddress );
		try {
			// addUser validates the address locally before sending anything, so a bad address
			// fails with InvalidInputException and no request is made.
			mailAdminClient.addUser( StringDecoder.decode( "" ), "", false );
			mailAdminClient.removeUserWithOptions( StringDecoder.decode( "" ), false );
		} catch ( VelroniaException ex ) {			
			ex.printStackTrace();
			Assert.fail( ex.getMessage() );
		} catch ( InvalidInputException ex ) {			
			Assert.fail( ex.getMessage() );
		}
	}
	@Before   public void setUp() throws Exception { }


	@Test
	public void testDomainExists() {
		MailAdminClient mailAdminClient = new MailAdminClient( this.serverAddress );
		try {
			// The first domain must already exist on the server and the second must not, so the
			// outcome depends on the server's current data.
			Assert.assertTrue( mailAdminClient.domainExists( StringDecoder.decode( "" ) ) );
			Assert.assertFalse( mailAdminClient.domainExists(  StringDecoder.decode( "" ) ) );			
			mailAdminClient.addNewDomain( StringDecoder.decode( "" ), "" );
			mailAdminClient.removeDomain( StringDecoder.decode( "" ) );
		} catch ( VelroniaException ex ) {			
			Assert.fail( ex.getMessage() );
		}
	}
}
