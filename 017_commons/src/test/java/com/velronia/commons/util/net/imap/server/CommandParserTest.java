/*
 * Feeds sample FETCH item lists to CommandParser as a JUnit test. For each list it checks that
 * getCommandList accepts it, returns the expected number of options, and that the first option's
 * getReturnedCommandName gives the expected reply name.
 */
package com.velronia.commons.util.net.imap.server;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class CommandParserTest extends TestCase {

    /**
     * One case: the input text, the reply name expected for its first option, and the number of
     * options expected.
     */
    class CommandParserInputHolder{
        String input;
        String expectedResult;
        int optionCount;
        
        CommandParserInputHolder( String input, String expectedResults, int optionCount ){
            this.input = input;
            this.expectedResult = expectedResults;
            this.optionCount = optionCount;
        }
    }
    

    protected void setUp() throws Exception {
        super.setUp();

    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testGetCommandList() {
        List< CommandParserInputHolder > inputs = new ArrayList<CommandParserInputHolder>();
        
        // Only the first option's name is checked, so BODY.PEEK[1.MIME] counts here only toward
        // the size of two.
        inputs.add( new CommandParserInputHolder( "(BODY.PEEK[HEADER] BODY.PEEK[1.MIME])"    , "BODY[HEADER]",  2 ));
        inputs.add( new CommandParserInputHolder( "(BODY.PEEK[])"                            , "BODY[]",        1 ));
        // Without parentheses the constructor wraps the input, and the empty brackets are folded
        // into the option name, giving BODY[].
        inputs.add( new CommandParserInputHolder( "BODY.PEEK[]"                              , "BODY[]",        1 ));
        inputs.add( new CommandParserInputHolder( "(BODY.PEEK[HEADER])"                      , "BODY[HEADER]",  1 ));
        // Parameters come back quoted and space-separated inside the section.
        inputs.add( new CommandParserInputHolder( "(BODY.PEEK[HEADER.FIELDS (From Date)])"   , "BODY[HEADER.FIELDS (\"From\" \"Date\")]" , 1 ));
        
        inputs.add( new CommandParserInputHolder( "(BODY[TEXT])"                             , "BODY[TEXT]",       1 ));
        inputs.add( new CommandParserInputHolder( "(BODY[1.MIME])"                           , "BODY[1.MIME]",     1 ));
        
        // The reply name carries only the partial start, so <0.393> becomes <0>.
        inputs.add( new CommandParserInputHolder( "(BODY[TEXT]<0.393> FLAGS)"                , "BODY[TEXT]<0>",     2 ));
        inputs.add( new CommandParserInputHolder( "(BODY[])"                                 , "BODY[]",            1 ));
        inputs.add( new CommandParserInputHolder( "(RFC822.HEADER)"                          , "RFC822.HEADER",         1 ));
        inputs.add( new CommandParserInputHolder( "(RFC822.TEXT)"                            , "RFC822.TEXT",   1 ));
        // The list is returned only when the rebuilt text equals this input character for
        // character, including the spacing around the parameter list.
        inputs.add( new CommandParserInputHolder( "(BODY.PEEK[HEADER.FIELDS (References X-Ref X-Priority X-MSMail-Priority X-MSOESRec Newsgroups)] ENVELOPE RFC822.SIZE UID FLAGS INTERNALDATE)", 
                                                  "BODY[HEADER.FIELDS (\"References\" \"X-Ref\" \"X-Priority\" \"X-MSMail-Priority\" \"X-MSOESRec\" \"Newsgroups\")]", 
                                                  6 
                         ));
        
        for( int i=0; i< inputs.size(); i++ ) {
            CommandParserInputHolder testHolder = inputs.get(i);
            CommandParser parser = new CommandParser( testHolder.input );
            List<CommandOption> answer = parser.getCommandList();
            System.out.println( "Printing " + (i+1) + ": "  + parser.print() ); 
            
            // A null list means the round trip failed for this input.
            assertNotNull( "Parser failed for: " + testHolder.input, answer );
            assertEquals( "Number of options does not match", testHolder.optionCount, answer.size() );
            CommandOption firstOption = (CommandOption) answer.get( 0 );
            String actualResult = firstOption.getReturnedCommandName();
            assertEquals( "Returned command does not match", testHolder.expectedResult, actualResult );
        }
    }
}
