package com.velronia.sljunction.logparser;

import com.velronia.sljunction.report.IPManager;
import com.velronia.sljunction.report.IPSummaryHolder;

import java.util.Hashtable;

/**
 * Entry point for processing PIX logs
 */
public class PixLogManager {
   
   // Open connections, keyed by the connection (message) ID
   private Hashtable openConnections = new Hashtable( 5999 );
   
   private static PixLogManager singleton = null;
   
   /**
    * Internal constructor
    */
   private PixLogManager( ) {
   }

   /**
    * Add one log record at a time
    */
   public void addALog( String str, String pixMsgNumber ) {
      // Here the number is bare, e.g. "302014", because PixParser.parse strips the "%PIX-x-"
      // prefix. 302014 and 302016 are teardowns.
      boolean isTearDown = pixMsgNumber.equals( "302014" ) || 
              ( pixMsgNumber.equals( "302016" ) == true );
      PixBuiltAndTeardownLogRecord aRecord = new PixBuiltAndTeardownLogRecord( str, pixMsgNumber, isTearDown );
      String localIP = aRecord.getLocalLanIP( ); 
      // Records whose inside address was not parsed are dropped.
      if ( localIP == null ) {
         return;
      }
      // Get the summaryHolder
      IPSummaryHolder oneHolder = IPManager.getInstance( ).getIPSummaryHolder( localIP );
      // Only fills empty fields. A Built record overwrites both below.
      if ( oneHolder.getLanIP( ) == null ) {
         oneHolder.setLanIP( aRecord.getLocalLanIP( ) );
      }
      if ( oneHolder.getWanIP( ) == null ) {
         oneHolder.setWanIP( aRecord.getRemoteIP( ) );
      }
      
      
      PixBuiltAndTeardownLogRecord candidate;
      if ( isTearDown ) {
         // Check to see if it is on the list
         candidate = ( PixBuiltAndTeardownLogRecord ) openConnections.get( aRecord.getMsgID( ) );
         if ( ( candidate != null ) && ( candidate.getLocalLanIP( ) != null ) ) {
            // Copy the byte count from the teardown record
            candidate.setNumBytes( aRecord.getNumBytes( ) );

            // Close the connection
            if ( candidate.isInbound( ) == true ) {
               // Inbound traffic is keyed by local port, outbound by remote port.
               oneHolder.addInboundBytes( candidate.getNumBytes( ) );
               // Traffic per local port
               oneHolder.addPortData( true, candidate.getLocalPort( ), candidate.getNumBytes( ) );
            } else {
               oneHolder.addOutboundBytes( candidate.getNumBytes( ) );
               // Traffic per remote port
               oneHolder.addPortData( false, candidate.getRemotePort( ), candidate.getNumBytes( ) );
            }
            

            // This is the only removal, so a Built that never gets a Teardown stays in the table.
            openConnections.remove( aRecord.getMsgID( ) );
         }
      } else {
         candidate = aRecord;
         // A repeated ID replaces the earlier open record.
         openConnections.put( aRecord.getMsgID( ), aRecord );
         oneHolder.setLanIP( candidate.getLocalLanIP( ) );
         oneHolder.setWanIP( candidate.getLocalWanIP( ) );
      }
   }
   
   /**
    * Created lazily without synchronization.
    */
   public static PixLogManager getInstance( ) {
      if ( singleton == null ) {
         singleton = new PixLogManager( );
      }
      return singleton;
   }
}
