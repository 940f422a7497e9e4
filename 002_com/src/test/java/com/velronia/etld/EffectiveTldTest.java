package com.velronia.etld;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import unnamed.StringDecoder;

/*
 Note: Each time you would want to test a different URL, change the following in the expectedPairs array. 
 */
public class EffectiveTldTest extends TestCase {

    private EffectiveTld lookup;

    String expectedPairs[][] = {
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),},
            {StringDecoder.decode(""), StringDecoder.decode(""),}};

    String unlistedHosts[] = new String[] { // Hosts we WILL NOT find
									StringDecoder.decode(""), StringDecoder.decode(""),
                                    StringDecoder.decode(""), StringDecoder.decode(""),
                                    StringDecoder.decode(""),
                                    StringDecoder.decode(""),
                                    StringDecoder.decode(""),
                                    StringDecoder.decode(""),
									StringDecoder.decode(""), };

    /*
     * Ctor -- which must exist and be public because this class is to be tested with JUnit.     */
    public EffectiveTldTest(String arg) {
        super(arg);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        lookup = EffectiveTld.getInstance();
    }

    public static Test suite() {
        return new TestSuite(EffectiveTldTest.class);
    }

    public void testRegistrableDomains() {
        /*
         * This assert is to make sure the EffectiveTld class is loaded some way. This should normally be the case
         * because in production mode, the class contains an XML file of hosts.
         */
        assertTrue(EffectiveTld.getInstance().isLoaded());

        for (String[] array : expectedPairs) {
            assertEquals(array[0], lookup.getRegistrableDomain(array[1]));
        }
    }

    public void testUnlistedHosts() {
        assertTrue(EffectiveTld.getInstance().isLoaded());
        for (String unlistedHost : unlistedHosts) {
            assertNull(lookup.getRegistrableDomain(unlistedHost));
        }
    }

}
