package com.velronia.commons.util.net.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsRecord;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.net.io.ExtOutputStream;
import com.velronia.commons.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import unnamed.StringDecoder;

/** 
 * SMTP client that delivers a message to a server. Besides plain SMTP (HELO) it
 * handles ESMTP (EHLO) with extension detection and STARTTLS.
 */
public class SmtpClient extends SmtpConnection {

  ///// DATA MEMBERS
  
  /** Whether STARTTLS has been negotiated on the current connection */
  protected boolean tlsActive = false;
  
  /** Bitmap of the extensions announced by the server. */
  protected int extensions;
  
  ///// INTERFACE IMPLMENTATION

  /**
   * Connects to the server, issues MAIL FROM and a RCPT TO for every recipient and
   * returns a status per recipient (1 accepted, -3 rejected).
   */
  public int[] verifyRecipients ( String hostName, int port, List<String> to, String from,  boolean useESMTPIfSupported ) throws VelroniaException {

    if ( to == null || to.size () == 0 )  return new int [0] ;
    
    int values [] = new int [to.size ()];
    
    try {

      try {
        
        // Open up a socket to the SMTP server with a 5 minute timeout
        
        int TIMEOUT_IN_MINUTE = 5;
        setTimeout ( 60000 * TIMEOUT_IN_MINUTE );
        connect ( hostName, port );
        
      } catch ( IOException e ) {
        
        throw new JavaMailWrapperSendException ( 2, 0,
            new StringBuilder(StringDecoder.decode("")).append ( hostName ).append(StringDecoder.decode("")).toString() );
        
      }
  
      // Make sure that the service is available by checking the greeting of the server
  
      if ( ProgressListener.isSuccess ( getReplyCode () ) == false ) {
        
        disconnect ();
        
        throw new JavaMailWrapperSendException ( 2, getReplyCode (), 
            new StringBuilder(StringDecoder.decode("")).append ( hostName ).append(StringDecoder.decode("")).toString() );
  
      }
      
      // Handshake with either EHLO (for ESMTP) or HELO (for regular SMTP)
      
      if ( sendEhlo () ) {
        
        extensions = 3;
        
        // If this server supports TLS, start an encrypted session
        
        String lastReply = getLastReply ();
        if ( lastReply != null ) {
          
          lastReply = lastReply.toLowerCase ();
          
          if ( useESMTPIfSupported && lastReply.indexOf (StringDecoder.decode("")) >= 0 ) {
            
            extensions |= 4;
            
            if ( startTls(hostName, null, from) == false ) {
  
              // Retry the whole check without TLS
              disconnect ();
              
              return verifyRecipients ( hostName, port, to, from, false );
            
            }
            
          }
          
        }
        
        
      } else {
  
        if ( sendEhloOrHelo () == false ) {
          
          disconnect ();
          
          throw new JavaMailWrapperSendException ( 1, StringDecoder.decode(""));
          
        }
        
        // if we are here, it means the server does not support ESMTP
        
        this.extensions = 1;
        
      }
      
      if ( sendMailFrom (from) == false ) {
        
        for (int k=0, kNdx = 0 ; k < to.size (); k++ ) values[kNdx++] = -2;
        
      }
      
      for (int k=0, kNdx = 0 ; k < to.size (); k++ ) {
        
        if ( isRecipientValid ( to.get (kNdx)) ) {
          
          values[kNdx++] = 1;
              
        } else {
          
          values[kNdx++] = -3;  
        
        }
        
      }

      resetSession();
      disconnect ();
      
      return values;
      
    } catch ( IOException e ) {
      
      throw new VelroniaException ( e.getMessage(), e);
      
    }

  }

  public boolean sendData( RawMessage message ) throws IOException {
    
    if ( ProgressListener.isReady ( isOpen() ) == false ) return false;
    
    BufferedOutputStream out = new BufferedOutputStream ( this.outputStream );
    message.writeDotStuffed ( out );
    out.flush ();
    
    return checkReply ();
    
  }
  
  public boolean sendVrfy ( String data ) throws IOException {
    
    return ProgressListener.isSuccess ( sendHeloCommand (data ) );
    
  }
  
  public boolean checkNoop() throws IOException {
    
    return  ProgressListener.isSuccess ( sendNoopCommand () );
      
  }

  public boolean isRecipientAccepted ( String recipient ) throws IOException {
    
    int replyCode = sendAndGetCode ( recipient );
    
    if (replyCode == 250 
        || replyCode == 251) {
      
      return true;
      
    } else {
      
      return false;
    
    }
    
  }
  
  public void logMessage ( String hostName, RawMessage message, String recipient, String from, String detail ) {
    
    if ( LoggingFW.isDebugEnabled ("") == false )  return;
    
    String messageId = "";
    String mimeMessage = null;
    
    if ( ( mimeMessage = message.getText () ) != null ) {
      
      messageId = SmtpClient.getHeaderValue ( StringDecoder.decode(""), mimeMessage );
      
    }
    
    String buddy = new StringBuilder ( StringDecoder.decode("") )
            .append ( FileUtil.pad ( new StringBuilder ().append ( this.clientIdentity ).toString (), 10, ' ') )
            .append ( StringDecoder.decode("") )
            .append ( hostName )
            .append ( StringDecoder.decode("") )
            .append ( recipient )
            .append ( StringDecoder.decode("") )
            .append ( from )
            .append ( StringDecoder.decode("") )
            .append (  message.getRawData ().length )
            .append ( StringDecoder.decode("") )
            .append ( detail )
            .append ( StringDecoder.decode("") )
            .append ( messageId ).toString ();
    
    LoggingFW.log ( 10000, "", buddy );
    BlockMatch.getInstance().record ( hostName, message, recipient, from, detail );
    
  }
  
  public Writer openDataWriter () throws IOException {
    
    if ( ProgressListener.isReady ( isOpen() ) == false ) return null;
    
    final ExtOutputStream eos = new ExtOutputStream ( this.dataStream );
    
    return eos;
    
  }
  
  /**
   * Override this if you need to check for certain kinds of responses at the time of
   * connection.
   * 
   * @param responseBuffer buffer that receives the explanation when the response is rejected
   *                       
   * @return true to indicate that the response could be accepted.
   */
  
  protected boolean isResponseValid (StringBuffer responseBuffer) {
    
    return true;
    
  }

  public boolean checkQuit() throws IOException {
    
    return ProgressListener.isSuccess ( sendQuitCommand () );
      
  }
 
  /**
   * Called when the server acknowledges the EHLO command; computes the extensions
   * from the last reply.
   */
  
  protected void parseExtensions () {
    
    String reply = getLastReply ();
    extensions = 3;
    
    LineNumberReader lnr = new LineNumberReader ( new StringReader ( reply ) );
    
    String line = null;
    
    try {
      
      while ( ( line = lnr.readLine ()) != null ) {
        
        line = line.toUpperCase ();
        
        if ( line.startsWith (StringDecoder.decode("")) || 
             line.startsWith (StringDecoder.decode("")) ) {
          
          if ( line.indexOf (StringDecoder.decode("")) > 0 ) {
            
            extensions |= 8;
            
          }
          
          if ( line.indexOf (StringDecoder.decode("")) > 0 ) {
            
            extensions |= 0x10;
            
          }
          
          if ( line.indexOf (StringDecoder.decode("")) > 0 ) {
            
            extensions |= 0x20;
            
          }
          
        }
        
        if ( line.indexOf (StringDecoder.decode("")) >= 0 ) {
          extensions |= 4;
          
        }  

      }
      
    } catch ( IOException ioe ) {
      
      // Just ignore
      
    }
    
  }

  ///// HELPER METHODS
  
  public boolean sendCommand ( SmtpCommand command ) throws IOException {
    
    return ProgressListener.isSuccess ( sendMailFromCommand ( command.toString () ) );
    
  }

  ///// UTILITY METHODS
  
  public void logSend ( String hostName, RawMessage message, String recipient, String from ) {
    
    if ( LoggingFW.isDebugEnabled ("") == false )  return;
    
    String messageId = "";
    String mimeMessage = null;
    
    if ( ( mimeMessage = message.getText () ) != null ) {
      
      messageId = SmtpClient.getHeaderValue ( StringDecoder.decode(""), mimeMessage );
      
    }

    String buddy = new StringBuilder ( StringDecoder.decode("") )
        .append ( FileUtil.pad ( new StringBuilder ().append ( this.clientIdentity ).toString (), 10, ' ') )
        .append ( StringDecoder.decode("") )
        .append ( hostName )
        .append ( StringDecoder.decode("") )
        .append ( recipient )
        .append ( StringDecoder.decode("") )
        .append ( from )
        .append ( StringDecoder.decode("") )
        .append ( message.getRawData ().length )
        .append ( StringDecoder.decode("") )
        .append ( messageId ).toString ();
    
    LoggingFW.log ( 10000, "", buddy );
    
    boolean isText = hostName.startsWith ( "" );
    
    BlockMatch.getInstance().record ( hostName, message, recipient, from, tlsActive, isText );
    
  }

  ///// TESTING

  public static void main (String[] args) {
    
    SmtpClient client = new SmtpClient ();
    
    try {
      
      String host = StringDecoder.decode("");
      RawMessage rm = new RawMessage ( FileUtil.toBytes ( StringDecoder.decode("") ) );
      String to = StringDecoder.decode("");
      String from = "";
      
      client.sendMessage ( host, rm, to, from );
      
    } catch (Exception e) {
      
      System.out.println ( e.getMessage () );
      
    }
    
  }
  /**
   * Issues RCPT TO: command for a single recipient address.
   * 
   * @param address is a recipient address.
   * @return <i>true</i> on success and <i>false</i> on failure.
   */
  
  public boolean isRecipientValid ( String address ) throws IOException {
    
    return ProgressListener.isSuccess ( sendRcptCommand ( 
        new StringBuilder ( StringDecoder.decode("") ).append ( address ).append (StringDecoder.decode("")).toString () ) );
    
  }
  
  /**
   * Performs MAIL FROM, a RCPT TO for each recipient and sends the data if at least
   * one recipient was accepted.
   * 
   * @param from The sender address
   * @param to Recipient addresses
   * @param message The message to send
   * @throws IOException On error
   * @return True on success and false on failure.
   */
  
  public boolean deliverTo ( String from, String [] to, RawMessage message ) throws IOException {
    
    if ( sendMailFrom (from) == false ) return false;
    
    boolean status = false;
    
    for (int k=0 ; k < to.length; k++ ) if ( isRecipientValid ( to[k]) ) status = true;
    if ( status == false ) return false;

    return sendData ( message );
    
  }

  /**
   * Decodes MIME encoded words in a header value when enabled by a system property.
   */

  public static String decodeHeader(String text) {
    
    if ( text == null ) return "";
    
    if ( System.getProperty (StringDecoder.decode(""), "").equalsIgnoreCase (StringDecoder.decode("")) ) {
      
      try {

        text = MimeUtility.decodeText ( text );
        
      } catch ( UnsupportedEncodingException uee ) {
        
        LoggingFW.log ( 30000, StringDecoder.decode(""), new StringBuilder ( StringDecoder.decode("") ).append (text).append (StringDecoder.decode("")).append ( uee.getMessage () ).toString () );
        
      }

    }
    
    return text;
    
  }
  
  /**
   * Sends the given command and reads the response.
   *  
   * @param command A command to send to the other side of the socket.
   * @return The last reply or null if the reply code was not a success.
   * @throws IOException On error
   */

  public String sendAndReadReply ( String command ) throws IOException {
    
    if ( ProgressListener.isSuccess ( sendCommandAndGetCode ( command ) ) ) {
      
      return getLastReply ();
      
    } else {
      
      return null;
    
    }
    
  }
  
  /**
   * Returns the bitmap of extensions announced by the server.
   */
  
  public int getExtensions () {
    
    return extensions;
    
  }

  /**
   * Writes the message available in the passed in RawMessage object.
   * 
   * @return true if message was written successfully and false otherwise.
   * @throws IOException on error
   */
  
  public boolean writeMessage ( RawMessage message ) throws IOException {
    
    Writer writer = null;
    
    if ( ( writer = openDataWriter () ) == null ) return false;

    // The data is written in chunks of this size
    final int writeBufferSize = 4096;

    String str = null;
    int totalSize = message.getRawData ().length;

    String contentType = null;
    
    if ( ( contentType = message.getContentType () ) == null || contentType.isEmpty() ) {
      
      contentType = SmtpConnection.DEFAULT_ENCODING;
      
    }
    
    for ( int i = 0, p0 = 0; i < totalSize; i += writeBufferSize ) {

      if (i + writeBufferSize < totalSize) {
        // Write full buffer
        str = new String (message.getRawData ()
            , p0, writeBufferSize, contentType);
      } else {
        // Write last bit ...
        str = new String (message.getRawData (), p0, totalSize - p0, contentType);
      }

      p0 += writeBufferSize;

      writer.write (str);

    } // for

    writer.close();
    
    return checkReply ();
    
  }
    
  public boolean resetSession () throws IOException {
    
    return ProgressListener.isSuccess ( sendRsetCommand () );
    
  }
  
  public boolean sendMailFrom ( String from ) throws IOException {
    
    return ProgressListener.isSuccess ( sendMailFromCommand ( new StringBuilder ( StringDecoder.decode("") ).append(from).append(StringDecoder.decode("")
        ).toString () ) );
    
  }
  
  /**
   * Extracts the domain name out of the given email address.
   * 
   * @param address Email address
   * @return Domain or an empty string
   */
  
  public String getDomain ( String address ) {
    
    if ( address == null || address.trim ().length () == 0 ) {
      
      return "";
      
    }
    
    int ndx = -1;
    if ( ( ndx = address.indexOf (StringDecoder.decode(""))) < 0 ) {
      
      return "";
      
    }
    
    return address.substring ( ndx + 1, address.length () );
    
  }
  
  /**
   * Sends EHLO and parses the announced extensions on success.
   * 
   * @return true on success and false on failure.
   */
  public boolean sendEhlo() throws IOException {
    
    String domain = System.getProperty ( StringDecoder.decode(""),  "");
    
    if ( domain == null || domain.trim ().length() == 0) {
      
      domain = getLocalAddress ().getHostName ();
      
    }
    
    if ( domain == null ) return false;
    
    boolean status = ProgressListener.isSuccess ( sendEhloCommand ( domain ) ); 
    
    if ( status ) {
      
      parseExtensions ();
      
    }
    
    return status;
    
  }
  
  /**
   * Sends MAIL FROM, RCPT TO and the data.
   * 
   * @return 0 on success, 1 if the sender was rejected, 2 if the recipient was rejected,
   *         3 if the data could not be written and 4 if the message needs TLS that is not active.
   */
  public int sendToAnyRecipient ( String from, String to, RawMessage message ) throws IOException {
    
    if ( sendMailFrom (from) == false ) return 1;
    
    if ( message.hasContent () ) {

      if ( tlsActive == false ) {
        
        failed = true;
        response = "";
        responseCode = 554;
        
        return 4;
        
      }
      
    }
    
    if ( isRecipientValid (to) == false ) return 2;
    
    return sendData ( message ) ? 0 : 3;
    
  }
  
  public boolean sendRawCommand(SmtpCommand command) throws IOException {
    
    return ProgressListener.isSuccess ( sendRcptCommand ( command.toString () ) );
    
  }
  
  /**
   * Sends the email to the mail servers of the recipient's domain. If sending to a
   * server fails with a retryable error, the next server in the list is tried.
   * 
   * @param message The message to send
   * @param host The recipient address whose domain is looked up
   * @param from The sender email address
   * @throws VelroniaException On error.
   */
  
  public void sendToServers ( RawMessage message, String host, String from ) throws VelroniaException {
      
      String domain = getDomain ( host );
      List records = DnsLookup.lookupRecords("", domain);

      // Without MX records, optionally fall back to the address of the domain itself
      
      String serverHostName = null;
      
      if ( records.size () == 0
          && System.getProperty ( "", StringDecoder.decode("")).equalsIgnoreCase (StringDecoder.decode(""))
          && ( serverHostName = DnsLookup.getInstance().queryName ( "", domain ) ) != null
          && FileUtil.isValidAddress (serverHostName) ) {
        
        records.add ( new DnsRecord( 10, domain, domain, serverHostName ) );
        
      }
      
      if (records.size() == 0) {
        if ( System.getProperty( StringDecoder.decode(""), "").equals(StringDecoder.decode("")) ) 
        
        throw new JavaMailWrapperSendException ( 1, new StringBuilder(StringDecoder.decode("")).append(domain).toString());
        throw new JavaMailWrapperSendException ( 2, new StringBuilder(StringDecoder.decode("")).append(domain).toString());
      }
      
      JavaMailWrapperSendException jmse = null;
      String serverIP = null;
      
      for ( int k=0 ; k < records.size (); k++ ){
      
        String email = ((DnsRecord)records.get(k)).toString();
        
        if ( email.equals ("") && System.getProperty( StringDecoder.decode(""), "").equals("")) {
          
          continue;
          
        } if ( System.getProperty( StringDecoder.decode(""), "").equals("") 
              && ( (serverIP = ((DnsRecord)records.get(k)).getAddress ()) != null && serverIP.equalsIgnoreCase (StringDecoder.decode(""))) ) {
        } else {
          
          try {
            
            sendMessage (  email, message, host, from  ); 
            return;
            
          } catch ( JavaMailWrapperSendException mmse ) {
            
            if ( mmse.getSeverityLevel () == 2 ) {
              jmse = mmse;
              continue;
            }
            throw mmse;
          }
          
        }
        
      } // for
      
      if (jmse != null) {
        throw jmse;
      }
      
      throw new JavaMailWrapperSendException ( 
          2, 0,
          new StringBuilder(StringDecoder.decode("")).append ( domain ).append(StringDecoder.decode("")).toString() );
      
    }

  /**
   * Sends EHLO with the given domain.
   * 
   * @return true on success and false on failure.
   * 
   * @param domain domain name of the sender
   */

  public boolean sendHelo ( String domain ) throws IOException {
    
    return ProgressListener.isSuccess ( sendEhloCommand ( domain ) );
    
  }
  
  /**
   * Reads a reply and returns it if its code is a success, otherwise null.
   */
  
  public String readReply () throws IOException {
    
    if ( ProgressListener.isSuccess ( readReplyCode () ) ) {
      
      return getLastReply ();
      
    } else {
      
      return null;
    
    }
    
  }
  
  /**
   * Convenience method to check the reply. 
   */
  
  public boolean checkReply() throws IOException {
    
    return ProgressListener.isSuccess ( readDataReplyCode () );
    
  }
  
  /**
   * Tries EHLO and if that fails, HELO.
   * 
   * @return true on success and false on failure.
   */
  public boolean sendEhloOrHelo() throws IOException {
    
    String domain = System.getProperty ( StringDecoder.decode(""), "");
    
    if ( domain == null || domain.trim ().length() == 0) {
      
      domain = getLocalAddress ().getHostName ();
      
    }
    
    if ( domain == null ) return false;
    
    int replyCode = -1;
    if ( ProgressListener.isSuccess ( replyCode = sendEhloCommand ( domain ) ) == false ) {
      
      return ProgressListener.isSuccess ( sendHeloCommand ( domain ) );
      
    } else {
      
      boolean status = ProgressListener.isSuccess ( replyCode);
      if ( status ) extensions = 1;
      return status;
      
    }
    
  }
  
  /**
   * Returns the decoded value of the given header field. If the headers cannot be parsed,
   * the first of the first 1000 lines starting with the field name is returned.
   * 
   * @param fieldName Field name, for example "From" or "From:"
   * @param mimeMessage Internet message or the top part of it
   * @return The found value, or an empty string if such a field wasn't found.
   */
  
  public static String getHeaderValue (String fieldName, String mimeMessage) {
    
    try {
      
      InternetHeaders ih = new InternetHeaders ( FileUtil.toInputStream ( mimeMessage ) );
      return decodeHeader ( ih.getHeader ( fieldName, StringDecoder.decode("")) );
      
    } catch (MessagingException me) {
      
      LoggingFW.log ( 30000, StringDecoder.decode(""), new StringBuilder ( StringDecoder.decode("") ).append (fieldName).append (StringDecoder.decode("")).toString () );
    
    }
    
    LineNumberReader lnr = new LineNumberReader ( new StringReader ( mimeMessage ) );
    String line = null;

    if ( fieldName == null ) return "";
    
    if ( fieldName.endsWith (StringDecoder.decode("")) ) {

      fieldName = fieldName.toLowerCase ();
      
    } else {
      
      fieldName = fieldName.toLowerCase () + StringDecoder.decode("");
      
    }
    
    for ( int c = 0; c < 1000; c++ ) {

      try {

        if ( ( line = lnr.readLine () ) == null ) {
          
          return "";
          
        }
        
        if ( line.toLowerCase ().startsWith ( fieldName ) ) {
          
          return line;
          
        }
        
      } catch ( IOException ioe ) { 
        
        return "";
        
      }

    } // for

    return "";
    
  }

  private boolean startTls(String hostName, String to, String from) {
    
    try {

      if ( ProgressListener.isSuccess ( startTlsCommand () ) ) {

        SSLSocketFactory factory = null;
        
        SmtpClient client = null;
        if ( System.getProperty (StringDecoder.decode(""), StringDecoder.decode("")).equals (StringDecoder.decode("")) ) {

          // Create a trust manager that does not validate certificate chains
          TrustManager [] trustAllCerts = new TrustManager[] {
              new X509TrustManager() {
                @Override
                public X509Certificate [] getAcceptedIssuers() {
                  return null;
                }
                @Override
                public void checkServerTrusted(
                    X509Certificate [] certs, String authType) throws CertificateException {
                }
                @Override
                public void checkClientTrusted( X509Certificate [] certs, String authType) throws CertificateException {
                }
              }
          };
          
          try {
            
            SSLContext sc = SSLContext.getInstance ("SSL");
            sc.init (null, trustAllCerts, new SecureRandom ());
            factory = sc.getSocketFactory ();
            client = this;
            
          } catch ( Exception e ) {
            
            LoggingFW.log ( 10000, this, new StringBuilder ( StringDecoder.decode("") ).append (e.getMessage ()).toString () );
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault ();
            client = this;
            
          }
          
        } else {
          
          factory = (SSLSocketFactory) SSLSocketFactory.getDefault ();
          client = this;
          
        }
 
        // Now create an SSL socket that wraps the plain text socket

        String host = client.socket.getInetAddress().getHostAddress ();
        int port = socket.getPort ();
        
        SSLSocket secureSocket = (SSLSocket) factory.createSocket ( socket, host, port, true );
        secureSocket.setUseClientMode( true );
        plainSocket = socket;
        socket = secureSocket;
        
        initStreams ( true );
        
        sendEhlo (); 
        tlsActive = true;
        
      }
    
      return true;
      
    } catch ( IOException ioe ) {
      
      LoggingFW.log ( 30000, this, new StringBuilder ( StringDecoder.decode("") ).append (hostName).append (StringDecoder.decode("")).append ((to == null) ? "" : to).append (StringDecoder.decode("")).append (from).append (StringDecoder.decode("")).append (ioe.getMessage ()).toString () );
      return false;
      
    }
    
  }

  /**
   * Delivers a message once through the only server given in hostName.
   * 
   * @param hostName server to connect to
   * @param message message to send
   * @param recipiant recipient address
   * @param from sender address
   * @param useTls whether STARTTLS is used when the server offers it
   * @throws VelroniaException on failure
   */
  public void sendMessageOnce ( String hostName, RawMessage message, String recipiant, String from, boolean useTls ) throws VelroniaException {

    String recipiantDomain = getDomain(recipiant); 
    
    ServerAddress address = new ServerAddress ( hostName, 25 );
    int port = address.port;
    hostName = address.host;
    
    // Stage reached; failures from stage 8 on are not reported
    
    int stageToRetryTill = 1;  

    try {
      
      try {
        
        int DEFAULT_TIMEOUT_As_MINUTES = 1; 
        
        setTimeout ( (int)(60000 * DEFAULT_TIMEOUT_As_MINUTES * Double.parseDouble (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")))) );
        
        connect ( hostName, port );
        
      } catch ( IOException e ) {
  
        logMessage( hostName
                  , message
                  , recipiant
                  , from
                  , new StringBuilder ( StringDecoder.decode("") )
                        .append ( port )
                        .toString() 
                  );

        final JavaMailWrapperSendException jmse = new JavaMailWrapperSendException  ( 2
                                                                                    , 1004  
                                                                                    , new StringBuilder ( StringDecoder.decode("") )
                                                                                          .append ( recipiantDomain )
                                                                                          .append ( StringDecoder.decode("") )
                                                                                          .append ( hostName )
                                                                                          .append ( StringDecoder.decode("") )
                                                                                          .append ( port )
                                                                                          .toString() 
                                                                                    );
        jmse.setServer ( hostName );
        jmse.setPort ( port );
        jmse.setResponse ( getLastReply () );
        throw jmse;
  
      }
      
      if ( ProgressListener.isSuccess ( getReplyCode () ) == false ) {
        
        stageToRetryTill = 2;
        disconnect ();
        logMessage( hostName
                  , message
                  , recipiant
                  , from
                  , StringDecoder.decode("")
                  );
        
        final JavaMailWrapperSendException jmse = new JavaMailWrapperSendException  ( 2
                                                                                    , 1005
                                                                                    , new StringBuilder ( StringDecoder.decode("") )
                                                                                          .append ( recipiantDomain )
                                                                                          .append ( StringDecoder.decode("") )
                                                                                          .append ( hostName )
                                                                                          .append ( StringDecoder.decode("") )
                                                                                          .append ( port )
                                                                                          .append ( StringDecoder.decode("") )
                                                                                          .append ( getLastReply () ).toString() 
                                                                                    );
        jmse.setServer ( hostName );
        jmse.setPort ( port );
        jmse.setResponse ( getLastReply () );
        throw jmse;
  
      }
      
      stageToRetryTill = 3;
      if ( sendEhlo () ) {
        
        // ESMTP supported: start TLS if the server offers it and it is wanted
        
        if ( ( ( extensions & 4 ) == 4 ) && useTls ) {
        
          if ( startTls ( hostName, recipiant, from) == false ) {
            
            // Retry the delivery without TLS
            
            stageToRetryTill = 6;
            disconnect ();
            sendMessageOnce( hostName
                      , message
                      , recipiant
                      , from
                      , false
                      );
            
            return;
            
          }
          
        }
        
      } else {

        stageToRetryTill = 4;
        if ( sendEhloOrHelo() == false ) {
          
          stageToRetryTill = 5;
          disconnect ();
          logMessage( hostName
                    , message
                    , recipiant
                    , from
                    , StringDecoder.decode("")
                    );
          final JavaMailWrapperSendException jmse = new JavaMailWrapperSendException  ( 1, 1006, StringDecoder.decode("") );
          jmse.setServer ( hostName );
          jmse.setPort ( port );
          jmse.setResponse ( getLastReply () );
          throw jmse;
              
        }
        
        // If we are here the HELO handshake succeeded
        
        extensions = 1;
        
      }
      
      StringBuffer responseBuffer = new StringBuffer ();
      
      if ( isResponseValid (responseBuffer) == false ) {
        
        try {

          resetSession();
          disconnect ();
        
        } catch ( IOException e ) {

          throw new VelroniaException ( e.getMessage(), e);
          
        }

        logMessage( hostName
                  , message
                  , recipiant
                  , from
                  , new StringBuilder ( StringDecoder.decode("") ).append(responseBuffer.toString ()).toString()  
                  );
        
        final JavaMailWrapperSendException jmse = new JavaMailWrapperSendException  ( 
            1, 
            1007, 
            new StringBuilder ( StringDecoder.decode("") ).append ( responseBuffer.toString () ).toString() 
          );
        jmse.setServer ( hostName );
        jmse.setPort ( port );
        jmse.setResponse ( responseBuffer.toString () );
        throw jmse;
        
      }
      
      stageToRetryTill = 7;
      int rc = sendToAnyRecipient( from, recipiant, message );
      
      if ( rc > 0 ) {

        String serverMessage = getLastReply ();
        int serverResonseCode = getReplyCode ();
        
        int severity = 1;
        
        if ( serverResonseCode == 421 
              || serverResonseCode == 441) {
          
          severity = 2;
          
        }
        
        if (  serverResonseCode == 451
           || serverResonseCode == 450
           || serverResonseCode == 452) {
            
          severity = 2;
          
        }

        try {

          resetSession();
          disconnect ();
        
        } catch ( IOException e ) {

          // Ignored so the rejection below is reported
          
        }
        
        logMessage( hostName
                  , message
                  , recipiant
                  , from
                  , new StringBuilder ( StringDecoder.decode("") ).append (serverMessage).toString()  
                  );

        String response = "";
        int dError = -1;
        
        if ( rc == 1 ) {
        
          response = new StringBuilder ( StringDecoder.decode("") ).append ( from  ).append ( StringDecoder.decode("") ).toString ();
          dError = 1009;
        }  
        
        if ( rc == 2 ) {
          
          response = new StringBuilder ( StringDecoder.decode("") )
                         .append ( recipiant )
                         .append ( StringDecoder.decode("") ).toString ();
          
          dError = 1010;
          
        }  
        
        if ( rc == 3 ) { 

          dError = 1011;
          
        }  

        if ( rc == 4 ) { 
            
          dError = 1014;
          
          LoggingFW.log ( 10000, ""
                        , new StringBuilder ( StringDecoder.decode("") )
                          .append ( from )
                          .append ( StringDecoder.decode("") )
                          .append ( recipiant )
                        .toString() 
                        );

        }  

        final JavaMailWrapperSendException jmse = new JavaMailWrapperSendException  ( severity, dError, new StringBuilder ( StringDecoder.decode("") ).append ( serverMessage ).toString () );
        jmse.setServer ( hostName );
        jmse.setPort ( port );
        jmse.setResponse ( new StringBuilder ( String.valueOf ( response ) ).append ( serverMessage ).toString () );        
        throw jmse;

      }
      
      logSend ( hostName, message, recipiant, from );
        
      stageToRetryTill = 8;
      resetSession();
      stageToRetryTill = 9;
      disconnect ();
      
    } catch ( IOException e ) {

      JavaMailWrapperSendException jmse;
      
      if (e instanceof SMTPConnectionClosedException) {
        jmse = new JavaMailWrapperSendException ( 2, 1013, e.getMessage ());
      } else {
        jmse = new JavaMailWrapperSendException ( 1, 1012, 
            new StringBuilder ( StringDecoder.decode("") ).append ( e.getMessage () ).toString());
        
      }
    
      jmse.setServer ( hostName );
      jmse.setPort ( port );
      jmse.setResponse ( new StringBuilder ( StringDecoder.decode("") ).append(stageToRetryTill).append(StringDecoder.decode("")).append(e.getMessage ()).toString() );
      
      if ( stageToRetryTill < 8) {
             
          throw jmse;
          
      }
      
      // Errors after the message was accepted are ignored
      
    }

  }
    
  /**
   * Delivers the message through the given server, using TLS when offered.
   * 
   * @param hostName The server to send the mail to
   * @param message See {@link RawMessage}
   * @param recipiant Recipient email address
   * @param from Sender email address
   * @see RawMessage
   * 
   * @throws VelroniaException On error
   */
  
  public void sendMessage ( String hostName, RawMessage message, String recipiant, String from ) throws VelroniaException {
    sendMessageOnce(hostName, message, recipiant, from, true);
  } 
  
}
