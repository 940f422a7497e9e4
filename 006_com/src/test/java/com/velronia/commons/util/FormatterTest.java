/*
 * Round-trips one set of values through PublicLinkSettings. Encode builds a key from a name, an
 * empty host, 50, 3 and true, and decode must write the name, host, count and version back into
 * the string buffers.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class FormatterTest extends TestCase {

    private static final String COMPANY_NAME = "Acme Widgets Corp";
    private static final String EMPTY_STRING = "";

    protected void setUp() throws Exception {
        super.setUp();
    }

    public void testFormat() {
        PublicLinkSettings formatter = new PublicLinkSettings();
        
        String key = formatter.encode(COMPANY_NAME, EMPTY_STRING, 50, 3, true); 
        
        StringBuffer sbCompanyName = new StringBuffer();
        StringBuffer sbHostName = new StringBuffer();
        StringBuffer sbPort = new StringBuffer();
        StringBuffer sbCount = new StringBuffer();
        StringBuffer sbAppVersionId = new StringBuffer();
              
        // Decode fills the buffers and returns a count, which must be 1 for this key.
        int count = formatter.decode(key, sbCompanyName, sbHostName, sbPort, sbCount, sbAppVersionId);

        assertEquals(1, count);
        assertEquals(COMPANY_NAME, sbCompanyName.toString());
        assertEquals(EMPTY_STRING, sbHostName.toString());
        // The count and version come back as text, so they are parsed before being compared with
        // 50 and 3.
        assertEquals(50, Integer.parseInt(sbCount.toString()));
        assertEquals(3, Integer.parseInt(sbAppVersionId.toString()));
        
        // Prints the key so it shows in the test output.
        System.out.println(key);
    }
    
    protected void tearDown() throws Exception {
        super.tearDown();
    }
}
