/*
 * Runs the LdapDirectory implementations from LdapFactory against reachable servers: an Active
 * Directory host on port 636, the FreeIPA demo server, and a local ApacheDS. The whole run is one
 * test method, so it needs every server to be up and every credential to be accepted.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

import junit.framework.TestCase;

public class LdapFactoryTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test method for  {@link LdapFactory}.
	 * 
	 * Runs against an Active Directory server, the FreeIPA demo server
	 * and a local ApacheDS server.
	 */
	public void testCreateDirectory() {
		try {
			String server = "localhost:10389";
			String exchangeServer = "10.11.12.130:636";
			String apacheDS = "localhost:10389";
			// Overwrites the localhost value, so the Active Directory and generic sections target
			// the port-636 host.
			server = exchangeServer;

			//========================================================================
			// Testing LDAP for Active Directory Server
			//========================================================================
			LdapDirectory free = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltExchange);
			List<String> baseDNs = free.getDNs(server);	
			assertNotNull( baseDNs );

			// The property is process-wide: it is set to true for this validateUser call and back
			// to false before validateEmail, and stays false for the rest of the run.
			System.setProperty("use.userPrincipalName.for.login.in.ad", "true");
			LdapUser fUser = free.validateUser("john.doe@adlab2.example", "YOUR_PASSWORD", "adlab.example", server, "DC=adlab,DC=example");
			assertNotNull( fUser );

			System.setProperty("use.userPrincipalName.for.login.in.ad", "false");
			boolean actual = free.validateEmail("jane.doe@adlab.example", "adlab.example", "administrator", "YOUR_PASSWORD", server, "DC=adlab,DC=example");
			assertTrue( actual );				

			actual = free.validateEmail("both@adlab.example", "adlab.example", "administrator", "YOUR_PASSWORD", server, "DC=adlab,DC=example");
			assertTrue( actual );				

			//========================================================================
			// Testing Generic LDAP for Active Directory Server
			//========================================================================
			server = exchangeServer;
			// The cast is needed because setSearchAttributes is not part of LdapDirectory. It
			// applies only to this GenericLdap instance, since the FreeIPA section gets a fresh
			// one from createDirectory.
			free = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltGeneric);			
			((GenericLdap)free).setSearchAttributes("sAMAccountName", "cn", "(&(objectCategory=Person)(sAMAccountName=*)(sAMAccountType=805306368))");
			
			// Uses a bare account name and a CN=Users base, unlike the principal-name login passed
			// to the Exchange type above.
			fUser = free.validateUser("jane.doe", "YOUR_PASSWORD", "adlab.example", server, "CN=Users,DC=Adlab,DC=example");
			assertNotNull( fUser );				
			System.out.println("User from Exchange");
			System.out.println("------------------------");
			System.out.println( fUser.getDisplayName() + ", Email: " + fUser.getMail() );
			
			List<LdapUser> users = free.getAllUsers(server, "administrator", "YOUR_PASSWORD", "CN=Users,DC=Adlab,DC=example");
			
			System.out.println("User from Exchange");
			System.out.println("------------------------");
			for (LdapUser oneUser : users) {
				System.out.println( oneUser.getUserID() + " - " + oneUser.getDisplayName() + ". MAIL: " + oneUser.getMail() );
			}
			System.out.println("------------------------");

			//========================================================================
			// Testing FreeIPA
			//========================================================================
			free = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltGeneric);				
			// The FreeIPA checks pass an empty domain name.
			server = "ipa.demo1.freeipa.org:636";
			fUser = free.validateUser("employee", "Secret123", "", server, "cn=users,cn=accounts,dc=demo1,dc=freeipa,dc=org");
			assertNotNull( fUser );
			
			actual = free.validateEmail("manager@demo1.freeipa.org", "", "manager", "Secret123", server, "cn=users,cn=accounts,dc=demo1,dc=freeipa,dc=org");
			assertTrue( actual );
			
			System.out.println("User from FreeIPA.org");
			System.out.println("------------------------");
			System.out.println( fUser.getDisplayName() + ", Email: " + fUser.getMail() );
			System.out.println("------------------------");

			//========================================================================
			// Testing ApacheDS
			//========================================================================
			server = apacheDS;
			// Users are listed from ou=system, but validateUser searches ou=people,o=sevenSeas, so
			// both trees have to exist on the local server.
			LdapDirectory zLdap = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltApacheDS);
			users = zLdap.getAllUsers(server, "admin", "password", "ou=system");
			assertTrue( users.size() > 0 );
			
			System.out.println("Users from ApacheDS");
			System.out.println("------------------------\r\n");
			for (LdapUser oneUser : users) {
				System.out.println( oneUser.getUserID() + " - " + oneUser.getDisplayName() + ". MAIL: " + oneUser.getMail() );
			}
			
			LdapUser lUser = zLdap.validateUser("jhook", "password", "", server, "ou=people,o=sevenSeas");				
			assertNotNull( lUser );

			server = apacheDS;
			// getDNs takes only the server and no credentials.
			List<String> answer = zLdap.getDNs(server);
			assertNotNull( answer );
			System.out.println("List of BASEDN from: " + server);
			for (String oneDN : answer) {
				System.out.println(oneDN);
			}
			System.out.println("Done");
		} catch (VelroniaException e) {
			// Any VelroniaException ends the whole test here, so the sections after the first
			// failing server never run.
			fail(e.getMessage());
		}

	}

}
