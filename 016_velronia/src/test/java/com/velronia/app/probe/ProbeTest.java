/*
 * JUnit 3 tests that create a Zimbra directory through LdapFactory and call it with fixed
 * arguments. testConnect asserts that validateUser returns an entry and prints its mail;
 * testListEntries asserts that getAllUsers returns at least one user and prints each ID and mail.
 */
package com.velronia.app.probe;

import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.commons.ldap.LdapFactory;
import com.velronia.commons.ldap.LdapFactory.LdapType;
import com.velronia.commons.ldap.LdapUser;

public class ProbeTest extends TestCase {
	public void testConnect() {
		LdapDirectory directory = LdapFactory.getInstance().createDirectory(LdapType.ltZimbra);
		LdapUser entry= null;
		assertNotNull(entry= directory.validateUser(
					unnamed.a_2.l(""), 
					"", 
					unnamed.a_2.l(""), 
					unnamed.a_2.l(""), 
					unnamed.a_2.l("")));
		System.out.println(unnamed.a_2.l("")+ entry.getMail());
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testListEntries() {
		LdapDirectory directory = LdapFactory.getInstance().createDirectory(LdapType.ltZimbra);
		try {
			List l= directory.getAllUsers(unnamed.a_2.l(""), "", "", unnamed.a_2.l(""));
			// An empty list fails the test just as an exception does.
			assertTrue(l.size()> 0);
			for (Iterator iterator = l.iterator(); iterator.hasNext();) {
				LdapUser entry = (LdapUser) iterator.next();
				System.out.println(entry.getUserID()+ unnamed.a_2.l("")+ entry.getMail());
			}
		} catch (VelroniaException e) {
			// A VelroniaException becomes a test failure carrying its message.
			fail(e.getMessage());
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
