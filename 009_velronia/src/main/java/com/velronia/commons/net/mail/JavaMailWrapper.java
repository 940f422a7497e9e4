package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.net.LocalDNS;
import com.velronia.commons.util.net.smtp.SmtpSender;
import com.velronia.commons.util.net.smtp.AuthenticatingSMTPClient;
import com.velronia.commons.util.net.smtp.SMTPClient;

import java.io.File;
import com.velronia.commons.util.MimeTypeMap;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeBodyPart;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import javax.mail.AuthenticationFailedException;
import javax.mail.Transport;
import com.velronia.commons.util.config.MIME2Java;
import com.velronia.commons.util.regex.MatchingEngine;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import lombok.SneakyThrows;

/**
 * Wrapper for Sun JavaMail API
 */

public final class JavaMailWrapper 
{
	// Properties for the mail session
	private Session session;
	
	//Session's properties
	private String serverUrl = null;
	private String host = null;
	private int port = 25;
	private String user = null;
	private String password =null;
	private boolean useAuth = false;
	
	public JavaMailWrapper()
	{
		this("", null, null, false );
	}
   /**
    * Constructor
    * @param serverSpec Mail server specification in the form [host] or [host]:[port]
    * @param user Username for authentication; it is URL-encoded before being stored
    * @param password Password for authentication; it is URL-encoded before being stored
    * @param useAuth Not used; SMTP authentication stays disabled
    */
   private JavaMailWrapper( String serverSpec, String user, String password, boolean useAuth ) 
   {
      Hashtable attachments = new Hashtable();

      try
      {
      	 if ( user == null ) user = "";
      	 if ( password == null ) password = "";
      	 
    	 user = URLEncoder.encode( user, "UTF-8" );
    	 password = URLEncoder.encode( password, "UTF-8" );
      }
      catch( UnsupportedEncodingException ueex ){}
      int iPos = 0;
      if ( (iPos = serverSpec.indexOf( ":" )) > 0 )
      {
	     this.host =  serverSpec.substring( 0, iPos );
	     try
	     {
	     	this.port = Integer.parseInt( serverSpec.substring( iPos + 1 ) );
	     }
	     catch ( NumberFormatException nfe ) { } 
      }
      else
      	this.host = serverSpec;

      this.serverUrl = "";
      this.useAuth = false;
      this.user = user;
      this.password = password;

      Properties props = new Properties();
      props.put( "mail.smtp.host", host );
      props.put( "mail.smtp.port", port + "" );
      props.put( "mail.pop3.connectiontimeout", "60000" ); // one minute
      props.put( "mail.pop3.timeout", "60000" );// one minute
      props.put( "mail.imap.connectiontimeout", "60000" ); // one minute
      props.put( "mail.imap.timeout", "60000" ); // one minute
      props.put( "mail.smtp.connectiontimeout", "60000" ); // one minute
      props.put( "mail.smtp.timeout", "60000" ); // one minute
      
      String sDomain = null;
      if ( 	(sDomain = System.getProperty( "mail.smtp.localhost" )) != null 
      			&& sDomain.length() > 0 )
      	props.put( "mail.smtp.localhost", sDomain );
    
      try  
      {
      	if ( this.useAuth )
      	{
	     	 // Use SMTP Authentication
	     	 props.put( "mail.smtp.auth", "true" );
	     	 session = Session.getInstance( props, new CredentialAuthenticator( this.user, this.password ) );
      	}
      	else
	      	 session = Session.getInstance( props, null );
      	 
      	 if ( this.serverUrl.length() > 0 )
      	 {
      	 	LoggingFW.log( 10000, this, "Connecting using URL: " + this.serverUrl );
	    	URLName urln = new URLName( this.serverUrl );
	    	Store store = session.getStore( urln );
      	 }
      }
      catch ( NoSuchProviderException nspe )
      {
      	LoggingFW.log( 40000, this, nspe.getMessage(), nspe );
      }
  
      // Set the debug flag
      if ( LoggingFW.isDebugEnabled( this ) && session != null )
      	session.setDebug( true );
   }
   
   /**
    * Returns domain from a RFC 822 "addr-spec"
    */
   static public String getDomain( String str )
   {
   	  if ( str == null || str.trim().length() == 0 ) return "";
      try
      {
	      InternetAddress ia = new InternetAddress( str );
	      str = ia.getAddress();
      }
      catch ( AddressException ex )
      {
      }
      
      int iAt = 0;
      if ( (iAt = str.indexOf("@")) < 0  )
   		 return "";
   	  else	  	
   	  	return str.substring( iAt + 1, str.length());
   }
   
   private static String getBoundary( String sContentType )
   {
   		String sAns = "";
   		if ( sContentType != null && sContentType.toLowerCase().indexOf( "boundary" ) >= 0 )
   		{
   			// Extract the value of the boundary parameter from the Content-Type header
   	  		TokenHolder tl = new TokenHolder( sContentType, ";" );
   	  		for ( int i = 0; i < tl.getTokenCount(); i++ )
	  		{
	  			if ( (sAns = tl.getTokenAt( i ).trim()).trim().toLowerCase().startsWith( "boundary" ))
	  			{
	  				sAns = sAns.substring( "boundary".length());
	  				sAns = TGlob.replaceStr( sAns, "=", " " );
	  				sAns = TGlob.replaceStr( sAns, "\"", " " );
		    		sAns = TGlob.replaceStr( sAns, "'", " " );
		    		return sAns.trim();
	  			}
	  		}
   		}
   		
   		return "";
   }  
   
   /** 
    * Returns all text part of the message. The text is created by concatenating 
    * attachments which are text-based. The HTML markups are NOT stripped.
    */
   public static String getBodyText( MimeMessage msg )
   {
   	  if ( msg == null ) return "";
      
	  StringBuffer sb = new StringBuffer( 16 * 1024 );
      Vector vctParts = new Vector( 20, 20 );

      try
      {
   	  	int nPartCount = collectMessageParts( msg, vctParts, false );
      	for ( int i = 0; i < vctParts.size(); i++ )
      	{
      		MailPart mp = (MailPart) vctParts.elementAt( i );
			sb.append( mp.getText() );
      	}
      }
      catch ( VelroniaException ex )
      {
      	 LoggingFW.log( 30000, "com.velronia.commons.net.mail.JavaMailWrapper", ex.getMessage(), ex );
      	 return "Internal error occurred. " + ex.getMessage();
      }
  	  return sb.toString();
   }
   
   /**
    * Collects all message parts into the given vector. Given a part, it can be an attachment, 
    * text/plain or text/html. Note that a single message can have more than one text/plain or
    * text/html body parts.
    */
   private static void collectParts( Part part, Vector vctParts, boolean bAlternative, String id, String ctypeParent, boolean bLoadAttachment ) throws VelroniaException
   {
   	  if ( vctParts == null ) throw new VelroniaException( "Vector \"parts\" is null. Cannot continue." );
  
      try
      {
      	 String ctypePart = part.getContentType();
      	 String ctypeChild = getBoundary( ctypePart );
   		 Object o = null;
         
         try
         {
	         o = part.getContent();
         }
         catch ( IOException e )
         {
         	// Fall back to the raw stream when the content cannot be decoded
         	o = part.getInputStream();
         }

         String [] headers = part.getHeader( "Content-Transfer-Encoding" );
         if ( o instanceof String )
         {
            MailPart mp = null;
         	
         	if ( ctypePart != null && ctypePart.toLowerCase().startsWith( "text/html" ))
         	{	
         		mp = new MailPart( MailPart.TEXT_HTML, (String) o, makePartId( id, 1 ));
         	}
         	else
         		mp = new MailPart( MailPart.TEXT_PLAIN, (String) o, makePartId( id, 1 ));
         	
         	mp.setFileName( part.getFileName());
         	mp.writeHeaders( part );
         	part.getHeader( "Content-ID" );
            
            if ( headers != null )
            {
	            for ( int i = 0; i < headers.length; i++ )
    	        {
    	        	if ( headers[i].toLowerCase().indexOf( "base64" ) != -1 )
            		{
            			if ( mp.getFileName() == null )
            				;
            			else if ( mp.getFileName().trim().length() > 0 )
            			{ 
						}
            		}
        	    }
            }    	
           	vctParts.addElement( mp );    	

           	
         }
         else if ( o instanceof Multipart )
         {
         	Multipart mp = (Multipart) o;
         	int count = mp.getCount();
    		String ctype = mp.getContentType();
    		boolean alternative = (ctype.toLowerCase().indexOf( "multipart/alternative" ) >= 0 ); 
    		
         	// If the part in itself is a multi-part, add a entry for it although it is 
         	// marked as empty.
	        MailPart mp_part = new MailPart( MailPart.TEXT_PLAIN, "", id );
         	mp_part.writeHeaders( part ); 
       	vctParts.addElement( mp_part );
         	
         	for ( int i = 0; i < count; i++ )
            	collectParts( mp.getBodyPart( i ), vctParts, alternative, makePartId( id, i + 1 ), ctypeChild, bLoadAttachment );
         }
         else if ( o instanceof MimeMessage )
         {
         	MimeMessage msg = (MimeMessage) o;
            Object msgObject = msg.getContent();
   			LoggingFW.log( 10000, "com.velronia.commons.net.mail.JavaMailWrapper", msgObject.getClass().getName());

	        if ( msgObject instanceof String )
		    {
		    	MailPart mp= new MailPart( MailPart.TEXT_PLAIN, (String) msgObject, makePartId( id, 1 ));
		        ctypePart = part.getContentType();
		        mp.setFileName( part.getFileName());
		        mp.writeHeaders( part ); 
         		part.getHeader( "Content-ID" );
       	vctParts.addElement( mp );
 		    }
    	    else if ( msgObject instanceof Multipart )
		    {
	         Multipart mp = (Multipart) msgObject;
             int count = mp.getCount();
    	     String ctype = mp.getContentType();
    	     boolean alternative = (ctype.toLowerCase().indexOf( "multipart/alternative" ) >= 0 ); 
         	 for ( int i = 0; i < count; i++ )
            	collectParts( mp.getBodyPart( i ), vctParts, alternative, makePartId( id, i + 1 ), ctypeChild, bLoadAttachment );
		    }
         }
         else if ( o instanceof InputStream )
         {
          	if ( ctypePart.indexOf( "text/" ) >= 0 )
         	{
	            InputStream is = (InputStream) o;
    	        byte [] b = new byte[2048];
        	    StringBuffer sb = new StringBuffer();
            	int iRead = 0;
	            while ( true )
    	        {
        	    	try
            		{
            			iRead = is.read( b );
            		}
	            	catch ( IOException ioex )
    	        	{
        	    		LoggingFW.log( 30000, "com.velronia.commons.net.mail.JavaMailWrapper", ioex.getMessage());
            			break;
            		}
	            	
    	        	if ( iRead < b.length )
        	    	{
        	    		// A read of -1 marks the end of the stream
        	    		if ( iRead > 0 )
            				sb.append( new String( b, 0, iRead ));
            			break;
	            	}
    	        	else
        	    		sb.append( new String( b ));
	            }
            
    	        MailPart mp = new MailPart( MailPart.TEXT_PLAIN, sb.toString(), makePartId( id, 1 ));
        	    mp.setFileName( part.getFileName());
         	    mp.writeHeaders( part );
                 
         		part.getHeader( "Content-ID" );
            
            if ( headers != null )
            {
	            for ( int i = 0; i < headers.length; i++ )
    	        {
    	        	if ( headers[i].toLowerCase().indexOf( "base64" ) != -1 )
            		{
            			if ( mp.getFileName() == null )
            				;
            			else if ( mp.getFileName().trim().length() > 0 )
            			{ 
						}
            		}
        	    }
            }    	
           	vctParts.addElement( mp );    	
         	}
         	else
         	{
         		// Its an application attachment
	            MailPart mp = new MailPart( MailPart.ATTACHMENT, "", makePartId( id, 1 ));
        	    mp.setFileName( part.getFileName());
         	    mp.writeHeaders( part );
                 
         		part.getHeader( "Content-ID" );
             
				if ( !bLoadAttachment )
				{
					mp.setText( "" );
           			vctParts.addElement( mp );    	
					return;
				}
			
	        	if ( part.getSize() >= 0 )
    	        {
    	        	byte [] bTemp = mp.allocateData ( part.getSize());
        	    	int iRead = TGlob.inputStreamToBytes( (InputStream) part.getContent(), bTemp );
    	    	    if ( iRead == -1 )
    	        	{
    	        		part.removeHeader( "Content-Transfer-Encoding" );
            			iRead = TGlob.inputStreamToBytes( part.getInputStream(), bTemp );
    	        	}
            	
	            	if ( iRead != -1 && iRead != bTemp.length )
    	        	{
        	    		System.arraycopy( bTemp, 0, mp.allocateData( iRead ), 0, iRead ); 
            		}
            	
    	        	if ( ctypePart != null && ctypePart.toLowerCase().startsWith( "text" ))
        	    		mp.setText( new String( bTemp ));
           			vctParts.addElement( mp );
            	}
    	        else
        	    {
 	           	    LoggingFW.log( 10000, "com.velronia.commons.net.mail.JavaMailWrapper", 
 	           	    	"Unable to determine part size" );
            	}
         	}	
         }
      }
      catch ( IOException ioex )
      {
      	 throw new VelroniaException( ioex.getMessage(), ioex );
      }
      catch ( MessagingException msgex )
      {
      	 throw new VelroniaException( msgex.getMessage(), msgex );
      }
   }
   
   /** Collects the parts of the message into the given vector and returns the number of collected
    * parts. If a body part cannot be read, then -1 is returned */
   private static int collectMessageParts( Message msg, Vector parts, boolean bAlternative ) throws VelroniaException
   {
      try
      {
         Object o = null;
         try
         {
         	o = msg.getContent();
         }
         catch ( IOException ioex )
         {
			LoggingFW.log( 10000, "com.velronia.commons.net.mail.JavaMailWrapper", 
				"Orginal transfer encoding was garbage. It was changed to 8bit. Error message: " + ioex.getMessage());

        	msg.setHeader( "Content-Transfer-Encoding", "8bit" );
	       	String s = null;
        	if ( (s = msg.getContentType()) != null && s.indexOf( ";" ) > 0 )
        	{
        		msg.setHeader( "Content-Type", s.substring( 0, s.indexOf( ";" )));
        	}

         	o = msg.getContent();
         }
         
         if ( o instanceof Multipart )
         {
            Multipart mp = (Multipart) o;
    		String ctype = mp.getContentType();
    		boolean alternative = (ctype.toLowerCase().indexOf( "multipart/alternative" ) >= 0 ); 
         	String ctypeChild = getBoundary( mp.getContentType());
            	try
            	{
            		for ( int i = 0; i < mp.getCount(); i++ ) 
                	{
            			try
            			{
                    		collectParts( mp.getBodyPart( i ), parts, alternative, makePartId( "", i + 1 ), ctypeChild, false );
            			}
            			catch ( VelroniaException ex )
            			{
            				// Skip parts that cannot be processed and continue with the next one
            			}
                	}
            	}
            	catch ( MessagingException me )
            	{
            		LoggingFW.log( 10000, "com.velronia.commons.net.mail.JavaMailWrapper", 
            			"Unable to get body part - Content type is " + mp.getContentType() + ". Message: " + me.getMessage());
            		return -1;
            	}
            
          	return parts.size();
         }
         else
         {
            collectParts( msg, parts, false, makePartId( "", 1 ), "", false );
            return parts.size();
         }		
      }
      catch ( IOException ioex )
      {
      	 throw new VelroniaException( ioex.getMessage(), ioex );
      }
      catch ( MessagingException msgex )
      {
      	 throw new VelroniaException( msgex.getMessage(), msgex );
      }
    }
    
   public final MimeMessage parseMessage( byte [] b )
   {
	  ByteArrayInputStream bais = new ByteArrayInputStream( b );
	  MimeMessage msg = null;
	  try
	  {
		 msg = new MimeMessage( this.session, bais );
	  }
	  catch ( MessagingException ex )
	  {
		 LoggingFW.log( 40000, this, ex.getMessage(), ex );
	  }
	  return msg;
   }   

	private static String makePartId( String partID, int iPartNumber )
	{
		if ( partID.trim().length() == 0 )
			return "" + iPartNumber;
		else
			return partID + "." + iPartNumber;  
	}
	
	@SneakyThrows
	public static boolean sendMail( String sDNS, RawMessage theMail, boolean bBypassLocalSmtpServer ) 
	{
		JavaMailWrapper jmw = new JavaMailWrapper("", "", "", false);
		MimeMessage msg = jmw.parseMessage( theMail.getBytes());
		boolean bRecipientHeader = false;
		Address [] addr = null;
		try
		{
			if ( (addr = toAddresses( msg.getHeader( "X-SMRecipient" ))) != null )
				bRecipientHeader = true;
			else
				addr = msg.getRecipients( RecipientType.TO );
			
			if ( addr == null )
				throw new VelroniaException( "No recipient specified for the email" );
			
			InternetAddress ia = null;
			String sSender = null;
			Address [] addrs = null;
			try
			{
				addrs = msg.getFrom();
			}
			catch ( MessagingException mex ){ }

			if ( addrs != null && addrs.length > 0 )
			{	
				try
				{
					ia = new InternetAddress( addrs[0].toString());
					sSender = ia.getAddress();
				}
				catch ( AddressException aex )
				{
					sSender = "";
					LoggingFW.log( 10000, "com.velronia.commons.net.mail.JavaMailWrapper", aex.getMessage());
				}
				catch ( Exception ex )
				{
					sSender = "";
					LoggingFW.log( 10000, "com.velronia.commons.net.mail.JavaMailWrapper", ex.getMessage());
				}
			} else
				sSender = "";
			
			// Check if the message is mailing list mail
			String sMailingList = null;
			if ( (sMailingList = msg.getHeader( "X-SM_MAILING_LIST", "," )) != null && sMailingList.length() > 0 )
				sSender = sMailingList;
			
			InternetAddress recipient  = null;
			for ( int i = 0; i < addr.length; i++ )
			{
				recipient = (InternetAddress) addr[i];
	  
				LocalDNS.getInstance().refresh();
				String sServer = DNSLookup.resolveHost( sDNS, getDomain( recipient.getAddress()));
				if ( sServer == null || sServer.trim().length() == 0 )
				{
					if ( System.getProperty( "smtp.mxfailure.fatal", "false" ).equals( "true" ))
						throw new JavaMailWrapperSendException( 1, "No MX record found for " + getDomain( recipient.getAddress()));
					else
						throw new JavaMailWrapperSendException( 2, "No MX record found for " + getDomain( recipient.getAddress()));
				}
				
				// If the recipients came from the X-SMRecipient header, that header is removed unless configured to keep it
				String sHeader = null;
				if ( bRecipientHeader && System.getProperty( "smtp.smheader.include", "false" ).equals( "false" ))
				{
					sHeader = theMail.getHeaderText();
					theMail.insertHeader( stripRecipientHeader( sHeader ));
				}				
				deliverMessage( null, theMail, recipient.getAddress(), sSender );
				LoggingFW.log( 10000, "com.velronia.commons.net.mail.JavaMailWrapper", 
					"Successfully sent an email to " + recipient.getAddress() + " using " + sServer + " as SMTP server" );
			}
		}
		catch ( MessagingException msgex )
		{
			throw new VelroniaException( msgex.getMessage(), msgex );
		}
		return true;
	}
	
	private static String stripHeader( String sKey, String sRawMail )
	{
		if ( sRawMail == null ) return null;
		
		StringBuffer sbBuff = new StringBuffer( sRawMail.length());
		 
		try
		{			
			String sLine = null;
			InternetHeaders ih = new InternetHeaders( TGlob.strToInputStream( sRawMail ));
			ih.removeHeader( sKey );
			
			for ( Enumeration e = ih.getAllHeaderLines(); e.hasMoreElements(); )
			{
				if ( (sLine = (String) e.nextElement()) != null && sLine.trim().length() > 0 )
					sbBuff.append( sLine.trim()).append( "\r\n" );
			}				
		}
		catch ( MessagingException msgex )
		{
			LoggingFW.log( 40000, "com.velronia.commons.net.mail.JavaMailWrapper", msgex.getMessage(), msgex );
			return sRawMail;
		}
		return sbBuff.toString();
	}
	
	public static String stripRecipientHeader( String sRawMail )
	{
		if ( sRawMail == null || sRawMail.length() == 0 )
			return sRawMail;
		
		return stripHeader( "X-SMRecipient", sRawMail );
	}
	
	@SneakyThrows
	public static boolean deliverMessage( String sServer, RawMessage theMail, String sRecipient, String sSender ) 
	{
		SmtpSender ss = new SmtpSender();
		
		// Now check the header and update the server if X-SMDestinationServer is found in the header
		String sHeader = theMail.getHeaderText();
		if ( sHeader.length() > 0 )
		{
			String sDestinationServer = null;

			try
			{
				InternetHeaders ih = null;
				if ( TGlob.isValidIP( sDestinationServer = (ih = new InternetHeaders( TGlob.strToInputStream( sHeader ))).getHeader( "X-SMDestinationServer", null )))
					sServer = sDestinationServer;
			}
			catch ( MessagingException ex )
			{
			}			
		}
		
		if ( sServer == null || sServer.trim().length() == 0 )
			ss.sendMail( theMail, sRecipient, sSender );
		else
			ss.deliverToHost( sServer, theMail, sRecipient, sSender );
						
		return true;
	}	
	

	public static Address [] toAddresses( String [] str )
	{
		if ( str == null ) return null;
			
		List list = new ArrayList( str.length );
		for ( int i = 0; i < str.length; i++ )
		{
			try
			{
				if ( str[i] != null )
				{
					if ( str[i].indexOf( "," ) > 0 )
					{
						StringTokenizer st = new StringTokenizer( str[i], "," );
						for ( ; st.hasMoreTokens(); )
						{
							String sToken = st.nextToken();
							if ( sToken != null )
								list.add( new InternetAddress( sToken.trim()));
						}
					}
					else
						list.add( new InternetAddress( str[i] ));
				}
			}
			catch ( AddressException aex )
			{
			}
		}
		if ( list.size() == 0 )
			return null;
		else
			return (Address []) list.toArray( new Address[1] );		 
	}

	private static final String LOG_STR = "JavaMailWrapper";

	/**
	 * Tries to connect and authenticate against the given SMTP server.
	 * 
	 * @return 1 on success, 2 if authentication failed, 3 on a messaging
	 *         error, 4 on any other error
	 */
	public static int confirmSMTP(String host, int port, String userName, String password, int encType,
			StringBuffer failureReason) {
		Properties props = new Properties();
		props.setProperty("mail.smtp.auth", "true");
		if (encType == 1) {
			props.setProperty("mail.smtp.starttls.enable", "true");
		}

		Transport transport = null;
		try {
			Session session = Session.getInstance(props, null);
			if (encType == 2) {
				transport = session.getTransport("smtps");
			} else {
				transport = session.getTransport("smtp");
			}
			transport.connect(host, port, userName, password);
		} catch (AuthenticationFailedException e) {
			failureReason.append(e.getMessage() == null ? "Authentication failed" : e.getMessage());
			return 2;
		} catch (MessagingException me) {
			failureReason.append(getDeeperMessagesException(me));
			return 3;
		} catch (Exception ex) {
			failureReason.append(ex.getMessage());
			return 4;
		} finally {
			if (transport != null) {
				try {
					transport.close();
				} catch (MessagingException e) {
					// It's really not an error, if the connection cannot be
					// closed.
				}
			}
		}
		return 1;
	}

	public static MimeMessage createMimeMessageFromStream(InputStream source) throws MessagingException {
		Properties props = new Properties();
		props.putAll(System.getProperties());
		props.put("mail.host", "localhost");
		props.put("mail.transport.protocol", "smtp");

		Session tmpSession = Session.getInstance(props);
		MimeMessage answer = new MimeMessage(tmpSession, source);
		return answer;
	}

	/**
	 * Returns the domain name of the email address. If the argument passed is
	 * null or an empty string, the method will return a string of size zero.
	 * The domain name includes the top level domain also.
	 * 
	 * @param email
	 * @return
	 */
	public static String extractDomain(String email) {
		if (email == null || email.trim().length() == 0)
			return "";

		try {
			InternetAddress address = new InternetAddress(email);
			email = address.getAddress(); // ignore the name part
		} catch (AddressException ae) {
		}

		int pos = email.indexOf("@");
		if (pos < 0)
			return "";
		return email.substring(pos + 1, email.length());
	}

	/**
	 * Returns the user name of the email address. If the argument passed is
	 * null or an empty string, the method will return a string of size zero.
	 * 
	 * @param email
	 * @return
	 */

	public static String extractUserName(String email) {
		if (email == null || email.trim().length() == 0)
			return "";
		int pos = email.indexOf("@");
		if (pos < 0)
			return email;
		return email.substring(0, pos);
	}

	/**
	 * Returns the name of the char-set specified in the 'contentType',
	 * converted to the Java name. An empty string is returned if no charset is
	 * present.
	 * 
	 * @return
	 */
	public static String getCharsetFromContentType(String contentType) {
		return getCharsetFromContentType(contentType, true);
	}

	/**
	 * Extract the charset from content type. Now, content type can come in many
	 * different formats, for example:
	 * 
	 * charset="UTF-8" charset = 'UTF-8'
	 * 
	 * @param contentType
	 * @param convertToJava
	 *            Convert the MIME charset name to the Java charset name.
	 * @return
	 */
	public static String getCharsetFromContentType(String contentType, boolean convertToJava) {
		if (contentType == null) {
			return "";
		}

		try {
			String regex = "charset[\\s]?=[\\s]?['\"]?(([^\\s;'\"]*))";
			String charset = MatchingEngine.extract(contentType, regex, 1, 2);

			if (charset == null || charset.length() <= 0) {
				return "";
			}

			String answer;
			if (convertToJava) {
				answer = MIME2Java.convert(charset);
			} else {
				answer = charset;
			}

			return answer;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the message of the MessagingException together with its next
	 * exception.
	 * 
	 * @param e
	 * @return
	 */
	public static String getDeeperMessagesException(MessagingException e) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(e.getMessage());
		buffer.append("\r\n").append(e.getNextException());

		return buffer.toString();
	}

	/**
	 * Returns the array of bytes for the mime message, or null on error.
	 */
	public static byte[] getRfc822Bytes(MimeMessage message) {
		ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
		try {
			message.writeTo(output);
			byte[] messageBytes = output.toByteArray();
			return messageBytes;
		} catch (MessagingException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage());
		} catch (IOException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage() + ", rootClass: " + ex.getClass().getName());
		}

		return null;

	}

	/**
	 * Return true if the email specified in 'candidateEmail' parameter is
	 * valid syntactically. At this point, the DNS records are not tested.
	 * 
	 * You must have @ in the email address along with Internet style address.
	 * 
	 * @param candidateEmail
	 * @return
	 */
	public static boolean isValidEmail(String candidateEmail) {

		if (null == candidateEmail || candidateEmail.indexOf("@") == -1) {
			return false;
		}

		try {
			InternetAddress.parse(candidateEmail, true);
		} catch (AddressException e) {
			return false;
		}

		return true;
	}

	/**
	 * Creates a .eml file of the MimeMessage object.
	 * 
	 * @param aMessage
	 * @param outputFile
	 * @throws IOException
	 * @throws MessagingException
	 */
	public static void saveMimeMessageToFile(MimeMessage aMessage, File outputFile)
			throws IOException, MessagingException {
		FileOutputStream oStream = new FileOutputStream(outputFile);
		aMessage.writeTo(oStream);
		oStream.close();
	}

	public static boolean sendMessageDirect(String server, EmailBodyBytes rawEmail, String to, String from)
			throws VelroniaException {
		return sendMessageDirect(server, rawEmail, to, from, null, null);
	}

	/**
	 * Sends the raw email directly using an SMTP client. The destination
	 * server may be overridden by the X-SMDestinationServer header or by
	 * custom SMTP routing.
	 * 
	 * @param to
	 * @param from
	 * @return true when the email was sent
	 * @throws VelroniaException
	 */
	public static boolean sendMessageDirect(String server, EmailBodyBytes rawEmail, String to, String from,
		String authUserId, String authPwd) throws VelroniaException {
		SMTPClient sClient;
		if (null == authUserId || authUserId.isEmpty() || authPwd == null) {
			sClient = new SMTPClient();
		} else {
			sClient = new AuthenticatingSMTPClient();
			((AuthenticatingSMTPClient) sClient).setUserId(authUserId);
			((AuthenticatingSMTPClient) sClient).setPassword(authPwd);
		}

		// If the X-SMDestinationServer header holds an IP (optionally with a
		// port), it overrides the server and is removed from the email
		String headerText = rawEmail.getMessageHeader();
		if (headerText != null && headerText.length() > 0) {
			InternetHeaders iHeaders = null;
			try {
				iHeaders = new InternetHeaders(TGlob.strToInputStream(headerText));
				String serverIP = iHeaders.getHeader("X-SMDestinationServer", null);
				
				if (serverIP != null && serverIP.indexOf(':') > 0) {
					TokenHolder tokens = new TokenHolder(serverIP,":");
					if (TGlob.isValidIP(tokens.getTokenAt(0)) && TGlob.isValidInteger(tokens.getTokenAt(1))) {
						server = serverIP;
					}
				} else if (TGlob.isValidIP(serverIP, true)) {
					server = serverIP;					
				}
				if (serverIP != null) {
					rawEmail.removeHeader("X-SMDestinationServer");
				}
			} catch (MessagingException e) {
				// It's OK. It just means that the header does not exist
			}
		}

		if (server == null || server.trim().length() == 0) {
			server = CustomSmtpRouting.getInstance().getSmtpServer(to, from);
		}

		// the built SMTP client sends a MailMessage (the raw bytes of the email)
		MailMessage mail = new MailMessage(rawEmail.getRawEmail());
		if (server == null || server.trim().length() == 0) {
            sClient.sendMail(mail, to, from);
        } else {
            sClient.sendToServer(server, mail, to, from);
        }

        return true;
	}

	// Sender of the messages sent by sendMessage, and the address replies go to
	private String actualName = "";
	private String email = "";
	private String replyTo = "";
	private String charset = "UTF-8";

	/**
	 * This constructor is only used to send emails.
	 * @param smtpHost host or host:port of the SMTP server
	 */
	public JavaMailWrapper(String smtpHost, String smtpUser, String smtpPassword, boolean requiresSmtpAuth,
			boolean useTLSForSmtp, boolean useSSLForSmtp) {
		this(smtpHost, smtpUser, smtpPassword, false);
		Properties props = session.getProperties();
		if (useTLSForSmtp) {
			props.put("mail.smtp.starttls.enable", "true");
		}
		if (useSSLForSmtp) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		if (requiresSmtpAuth) {
			props.put("mail.smtp.auth", "true");
			session = Session.getInstance(props, new CredentialAuthenticator(smtpUser == null ? "" : smtpUser,
					smtpPassword == null ? "" : smtpPassword));
		}
	}

	public void setActualName(String s) {
		actualName = s;
	}

	public void setEmail(String s) {
		email = s;
	}

	public void setReplyTo(String s) {
		replyTo = s;
	}

	/**
	 * Sets the character set of the subject and body of the messages sendMessage sends
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * @return the mail session the messages are sent in
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * Sends a plain text message in the underlying transport.
	 */
	public boolean sendMessage(String to, String cc, String bcc, String subject, String body)
			throws VelroniaException {
		return sendMessage(to, cc, bcc, subject, body, false);
	}

	/**
	 * Sends a message; to, cc and bcc can hold several addresses separated by commas.
	 * @return true when the message has been sent
	 */
	public boolean sendMessage(String to, String cc, String bcc, String subject, String body, boolean html)
			throws VelroniaException {
		return sendMessage(to, cc, bcc, subject, body, html, null);
	}

	/**
	 * Sends a message with the files attached; to, cc and bcc can hold several addresses separated by commas.
	 * @return true when the message has been sent
	 */
	public boolean sendMessage(String to, String cc, String bcc, String subject, String body, boolean html,
			List<File> files) throws VelroniaException {
		if (body == null) {
			throw new VelroniaException("Email body cannot be null");
		}
		try {
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(email, actualName, "UTF-8"));
			if (replyTo != null && replyTo.length() > 0) {
				msg.setReplyTo(InternetAddress.parse(replyTo));
			}
			msg.setRecipients(RecipientType.TO, InternetAddress.parse(to == null ? "" : to));
			msg.setRecipients(RecipientType.CC, InternetAddress.parse(cc == null ? "" : cc));
			msg.setRecipients(RecipientType.BCC, InternetAddress.parse(bcc == null ? "" : bcc));
			msg.setSubject(subject, charset);
			if (files == null || files.isEmpty()) {
				msg.setText(body, charset, html ? "html" : "plain");
			} else {
				MimeMultipart parts = new MimeMultipart();
				MimeBodyPart text = new MimeBodyPart();
				text.setText(body, charset, html ? "html" : "plain");
				parts.addBodyPart(text);
				for (File file : files) {
					MimeBodyPart attachment = new MimeBodyPart();
					attachment.attachFile(file);
					parts.addBodyPart(attachment);
				}
				msg.setContent(parts);
			}
			msg.setSentDate(new java.util.Date());
			Transport.send(msg);
			return true;
		} catch (MessagingException | IOException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
	}

	/** Returns the bytes of the attached file named fileName in the given part or its children, null if it is not there. */
	public static byte[] extractFileFromEmail(Part p, String fileName) throws VelroniaException {
		try {
			return extractFileFromEmail(p, fileName, 0);
		} catch (Exception ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}

	}

	/**
	 * Searches the given part and its children for the attached file named
	 * 'fileName' and returns its content as bytes. Returns null if the file
	 * is not found.
	 * 
	 * @param p
	 * @param fileName
	 * @param level
	 *            Nesting depth of the part
	 */
	protected static byte[] extractFileFromEmail(Part p, String fileName, int level) throws Exception {
		String extractedFileName = p.getFileName();

		if (p.getContent() instanceof InputStream) {
			int size = (int) p.getSize();
			boolean estimated = false;
			if (size == -1) {
				estimated = true;
				size = 5 << 20;
			}
			byte[] output = new byte[size];
			int actualSize = TGlob.inputStreamToBytes((InputStream) p.getContent(), output);
			if (estimated) {
				byte[] actualOutput = new byte[actualSize];
				System.arraycopy(output, 0, actualOutput, 0, actualSize);
				return actualOutput;
			}
			return output;
		}
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			level++;
			int count = mp.getCount();
			for (int i = 0; i < count; i++) {
				byte[] candidate = extractFileFromEmail(mp.getBodyPart(i), fileName, level);
				if (candidate != null) {
					return candidate;
				}
			}
			level--;
		} else if (p.isMimeType("message/rfc822")) {
			level++;
			byte[] candidate = extractFileFromEmail((Part) p.getContent(), fileName, level);
			if (candidate != null) {
				return candidate;
			}
		}

		if (extractedFileName == null) {
			return null;
		}

		if (fileName != null && !(extractedFileName.equalsIgnoreCase(fileName))) {
			return null;
		}

		if (level == 0 || p.isMimeType("multipart/*")) {
			return null;
		}

		String disp = p.getDisposition();
		if (disp == null || disp.equalsIgnoreCase(Part.ATTACHMENT) || disp.equalsIgnoreCase(Part.INLINE)) {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			OutputStream os = new BufferedOutputStream(result);
			InputStream is = p.getInputStream();
			int c;

			while ((c = is.read()) != -1) {
				os.write(c);
			}

			os.close();

			return result.toByteArray();
		}

		return null;
	}

	/** Reads the email in the file and returns it with the files attached. */
	public MimeMessage attachFiles(File originalEmail, List<File> filesToAttach)
			throws MessagingException, IOException {
		FileInputStream inStream = new FileInputStream(originalEmail);
		MimeMessage answer = attachFiles(inStream, filesToAttach);
		inStream.close();
		return answer;
	}

	/**
	 * Attaches a list of files to the email read from the given InputStream.
	 * @param inStream An InputStream object
	 * @param filesToAttach List of File objects, which need to be attach
	 * @return The final message in MimeMessage object
	 * @throws MessagingException
	 * @throws IOException 
	 */
	public MimeMessage attachFiles(InputStream inStream, List<File> filesToAttach)
			throws MessagingException, IOException {
		// check if each file to be attached exists
		for (File oneFile : filesToAttach) {
			if (!oneFile.exists()) {
				LoggingFW.log(30000, this,
						"Wanted to attach " + oneFile + " but it does not exist.");
			}
		}

		MimeMessage mimeMsg = createMimeMessageFromStream(inStream);
		MimeMessage finalMessage = new MimeMessage(Session.getInstance(new Properties()));
		
		String originalContentType = mimeMsg.getContentType();
		
		MimeTypeMap mapper = new MimeTypeMap();
		
		Object originalObj = mimeMsg.getContent();
		if (originalObj instanceof MimeMultipart && originalContentType.toLowerCase().indexOf("multipart/mixed") >= 0) {
			// already multipart/mixed: add the files to it directly
			MimeMultipart topMostPart = (MimeMultipart) originalObj;
			for (File fileToAttach : filesToAttach) {
				String mimeType = mapper.getContentTypeFor(fileToAttach.getName());

				MimeBodyPart attachmentPart = new MimeBodyPart();
				attachmentPart.attachFile(fileToAttach);
				attachmentPart.setHeader("Content-Type", mimeType + "; name=" + fileToAttach.getName());

				topMostPart.addBodyPart(attachmentPart);
			}
			
			mimeMsg.saveChanges();
			return mimeMsg;
		}

		// wrap the original content in a new multipart
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setContent(originalObj, mimeMsg.getContentType());

		Multipart mp = new MimeMultipart();
		mp.addBodyPart(bodyPart);
	
		// Add additional files
		for (File fileToAttach : filesToAttach) {
			String mimeType = mapper.getContentTypeFor(fileToAttach.getName());

			MimeBodyPart attachmentPart = new MimeBodyPart();
			attachmentPart.attachFile(fileToAttach);
			attachmentPart.setHeader("Content-Type", mimeType + "; name=" + fileToAttach.getName());

			mp.addBodyPart(attachmentPart);
		}

		// Copy the original headers
		Enumeration<String> headerLines = mimeMsg.getAllHeaderLines();
		while (headerLines.hasMoreElements()) {
			String oneLine = headerLines.nextElement();
			finalMessage.addHeaderLine(oneLine);
		}

		// set the multipart as the content
		finalMessage.setContent(mp);
		finalMessage.saveChanges();
		return finalMessage;
	}
}
