/*
 * Tests check token counts and values for the quoted and literal-string constructors, and the
 * rejoining done by getLastTokensCombined on null, empty and trailing-delimiter input.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class TokenHolderTest extends TestCase {

    /**
     * setUp and tearDown only defer to TestCase; no fixture is shared, and each test builds its
     * own holders.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }
    
    
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }
    
    
    public void testGetAsStringArray() {
        String input = "one  two three ";
        // Splitting on space drops the empty token between the two spaces but keeps the trailing
        // empty one, giving four tokens; the empty-filtering reader leaves three.
        TokenHolder tokens =  new TokenHolder(input, " ", '"', false);
        String[] actual = tokens.getAsStringArrayWithoutEmptyValues();
        assertEquals(3, actual.length);

        input = "Hello, \"World,One\", two";
        tokens =  new TokenHolder(input, ",", '"', false);
        assertEquals(3, tokens.getTokenCount());
        assertEquals("Hello", tokens.getTokenAt(0));
        // The comma inside the quotes does not split and the quote marks are removed; the leading
        // space stays because only the delimiter is consumed.
        assertEquals(" World,One", tokens.getTokenAt(1));
        assertEquals(" two", tokens.getTokenAt(2));
        
        tokens =  new TokenHolder(input, ",", '"', true);
        assertEquals(3, tokens.getTokenCount());
        assertEquals("Hello", tokens.getTokenAt(0));
        assertEquals(" \"World,One\"", tokens.getTokenAt(1));
        assertEquals(" two", tokens.getTokenAt(2));

    }

    
    
        
    public void testGetLastTokensCombined() {
        String input = "one[_*?*_]two[_*?*_]SYNAMAN_HOME_FOLDER$Quote.pdf";
        // The delimiter is matched as literal text, so its brackets, asterisks and question mark
        // have no pattern meaning.
        TokenHolder tc = new TokenHolder(input, "[_*?*_]");
        
        assertEquals(3, tc.getTokenCount());
        input = "6|1|206473773|59055800320|^~*```^*.tmp```^*.temp```^Thumbs.db```^GarbageFolder/```^*.temporary|177076708";
        
        tc = new TokenHolder(input, "|");
        // The fifth field contains no '|', so it stays one token and the count is six.
        assertEquals(6, tc.getTokenCount());
        assertEquals("6", tc.getTokenAt(0));
        assertEquals("177076708", tc.getTokenAt(5));

        input = "a.b.c.d";
        
        String expected = "c.d";
        String actual = new TokenHolder(input, ".").getLastTokensCombined(2);
        assertEquals(expected, actual);
        
        input = "a.b.c.d";
        expected = "a.b.c.d";
        actual = new TokenHolder(input, ".").getLastTokensCombined(6);
        assertEquals(expected, actual);
                
        // null or empty
        input = null;
        expected = null;
        // A null input gives no tokens, so 2 is at least the count and original, here null, is
        // returned.
        actual = new TokenHolder(input, ".").getLastTokensCombined(2);
        assertEquals(expected, actual);

        input = "";
        expected = "";
        actual = new TokenHolder(input, ".").getLastTokensCombined(2);
        assertEquals(expected, actual);

        // trailing delimiter, with and without empty tokens
        input = "aaa.bbb.ccc.ddd.";
        expected = "ddd.";
        // The char constructor keeps the trailing empty token, giving five tokens whose last two,
        // "ddd" and "", join as "ddd.".
        actual = new TokenHolder(input, '.', true).getLastTokensCombined(2);
        assertEquals(expected, actual);
        
        input = "aaa.bbb.ccc.ddd.";
        expected = "ccc.ddd";
        // The string-delimiter constructor adds no token after a trailing delimiter, so the last
        // two tokens are "ccc" and "ddd".
        actual = new TokenHolder(input, ".").getLastTokensCombined(2);
        assertEquals(expected, actual);
    }
}
