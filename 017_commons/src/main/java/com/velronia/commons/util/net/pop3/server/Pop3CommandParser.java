/*
 * Splits one POP3 request line into a command and its parameters, then checks the parameter count
 * for that command. The constructor runs the whole parse, so isValid, getCommand, getErrorMessage
 * and getParam only read the results it stored. Commands match case-insensitively because the
 * first token is upper-cased before it is compared.
 */
package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.TokenHolder;

public class Pop3CommandParser
{

   // Pop3 commands
   public final static String CAPA = "CAPA";
   public final static String STLS = "STLS";
   public final static String DELE = "DELE";
   public final static String LIST = "LIST";
   public final static String NOOP = "NOOP";
   public final static String PASS = "PASS";
   public final static String QUIT = "QUIT";
   public final static String RETR = "RETR";
   public final static String RSET = "RSET";
   public final static String STAT = "STAT";
   public final static String TOP = "TOP";
   public final static String UIDL = "UIDL";
   public final static String USER = "USER";
   public final static String APOP = "APOP";

   private String request;
   private String command;
   private String errorMessage;
   /**
    * Starts true and is cleared by each rejecting branch of parse.
    */
   private boolean valid;
   private TokenHolder tokens;

   public Pop3CommandParser( String request )
   {
      this.request = request;
      valid = true;
      errorMessage = "";
      parse();
   }

   /***
    * Returns true if the command was valid, false otherwise.
    *
    */
   public boolean isValid()
   {
      return valid;
   }

   /***
    * Returns the actual Pop3 command
    */

   public String getCommand()
   {
      return command;
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }

   /***
    * Returns the parameter entered.
    *
    * @param number  Parameter number. The first parameter is 1
    */
   public String getParam( int number )
   {
      // Index 0 holds the command itself, so for "RETR 3" getParam(1) gives "3".
      return tokens.getTokenAt( number );
   }

   private void parse()
   {
      // A null or blank request is rejected with an empty error message and leaves command and
      // tokens unset.
      if ( ( request == null ) || request.trim().length() == 0 )
      {
         valid = false;
         return;
      }

      // APOP is checked for two parameters only while the pop3.supports.apop property is "true",
      // which is the default. Otherwise APOP falls through to the unsupported branch.
      boolean supportsAPOP = System.getProperty( "pop3.supports.apop", "true" ).equalsIgnoreCase( "true" );

      tokens = new TokenHolder( request, " " );
      command = tokens.getTokenAt( 0 ).toUpperCase();

      if ( command.equals( TOP ) || ( command.equals( APOP ) && supportsAPOP ) )
      {
         // The count includes the command token, so "TOP 1 10" has 3 tokens and passes, while "TOP
         // 1" or an extra parameter fails.
         if ( tokens.getTokenCount() != 3 )
         {
            valid = false;
            errorMessage = command + " requires 2 parameters";
            return;
         }
      }
      else if ( command.equals( DELE ) || command.equals( PASS ) || //
               command.equals( USER ) || //
               command.equals( RETR ) )
      {
         if ( tokens.getTokenCount() != 2 )
         {
            valid = false;
            errorMessage = command + " requires 1 parameter";
            return;
         }
      }
      else if ( //
            command.equals( LIST ) || //
                     command.equals( NOOP ) || //
                     command.equals( QUIT ) || //
                     command.equals( RSET ) || //
                     command.equals( STAT ) || //
                     command.equals( UIDL ) || //
                     command.equals( CAPA ) || //
                     command.equals( STLS ) ) //
      {
         valid = true;
      }
      else
      {
         // For example, "XYZ" yields "XYZ is not supported".
         valid = false;
         errorMessage = command + " is not supported";
      }

   }

}
