/*
 * Recognises PIX connection Built and Teardown messages, numbers 302013 to 302016, in raw log
 * lines. getMsgNo pulls the 13-character tag such as %PIX-6-302013 out of a line. parse cuts that
 * tag down to its six digits and, for handled numbers, forwards the text from %PIX onward to
 * PixLogManager, which pairs Built and Teardown records. createLogRecord builds a record but does
 * not forward it.
 */
package com.velronia.sljunction.logparser;

import com.velronia.commons.util.regex.MatchingEngine;

import java.util.HashSet;

/**
 * For parsing PIX logs
 */
public class PixParser implements LogParser {
   
   private final String PIX_3_313001  = "%PIX-3-313001";
   private final String PIX_4_106023 = "%PIX-4-106023";
   private final String PIX_6_106011 = "%PIX-6-106011";
   private final String PIX_6_106015  = "%PIX-6-106015";
   private final String PIX_6_302013 = "%PIX-6-302013";
   private final String PIX_6_302015 = "%PIX-6-302015";
   
   // Message numbers that are handled by this parser
   private HashSet handledMsgNumbers;
   
   public PixParser( ) {
      handledMsgNumbers = new HashSet( 23 );
      handledMsgNumbers.add( "302013" ); // Built
      handledMsgNumbers.add( "302014" );
      handledMsgNumbers.add( "302015" );
      handledMsgNumbers.add( "302016" );
   }
   
   public PixBuiltAndTeardownLogRecord createLogRecord( String aStr ) {
      // Extract the message number (%PIX-#-######)
      String pixMsgNumber = getMsgNo( aStr );
      if ( ( pixMsgNumber == null ) || ( pixMsgNumber.length( ) != 13 ) ) {
         return null;
      }
      // The 13 characters are %PIX-, a severity digit, a dash and six digits, so substring(7)
      // leaves only the six digits.
      boolean isTearDown = pixMsgNumber.substring( 7 ).equals( "302014" ) ||
              ( pixMsgNumber.substring( 7 ).equals( "302016" ) == true );
      PixBuiltAndTeardownLogRecord aRecord = new PixBuiltAndTeardownLogRecord( aStr, pixMsgNumber, isTearDown );
      return aRecord;
   }
   
   public String getMsgNo( String aStr ) {
      if ( ( aStr == null ) || ( aStr.length( ) == 0 ) ) {
         return null;
      }
      String pixMsgNo = MatchingEngine.extract( aStr, "%PIX-[1-7]-[0-9]{6}" );
      if ( ( pixMsgNo == null ) || ( pixMsgNo.length( ) != 13 ) ) {
         return null;
      }

      return pixMsgNo;      
   }
   
   /**
    * Mandatory procedure
    * @see com.velronia.sljunction.logparser.LogParser#getName()
    * @return name identifying the product
    */
   public String getName( ) {
      // This is the same key that LogParserFactory caches the parser under.
      return "PIX";
   }
   
   /**
    * @param pixMsgNo [%PIX-#-#]
    */
   public boolean isHandled( String pixMsgNo ) {
      // It takes the full tag, not the bare number: isHandled("%PIX-6-302014") is true, but
      // isHandled("302014") is false.
      if ( ( pixMsgNo == null ) || ( pixMsgNo.length( ) != 13 ) ) {
         return false;
      }
      pixMsgNo = pixMsgNo.substring( 7 );
      return handledMsgNumbers.contains( pixMsgNo );
   }
   
   /**
    * Process the log
    */
   public void parse( String aStr ) {
      String pixMsgNo = getMsgNo( aStr );
      if ( pixMsgNo == null ) {
         return;
      }
      pixMsgNo = pixMsgNo.substring( 7 ); // Get rid of %PIX-x- prefix
      
      if ( handledMsgNumbers.contains( pixMsgNo ) ) {
         // This drops anything before the tag, such as the <166> priority in "<166>%PIX-6-302013:
         // Built ...", so the record's token 0 is the tag.
         int pos = aStr.indexOf( "%PIX" );
         PixLogManager.getInstance( ).addALog( aStr.substring( pos ), pixMsgNo );
      }
      
      return;
   }
   
   /* (non-Javadoc)
    * @see com.velronia.sljunction.logparser.LogParser#searchString()
    */
   public String searchString( ) {
      // The same literal prefix that the message-number pattern in getMsgNo requires.
      return "%PIX";
   }
   
}
