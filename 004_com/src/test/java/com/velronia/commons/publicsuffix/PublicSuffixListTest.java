/*
 * Checks PublicSuffixList.getDomain under JUnit 3 against two fixed tables: host/domain pairs
 * whose result must match exactly, and hosts whose result must be null. setUp takes the shared
 * singleton, so every test uses one rule tree, loaded by the first getInstance call in the run.
 */
package com.velronia.commons.publicsuffix;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import unnamed.StringDecoder;

public class PublicSuffixListTest extends TestCase {

    private PublicSuffixList suffixList;

    /**
     * Each row is compared with assertEquals, so an expected domain must equal getDomain's output
     * exactly. getDomain lowercases the host first, so the case of a host does not matter but the
     * case of an expected value does.
     */
    String domainPairs[][] = {
        // The expected domain on the left and the host on the right
        {StringDecoder.decode(""),StringDecoder.decode("")},
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""),StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        
        {StringDecoder.decode(""),StringDecoder.decode("")},   
        {StringDecoder.decode(""),StringDecoder.decode("")},  
        {StringDecoder.decode(""),StringDecoder.decode("")},  
        {StringDecoder.decode(""),StringDecoder.decode("")},   
        {StringDecoder.decode(""),StringDecoder.decode("")},  
        
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   

        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
        {StringDecoder.decode(""), StringDecoder.decode("")},   
    };
    
    /**
     * getDomain returns null when the rules are not loaded, or when matchSuffix runs out of labels
     * before reaching a result. The isLoaded check rules out the first case, so these hosts must
     * hit the second.
     */
    String unknownHosts[] = {
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
    };

    public void testUnknownHostsReturnNull() {        
        // Without this check, a failed load would make every getDomain call return null, and this
        // loop would pass for the wrong reason.
        assertTrue(PublicSuffixList.getInstance().isLoaded());
        for (String e : unknownHosts) {
            assertNull(suffixList.getDomain(e));
        }
        
    }
    public PublicSuffixListTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        suffixList = PublicSuffixList.getInstance();
    }
    
    public void testDomainPairs() {
        // Reports a failed load as its own cause rather than as a mismatch on the first pair.
        assertTrue(PublicSuffixList.getInstance().isLoaded());
        for (String [] e : domainPairs) {
            assertEquals(e[0], suffixList.getDomain(e[1]));
        }
        
    }
    
    /**
     * TestSuite runs each public method whose name starts with "test" on a fresh instance, with
     * setUp called before each one.
     */
    public static Test suite() {
        return new TestSuite(PublicSuffixListTest.class);
    }
}
