/*
 * Exercises the Zimbra directory type against a live server. Both tests need ldap.example to be
 * reachable and to accept the admin and jdoe accounts shown, so they fail without that directory.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

import junit.framework.TestCase;

public class ZimbraLdapTest extends TestCase {

    /**
     * @throws java.lang.Exception
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    /**
     * @throws java.lang.Exception
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Test method for {@link com.velronia.commons.ldap.ZimbraLdap#getAllUsers(java.lang.String, java.lang.String, java.lang.String, java.lang.String)}.
     */
    public void testGetAllUsers() {
        LdapDirectory zLdap= LdapFactory.getInstance().createDirectory( LdapFactory.LdapType.ltZimbra);
        try {
            List<LdapUser> users= zLdap.getAllUsers( "ldap.example", "admin", "password", "dc=ldap,dc=example");
            // Passes only if at least one entry under ou=people carries a mail attribute.
            assertTrue( users.size() > 0);
            for ( LdapUser oneUser: users) {
                System.out.println( oneUser.getUserID() + " - " + oneUser.getDisplayName());
            }
        } catch ( VelroniaException e) {
            fail( e.getMessage());
        }
    }

    /**
     * Test method for {@link com.velronia.commons.ldap.ZimbraLdap#validateUser(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)}.
     */
    public void testValidateUser() {
        LdapDirectory zLdap= LdapFactory.getInstance().createDirectory( LdapFactory.LdapType.ltZimbra);
        // validateUser in ZimbraLdap ignores the domain argument, so any text works here; null
        // means a failed bind or no uid match.
        LdapUser theUser= zLdap.validateUser( "jdoe", "password", "not needed", "ldap.example", "dc=ldap,dc=example");
        assertNotNull( theUser);
        System.out.println( "Desired user: " + theUser.getDisplayName());
    }
}
