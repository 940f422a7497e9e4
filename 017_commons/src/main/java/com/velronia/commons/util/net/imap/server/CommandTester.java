/*
 * Prints each sample request beside the text CommandParser rebuilds from it, covering a
 * header-field list, a stray inner ')', a nested '(' and input without parentheses.
 */
package com.velronia.commons.util.net.imap.server;

public class CommandTester {

    public static void main(String[] args) {
        
        System.out.print("Test 1\n");
        CommandParser obj = new CommandParser( "(BODY.PEEK[HEADER.FIELDS  (References X-Ref X-Priority X-MSMail-Priority X-MSOESRec Newsgroups)] ENVELOPE RFC822.SIZE UID FLAGS INTERNALDATE)" );
        System.out.println( "Original : (BODY.PEEK[HEADER.FIELDS  (References X-Ref X-Priority X-MSMail-Priority X-MSOESRec Newsgroups)] ENVELOPE RFC822.SIZE UID FLAGS INTERNALDATE)");
        System.out.println( "New      : " + obj.reverseEngineering() );
        System.out.println( "================================" );
        System.out.print("Test 2\n");
        // Parsing stops at the ')' after FLAGS, so the rebuilt text is (BODY ENVELOPE RFC822.SIZE
        // UID).
        CommandParser obj1 = new CommandParser( "(BODY ENVELOPE RFC822.SIZE UID FLAGS) INTERNALDATE)" );
        System.out.println( "Original : (BODY ENVELOPE RFC822.SIZE UID FLAGS INTERNALDATE)");
        System.out.println( "New      : " + obj1.reverseEngineering() );
        System.out.println( "================================" );
        System.out.print("Test 3\n");
        // The '(' after INTERNALDATE is ignored in the option state, so this rebuilds as the list
        // without it.
        CommandParser obj2 = new CommandParser( "(BODY ENVELOPE RFC822.SIZE UID FLAGS INTERNALDATE()" );
        System.out.println( "Original : (BODY ENVELOPE RFC822.SIZE UID FLAGS INTERNALDATE()");
        System.out.println( "New      : " + obj2.reverseEngineering() );
        System.out.print("Test 4\n");
        // Wrapped by the constructor, this rebuilds as (UID FLAGS).
        obj2 = new CommandParser( "UID FLAGS" );
        System.out.println( "Original : UID FLAGS");
        System.out.println( "New      : " + obj2.reverseEngineering() );
    }

}
