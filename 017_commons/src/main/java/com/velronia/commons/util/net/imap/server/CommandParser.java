/*
 * Parses the item list of an IMAP FETCH request into CommandOption objects and checks the result
 * by rebuilding the text. The constructor trims the input, wraps it in parentheses when it lacks a
 * leading '(', and runs the character state machine in parse, which fills commandOptions.
 * getCommandList then either expands a lone ALL, FAST or FULL macro or returns the list only when
 * reverseEngineering reproduces the wrapped input exactly.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

public class CommandParser {
    
    private List<CommandOption> commandOptions = new ArrayList<CommandOption>();
    /**
     * The trimmed and, if needed, wrapped input; the rebuilt string must equal this text.
     */
    String originalString = "";
    
    boolean commandIsWithoutParenthesis = false;
    public CommandParser (String command){
        originalString = command.trim();
        if( ! originalString.startsWith("(") ) {
            commandIsWithoutParenthesis = true;
            // Wrapping gives parse the '(' it needs to leave the start state, so UID FLAGS is
            // parsed as (UID FLAGS).
            originalString = "(" + originalString + ")";
        }
        // The boolean from parse is not kept. For (BODY ENVELOPE RFC822.SIZE UID FLAGS)
        // INTERNALDATE), parsing stops at the inner ')' and the rebuilt text is (BODY ENVELOPE
        // RFC822.SIZE UID), so getCommandList returns null.
        parse(originalString);
    }
    
    /**
     * A single ALL, FAST or FULL item, matched case-insensitively, is replaced in place by the
     * items IMAP defines for that macro and is returned without the round-trip check. Any other
     * list is returned only if reverseEngineering gives back originalString exactly, otherwise
     * null.
     */
    public List<CommandOption> getCommandList(){
        if( commandOptions.size()==1 ) {
            String option = commandOptions.get(0).toString();
            if( option.equalsIgnoreCase("ALL")){
                commandOptions.clear();
                commandOptions.add( new CommandOption("FLAGS") );
                commandOptions.add( new CommandOption("INTERNALDATE") );
                commandOptions.add( new CommandOption("RFC822.SIZE") );
                commandOptions.add( new CommandOption("ENVELOPE") );
                return commandOptions; 
            } else if( option.equalsIgnoreCase("FAST")){
                commandOptions.clear();
                commandOptions.add( new CommandOption("FLAGS") );
                commandOptions.add( new CommandOption("INTERNALDATE") );
                commandOptions.add( new CommandOption("RFC822.SIZE") );
                return commandOptions;    
            } else if( option.equalsIgnoreCase("FULL")){
                commandOptions.clear();
                commandOptions.add( new CommandOption("FLAGS") );
                commandOptions.add( new CommandOption("INTERNALDATE") );
                commandOptions.add( new CommandOption("RFC822.SIZE") );
                commandOptions.add( new CommandOption("ENVELOPE") );
                commandOptions.add( new CommandOption("BODY") );
                return commandOptions;    
            } 
        }
        
        String regeneratedString = reverseEngineering();
        
        if( originalString.equals( regeneratedString) ) {
            return commandOptions;
        } else {
            return null;
        }
    }
    
    /**
     * Scans the wrapped input once. It switches between the start, option, section, parameter and
     * partial states on the characters ( < > space ) [ ] and '.', and appends other characters to
     * the buffer of the current state, dropping them in the start state. Returns false only when a
     * ')' closes the option state before the last character.
     */
    private boolean parse( String command ){
        
        char [] commandChars = command.toCharArray();
        
        final int STATE_START = 0;
        final int STATE_OPTION = 1;
        final int STATE_SECTION = 2;
        final int STATE_PARAM = 3;
        final int STATE_PARTIAL = 4;
        
        // Counts the characters seen in the section state since '[', including the ']' itself. It
        // is 1 at a ']' that follows '[' directly, as in BODY.PEEK[], and 5 at the ']' of
        // BODY[TEXT].
        int sectionBodyLength=0;
        
        StringBuffer current_option = new StringBuffer();
        StringBuffer current_section = new StringBuffer();
        StringBuffer current_param = new StringBuffer();
        int currentState = STATE_START;
        
        StringBuffer partialBuffer = new StringBuffer();
        
        CommandOption oneCommandOption = new CommandOption();
        List<String> paramList = new ArrayList<String>();

        for (int i = 0; i < command.length(); i++) {
            if( currentState == STATE_SECTION ) {
                sectionBodyLength ++;
            }
            
            switch (commandChars[i]) {
            case '(':
                // A '(' opens the item list from the start state, or a parameter list inside a
                // section; in any other state it is ignored, as in INTERNALDATE().
                if(currentState == STATE_START){    
                    currentState = STATE_OPTION;
                } else if( currentState == STATE_SECTION  ) {
                    currentState = STATE_PARAM;
                }
                break;
                
            // '<' starts a partial range from any state; '.' then stores the start and '>' stores
            // the length.
            case '<':
                currentState = STATE_PARTIAL;
                break;
            case '>':
                if( currentState == STATE_PARTIAL ) {
                    // A length that is not a number is only logged and stays -1; the state still
                    // returns to option.
                    try{
                        int endPos = Integer.parseInt( partialBuffer.toString() );
                        oneCommandOption.setPartialLength( endPos );
                    } catch( Exception e ) {
                        LoggingFW.log( 30000, this, "Could not parse partial parameters. Input = " + command );
                    }
                    partialBuffer = new StringBuffer();
                    currentState = STATE_OPTION;
                }
                break;
            case ' ':
                
                if( currentState==STATE_PARTIAL ) {
                    // spaces inside a partial range are ignored
                } else if( currentState == STATE_OPTION ) {
                    // A space in the option state ends the item: the option is stored, and fresh
                    // buffers and a fresh CommandOption are made, so later items share no state
                    // with it.
                    oneCommandOption.setOption( current_option.toString() );
                    oneCommandOption.setParameter(paramList);
                    LoggingFW.log( 10000, this, "Adding " + oneCommandOption.toString());
                    commandOptions.add( oneCommandOption );
                    
                    current_option = new StringBuffer();
                    current_section = new StringBuffer();
                    current_param = new StringBuffer();
                    oneCommandOption  = new CommandOption();
                    paramList = new ArrayList<String>();
                    
                } else if( currentState == STATE_SECTION ) {
                    // In a section, each space stores the text gathered since the previous space
                    // as the section. For HEADER.FIELDS (From Date) this sets HEADER.FIELDS before
                    // the '(' switches to parameters.
                    oneCommandOption.setSection( current_section.toString() );
                    current_section = new StringBuffer();
                } else if( currentState == STATE_PARAM ) {
                    paramList.add( current_param.toString() );
                    current_param = new StringBuffer();
                }
                break;
            case ')':
                
                if( currentState == STATE_OPTION ) {
                    // Only allowed once. Verify that
                    if( i !=command.length()-1 ) {
                        // A ')' in the option state that is not the last character ends parsing
                        // here; the option being read is not stored, and the options already added
                        // remain.
                        return false;
                    }
                    if( currentState == STATE_OPTION ) {
                        oneCommandOption.setOption( current_option.toString() );
                        LoggingFW.log( 10000, this, "Adding " + oneCommandOption.toString());
                        commandOptions.add( oneCommandOption );
                        oneCommandOption.setParameter(paramList);
                        
                        current_option = new StringBuffer();
                        current_section = new StringBuffer();
                        current_param = new StringBuffer();
                        oneCommandOption  = new CommandOption();
                        paramList = new ArrayList<String>();
                        
                    }
                } else if( currentState == STATE_PARAM ) {
                    // Closing a parameter list stores the last parameter and returns to the
                    // section state, so the following ']' can end the section.
                    paramList.add( current_param.toString() );
                    current_param = new StringBuffer();
                    currentState = STATE_SECTION;
                    
                }
                
                break;
            case '[':
                if( currentState == STATE_OPTION ) {
                    currentState = STATE_SECTION;
                    sectionBodyLength =0;
                }
                
                break;
            case ']':
                if( currentState == STATE_SECTION ) {
                    currentState = STATE_OPTION;
                    // One counted character means the brackets were empty; they are folded into
                    // the option name, as in BODY.PEEK[], and no section is set.
                    if( sectionBodyLength==1 ) {
                        current_option.append( "[]");
                    } else if( ! current_section.toString().trim().equals("") ) {
                        // Reached only with non-blank text, so a section stored at the space
                        // before a parameter list is not overwritten by the empty buffer at ']'.
                        oneCommandOption.setSection( current_section.toString() );
                    }
                }
                break;
                
            case '.':
                if( currentState == STATE_OPTION ) {
                    current_option.append( commandChars[i]);
                } else if( currentState == STATE_PARTIAL  ) {
                    
                    try{
                        // The text before '.' is the partial start: for <0.393> the start is 0 and
                        // the length is 393.
                        int startPos = Integer.parseInt( partialBuffer.toString() );
                        oneCommandOption.setPartialStartPos( startPos );
                    } catch( Exception e ) {
                        LoggingFW.log( 30000, this, "Could not parse partial parameters. Input = " + command + ". Error: " + e.getMessage());
                    }
                    partialBuffer = new StringBuffer();
                    
                } else if( currentState == STATE_SECTION ) {
                    current_section.append( commandChars[i]);
                } else if( currentState == STATE_PARAM ) {
                    current_param.append( commandChars[i]);
                }
                
                break;
            default:
                
                if( currentState == STATE_OPTION ) {
                    current_option.append( commandChars[i]);
                    
                } else if( currentState == STATE_PARTIAL ) {
                    partialBuffer.append( commandChars[i] );
                } else if( currentState == STATE_SECTION ) {
                    current_section.append( commandChars[i]);
                } else if( currentState == STATE_PARAM ) {
                    current_param.append( commandChars[i]);
                }
                break;
            }
        }
        return true;
    }
    
    
    /**
     * Lists each option with its section and parameters, plus its partial range when a start is
     * set, one per line for debugging.
     */
    public String print(){
        StringBuffer str = new StringBuffer();
        for( int i=0; i<commandOptions.size(); i++ ){
            CommandOption obj = (CommandOption) commandOptions.get(i);
            
            str.append( "Option: " + obj.getOption() + " Section: " + obj.getSection());
            
            for( int a=0;a<obj.getParameter().size(); a++ ){
                str.append( obj.getParameter().get(a).toString() + " " );
            }
            
            if( obj.getPartialStartPos() >=0 ) {
                str.append( " Partials: " + obj.getPartialStartPos() + " to " + obj.getPartialLength());
            }
            str.append("\n");
        }
        return str.toString();
    }
    
    /**
     * Rebuilds the request in the form getCommandList compares against. Items are joined by single
     * spaces, and parameters are space-separated in parentheses inside the section brackets.
     * <start.length> is added when both partial values are set. Folded empty brackets such as
     * BODY.PEEK[] come back unchanged because they are part of the name.
     */
    public String reverseEngineering(){
        StringBuffer str = new StringBuffer();
        str.append("(");
        for( int i=0; i<commandOptions.size(); i++ ){
            CommandOption oneOption = commandOptions.get(i);
            str.append(oneOption.getOption());
            if( oneOption.getSection()!=null && oneOption.getSection().length()>0 ) {
                str.append("["+oneOption.getSection());
                
                if( oneOption.getParameter().size() ==0 ) {
                    str.append("]");
                } else {
                    str.append(" (");
                    for( int a=0; a<oneOption.getParameter().size(); a++  ){
                        if( a==0 ) {
                            str.append(oneOption.getParameter().get(a));
                        } else {
                            str.append(" " + oneOption.getParameter().get(a));
                        }
                    }
                    str.append(")]");
                }
            }
            if( oneOption.getPartialStartPos()>=0 && oneOption.getPartialLength() >=0 ) {
                str.append("<"+oneOption.getPartialStartPos() + "." + oneOption.getPartialLength()+">");
            }            
            if( i!=commandOptions.size()-1) {
                str.append(" ");
            }
            
        }
        str.append(")");
        return str.toString();
    }
    
    /**
     * Prints the option and section of each item; it calls getCommandList on every pass, so the
     * round-trip check runs each time.
     */
    public static void main( String [ ] args ) {
        CommandParser pp = new CommandParser("(UID FLAGS RFC822.SIZE BODY.PEEK[HEADER] INTERNALDATE)");
        for( int i=0; i<pp.getCommandList().size(); i++ ){
           CommandOption co =  (CommandOption) pp.getCommandList().get(i);
            System.out.println("Option " + co.getOption());
            System.out.println("Section " + co.getSection());
            
            System.out.println("-------------------");
        }
    }
}
