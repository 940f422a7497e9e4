/*
 * A JUnit 3 test with one method that runs live lookups against directory servers. It gets
 * Exchange, generic and ApacheDS services from LdapFactory, asserts non-null or true results and
 * prints the entries it finds. It needs reachable servers and matching credentials. A
 * VelroniaException fails the test with its message, and any other exception escapes and errors
 * it.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

/**
 * Lookup checks against several LDAP server types.
 */
public class LdapCommunicationTest extends TestCase {

    public void testLookup() {

        try {
            // The return value is ignored; only the call itself happens here.
            unnamed.I.C("");
            String host = unnamed.I.C("");
            String apacheHost = unnamed.I.C("");

            // ============ Exchange ===============
            LdapService ldapService = LdapFactory.getInstance().getService(LdapFactory.LdapType.ltExchange);

            assertNotNull(ldapService.getRootAttributeValues(host));

            // The system property is set before this findUser call and cleared to "" before the
            // authenticate calls that follow, so the order of these steps matters.
            System.setProperty(unnamed.I.C(""), unnamed.I.C(""));
            assertNotNull(ldapService.findUser(unnamed.I.C(""), unnamed.I.C(""),
                    unnamed.I.C(""), host, unnamed.I.C("")));

            System.setProperty(unnamed.I.C(""), "");
            // Two authenticate calls that must both succeed against the same host.
            assertTrue(ldapService.authenticate(unnamed.I.C(""), unnamed.I.C(""),
                    unnamed.I.C(""), unnamed.I.C(""), host,
                    unnamed.I.C("")));
            assertTrue(ldapService.authenticate(unnamed.I.C(""), unnamed.I.C(""),
                    unnamed.I.C(""), unnamed.I.C(""), host,
                    unnamed.I.C("")));

            // ============ Generic ldap Connection ===============
            LdapService ldapClient = LdapFactory.getInstance().getService(LdapFactory.LdapType.ltGeneric);
            ((LdapClient) ldapClient).configure(unnamed.I.C(""), unnamed.I.C(""), unnamed.I.C(""));
            LdapGroup2 lu = ldapClient.findUser(unnamed.I.C(""), unnamed.I.C(""), unnamed.I.C(""), host,
                    unnamed.I.C(""));
            assertNotNull(lu);

            System.out.println(unnamed.I.C(""));
            System.out.println(unnamed.I.C(""));
            System.out.println(lu.getDescription() + unnamed.I.C("") + lu.getEmail());

            {
                // The block limits allUsers to this listing.
                List<LdapGroup2> allUsers = ldapClient.searchEntries(host, unnamed.I.C(""), unnamed.I.C(""),
                        unnamed.I.C(""));
                System.out.println(unnamed.I.C(""));
                System.out.println(unnamed.I.C(""));
                for (Iterator<LdapGroup2> iterator = allUsers.iterator(); iterator.hasNext(); ) {
                    LdapGroup2 ldapUser2 = iterator.next();
                    System.out.println(ldapUser2.getName() + unnamed.I.C("") + ldapUser2.getDescription() + unnamed.I.C("") + ldapUser2.getEmail());
                }

            }
            System.out.println(unnamed.I.C(""));

            // ============ Generic ldap Connection - second server ===============
            LdapService ldapClient2 = LdapFactory.getInstance().getService(LdapFactory.LdapType.ltGeneric);
            String secondHost = unnamed.I.C("");
            // An empty string is passed as the third argument.
            LdapGroup2 secondUser = ldapClient2.findUser(unnamed.I.C(""), unnamed.I.C(""), "", secondHost,
                    unnamed.I.C(""));
            assertNotNull(secondUser);

            assertTrue(ldapClient2.authenticate(unnamed.I.C(""), "", unnamed.I.C(""),
                    unnamed.I.C(""), secondHost,
                    unnamed.I.C("")));

            System.out.println(unnamed.I.C(""));
            System.out.println(unnamed.I.C(""));
            System.out.println(secondUser.getDescription() + unnamed.I.C("") + secondUser.getEmail());
            System.out.println(unnamed.I.C(""));

            // ============ Apache DS ===============
            LdapService apacheDs = LdapFactory.getInstance().getService(LdapFactory.LdapType.ltApacheDS);

            // Empty user and password strings; the assertion below needs at least one entry back.
            List<LdapGroup2> lst = apacheDs.searchEntries(apacheHost, "", "", unnamed.I.C(""));
            assertTrue(lst.size() > 0);

            System.out.println(unnamed.I.C(""));
            System.out.println(unnamed.I.C(""));
            for (Iterator<LdapGroup2> iterator = lst.iterator(); iterator.hasNext(); ) {
                LdapGroup2 ldapUser2 = iterator.next();
                System.out.println(ldapUser2.getName() + unnamed.I.C("") + ldapUser2.getDescription() + unnamed.I.C("") + ldapUser2.getEmail());
            }

            assertNotNull(apacheDs.findUser(unnamed.I.C(""), "", "", apacheHost, unnamed.I.C("")));

            // Only non-null is asserted, so an empty list still passes.
            List<String> templ = apacheDs.getRootAttributeValues(apacheHost);
            assertNotNull(templ);

            System.out.println(unnamed.I.C("") + apacheHost);
            for (Iterator<String> iterator = templ.iterator(); iterator.hasNext(); ) {
                String emp = iterator.next();
                System.out.println(emp);
            }
            System.out.println(unnamed.I.C(""));

        } catch (VelroniaException e) {
            fail(e.getMessage());
        }
    }

    @Override
    protected void setUp() throws Exception {
        // Adds nothing beyond the inherited setup.
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        // Adds nothing beyond the inherited teardown.
        super.tearDown();
    }
}
