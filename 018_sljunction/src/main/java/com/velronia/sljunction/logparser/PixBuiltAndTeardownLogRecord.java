/*
 * Holds the fields of one PIX connection message, filled by splitting the text on spaces and
 * reading fixed token positions. The constructor picks the Built or the Teardown layout: Built
 * records carry direction and the mapped outside address, and Teardown records carry the byte
 * count. Parsing never throws. Any failure leaves valid false, and fields assigned before the
 * failing token keep their values. Byte count and duration can also be set afterwards, which
 * PixLogManager uses to copy a teardown's bytes onto the open Built record.
 */
package com.velronia.sljunction.logparser;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

/**
 * Representation of a PIX log record for 302013 (Built) or 302014 (Teardown)
 */
public class PixBuiltAndTeardownLogRecord {
   
   public static final int PIX_BUILT = 1;
   public static final int PIX_TEARDOWN = 2;
   
   private long duration;
   private boolean inbound;
   private String localLanIP;
   private int localPort;
   private String localWanIP;
   private String msgID;
   private long numBytes;
   private String pixMsgNumber;
   private String remoteIP;
   private int remotePort;
   private boolean tcp;
   private boolean valid;
   
   /**
    * 
    * @param aLog
    * @param pixMsgNumber
    */
   public PixBuiltAndTeardownLogRecord( String aLog, String pixMsgNumber, boolean isTeardown ) {
      // pixMsgNumber is stored as given. PixParser.createLogRecord passes the full tag such as
      // %PIX-6-302013, while PixLogManager passes only the six digits.
      this.pixMsgNumber = pixMsgNumber;
      if ( isTeardown == true ) {
         parseTeardownLog( aLog );
      } else {
         parseBuiltLog( aLog );
      }
   }
   
   /**
    * 
    * @param aLog
    * @param pixMsgNum
    */
   public PixBuiltAndTeardownLogRecord( String aLog, String pixMsgNum ) {
      // This always parses with the Built layout, whatever the message number is.
      this.pixMsgNumber = pixMsgNum;
      parseBuiltLog( aLog );
   }
   
   public String getDebugString( ) {
      StringBuffer buffer = new StringBuffer( 512 );
      buffer.append( "TCP = " ).append( tcp ).append( ". Message ID = " ).append( msgID ).append( TGlob.LINE_SEP );
      buffer.append( "Remote IP:Port = " ).append( remoteIP ).append( ":" ).append( remotePort ).append( TGlob.LINE_SEP );
      buffer.append( "Local inside IP = " ).append( localLanIP ).append( ":" ).append( localPort ).append( TGlob.LINE_SEP );
      buffer.append( "Local outside IP = " ).append( localWanIP );
      return buffer.toString( );
   }
   
   public long getDuration() {
      return duration;
   }

   public String getLocalLanIP() {
      return localLanIP;
   }

   public int getLocalPort() {
      return localPort;
   }

   public String getLocalWanIP() {
      return localWanIP;
   }

   public String getMsgID() {
      return msgID;
   }

   public long getNumBytes() {
      return numBytes;
   }

   public String getPixMsgNumber() {
      return pixMsgNumber;
   }

   public String getRemoteIP() {
      return remoteIP;
   }

   public int getRemotePort() {
      return remotePort;
   }

   public boolean isInbound() {
      return inbound;
   }

   public boolean isTcp() {
      return tcp;
   }

   public boolean isValid() {
      return valid;
   }

   public static void main( String args[] ) {
      PixBuiltAndTeardownLogRecord aRec = new PixBuiltAndTeardownLogRecord( "<166>%PIX-6-302013: Built outbound TCP connection 1000856 for outside:203.0.113.10/80 (203.0.113.10/80) to inside:192.168.1.112/1785 (203.0.113.20/49328)", "302013" );
      System.out.println( aRec.getDebugString( ) );
      
      // Reparsing the same record overwrites the connection fields and sets numBytes to 6518,
      // while inbound and localWanIP keep their Built values.
      aRec.parseTeardownLog( "<166>%PIX-6-302014: Teardown TCP connection 1000857 for outside:203.0.113.10/80 to inside:192.168.1.112/1787 duration 0:10:13 bytes 6518 FIN Timeout"  );
   }
   
   /**
    * Parses a "Built" message (302013 / 302015)
    */
   private void parseBuiltLog( String data ) {
      TokenHolder th = new TokenHolder( data, " " );
      // The indices assume the text starts at the %PIX tag, as PixParser supplies it, so token 0
      // is the tag and token 2 is the direction; an extra leading word would shift every index.
      try {
         // Format:
         // %PIX-6-302013: Built outbound TCP connection <id> for outside:<ip>/<port> (<ip>/<port>) to inside:<ip>/<port> (<ip>/<port>)
         // %PIX-6-302015: Built inbound UDP connection <id> for outside:<ip>/<port> (<ip>/<port>) to inside:<ip>/<port> (<ip>/<port>)
         inbound = th.getTokenAt( 2 ).equals( "inbound" );
         tcp = th.getTokenAt( 3 ).equals( "TCP" );
        
         msgID = th.getTokenAt( 5 );
         
         String buffer = th.getTokenAt( 7 );
         remoteIP = TGlob.parseIP( buffer );
         remotePort = Integer.parseInt( buffer.substring( buffer.indexOf( '/' ) + 1 ) );
         
         buffer = th.getTokenAt( 10 );
         localLanIP = TGlob.parseIP( buffer );
         localPort = Integer.parseInt( buffer.substring( buffer.indexOf( '/' ) + 1 ) );
         
         // Token 11 is the parenthesised mapped address that follows the inside address.
         buffer = th.getTokenAt( 11 );
         localWanIP = TGlob.parseIP( buffer );
         valid = true;
      } catch ( Exception e ) {
         System.out.println( "Invalid Log encountered. " + data );
         valid = false;
      }
   }
   
   private void parseTeardownLog( String data ) {
      // Format:
      // %PIX-6-302014: Teardown TCP connection <id> for outside:<ip>/<port> to inside:<ip>/<port> duration 0:10:13 bytes 6518 FIN Timeout
      
      //
      // Msg Type 302014: Teardown
      //
      //[0] = %PIX-6-302014: 
      //[1] = Teardown 
      //[2] = TCP 
      //[3] = connection 
      //[4] = <id> 
      //[5] = for 
      //[6] = outside:<ip>/<port> 
      //[7] = to 
      //[8] = inside:<ip>/<port> 
      //[9] = duration 
      //[10] = 0:10:13 
      //[11] = bytes 
      //[12] = 6518 
      //[13] = FIN 
      //[14] = Timeout 
      TokenHolder th = new TokenHolder( data, " " );
      try {
         // Teardown lines have no direction word, so the indices are one lower than in Built, and
         // inbound and localWanIP are left unchanged.
         tcp = th.getTokenAt( 2 ).equals( "TCP" );
         msgID = th.getTokenAt( 4 );

         String buffer = th.getTokenAt( 6 );
         remoteIP = TGlob.parseIP( buffer );
         remotePort = Integer.parseInt( buffer.substring( buffer.indexOf( '/' ) + 1 ) );
         
         buffer = th.getTokenAt( 8 );
         localLanIP = TGlob.parseIP( buffer );
         localPort = Integer.parseInt( buffer.substring( buffer.indexOf( '/' ) + 1 ) );
         
         // Token 12 is the byte count, 6518 in the sample. Token 10, the duration, is not read, so
         // duration stays 0 unless setDuration is called.
         buffer = th.getTokenAt( 12 );
         numBytes = Long.parseLong( buffer );
         
         valid = true;
      } catch ( Exception e ) {
         System.out.println( "Invalid Log encountered. " + data );
         valid = false;
      }
   }

   /**
    * @param duration
    */
   public void setDuration(long duration) {
      this.duration = duration;
   }

   /**
    * @param numBytes
    */
   public void setNumBytes(long numBytes) {
      this.numBytes = numBytes;
   }
}
