package com.velronia.mail.convert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

/**
 * This class contains a mail message and all its manipulation functions so
 * that mail messages can be passed around. 
 *
 */
public class MailMessage {

	private static final String LAST_LINE_TAG = "LastEmailLine";

	public String contentType = null;
	protected byte[] raw;

	public void setRaw(byte[] raw) { 
		this.raw = raw; 
	}

	public MailMessage( )
	{
	}

	/**
	 * Constructor.
	 * @param raw the actual mail message.
	 */
	public MailMessage( byte raw[] )
	{
		this.raw = raw;
	}
	
	public MailMessage( File file ) throws IOException {
		this( FileUtils.readBytes(file) );
	}


	public String encodeText( String s, String charset )
	{
		try
		{
			return MimeUtility. encodeText( s, charset, StringDecoder.decode( "" ) );
		} catch( UnsupportedEncodingException usee )
		{
			return s;
		}
	}

	/**
	 * Returns the MIME body of the message, without headers.
	 *
	 * @return the MIME body of the message, without headers.
	 */
	public byte[] getBody( )
	{
		int offset = findBodyOffset( );
		return Arrays. copyOfRange( raw, offset, raw. length );
	}

	/**
	 * Returns a single line of message from the stream that was passed in as the parameters.
	 *
	 * @param is
	 * @return a single line of message from the stream that was passed in as the parameters.
	 */
	public byte[] readLine( ByteArrayInputStream is )
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream( );
		int c2, c;
		boolean gotCR = false;
		int cnt = 0;
		while( ( c2 = is. read( ) ) != -1 )
		{
			cnt++;
			c = c2;
			if ( c == '\r' )
			{ // is this CR?
				gotCR = true;
				bos. write ( c );
			} else if ( c == '\n' ) // is this NL
			{
				if ( !gotCR )
				{ // no CR yet?
					bos. write ( '\r' );
				}
				bos. write ( c );
				break;
			} else if ( gotCR )
			{
				LoggingFW.log( 40000, this, StringDecoder.decode( "" ) );
				break;
			} else
			{
				bos. write ( c ); // write out the character
			}
		}
		// nothing left. EOF
		if( cnt == 0 )
			return null;
		// Return what we have in the buffer
		return bos. toByteArray( );
	}

	/**
	 * Finds the beginning of the e-mail message (Headers and message body)
	 * @return Returns the position (offset) of where the headers end and the actual content starts.
	 */
	public int findBodyOffset( )
	{
		int state = 0;
		int len = raw. length;
		for( int i = 0 ; i < len ; i ++ )
		{
			if( raw[ i ] == '\r' ) // found CR
			{
				if( state == 0 ) // If no previous CR was found
					state ++; // Look for LINE_FEED 1st
				if( state == 2 ) // If no previous LN was found
					state ++; // Look for LINE_FEED 2nd
			} else if( raw[ i ] == '\n' ) // found LN
			{
				if( state == 1 ) // if last character was CR
					state ++;
				if( state == 3 ) // if last two characters were CR LN
					return i + 1;
			} else
			{
				state = 0;
			}
		}
		return len;
	}

	public String asString( )
	{
		int offset = findBodyOffset( );
		String charset = System. getProperty( StringDecoder.decode( "" ), "UTF-8" );
		Charset cs = Charset. forName( charset );
		return new String( raw, 0, offset, cs );
	}

	/**
	 * Removes a header from the mail.
	 * @param header header to remove. If collon is included then part of the string before the
	 * collon is only used as the header name. I.e. If Subject:somethignelse is sent in, then
	 * Subject is used.
	 * @return True if the header is found
	 */
	public boolean removeHeader( String header )
	{
		if( header == null || header. length( ) == 0 )
			return false;

		int offset;
		if( ( offset = header. indexOf( ':' ) ) >= 0 )
			header = header. substring( 0, offset );
		String txt = asString( );

		InternetHeaders ih;
		try
		{
			ih = new InternetHeaders( FileUtils.toInputStream( txt ) );
			String val = ih. getHeader( header, null );
			if( val == null )
				return false;
			ih. removeHeader( header );

			Enumeration<?> e = ih. getAllHeaderLines( );

			StringBuffer response = new StringBuffer( );
			while( e. hasMoreElements( ) )
				response. append( (String) e. nextElement( ) ). append( "\r\n" );
			setHeaders( response. toString( ) );
			return true;

		} catch( MessagingException e )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + header + StringDecoder.decode( "" ) + e. getMessage( ) );
		}
		return false;
	}

	/**
	 * Returns the value of a header in the message.
	 *
	 * @param rEmail
	 * @param headerName
	 * 
	 * @return the value of a header in the message.
	 */
	static public String getHeaderValue( String rEmail, String headerName )
	{
		InternetHeaders ih;
		try
		{
			ih = new InternetHeaders( FileUtils.toInputStream( rEmail ) );
			String head[ ] = ih. getHeader( headerName );
			if( head == null || head. length == 0 )
				return "";
			return head[ 0 ];
		} catch( MessagingException e )
		{
			// unparsable headers yield an empty value
		}
		return "";
	}

	/**
	 * Sets the headers into the mail message.
	 * 
	 * @param newHeaderString the actual headers to be put into the headers. NOTE: Headers is
	 * associated with everything of the mail message, except the message body.
	 */
	public void setHeaders( String newHeaderString )
	{
		int kickOffPoint = findBodyOffset( );
		newHeaderString = newHeaderString. trim( ) + StringDecoder.decode( "" );

		ByteArrayOutputStream baos = new ByteArrayOutputStream( newHeaderString. length( ) + raw. length - kickOffPoint );
		try
		{
			baos. write( newHeaderString. getBytes( "UTF-8" ) );
			baos. write( raw, kickOffPoint, raw. length - kickOffPoint );
			int len = newHeaderString. length( ) + raw. length - kickOffPoint;
			raw = baos. toByteArray( );
			if( raw. length != len && LoggingFW.isDebugEnabled( this ) )
			{
				LoggingFW.log( 10000, this,
						StringDecoder.decode( "" ) + len + StringDecoder.decode( "" ) + raw. length + StringDecoder.decode( "" ) 
						+ kickOffPoint + StringDecoder.decode( "" ) + newHeaderString + StringDecoder.decode( "" ) 
						+ ( raw. length > 4096 ? new String( raw, 0, 4096 ) : new String( raw ) ) );
			}
		} catch( IOException e )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e. getMessage( ) , e );
		}
	}

	public long writeDotStuffed( OutputStream out )
	{
		ByteArrayInputStream bais = new ByteArrayInputStream( raw );
		byte[] DOT2 = { '.', '.', '\r', '\n' };
		byte[] DOT = { '.', '\r', '\n' };
		byte LAST_LINE[ ] = { '\r', '\n', '.', '\r', '\n' };
		long sz = 0;
		byte lastBuf[ ] = null;
		boolean lastLFCR = false;
		for( ;; )
		{
			byte[] buf = readLine( bais );
			if( buf == null )
				break;
			if (( buf. length >= 2) && buf[0] == '.')
			{	// dot-stuff lines that begin with a period
				byte dotBuf[] = new byte[ buf. length + 1 ];
				System.arraycopy(buf, 0, dotBuf, 1, buf.length);
				dotBuf[0] = '.';
				buf = dotBuf;
			}
			lastLFCR = ( ( buf. length >= 2 )  &&  ( ( buf[ buf. length - 2 ] == '\r' ) & ( buf[ buf. length - 1 ] == '\n' ) ) );
			try
			{
				if( ( ( buf. length == 2 ) && ( ( buf[ 0 ] == DOT[ 0 ] ) && ( buf[ 1 ] == DOT[ 1 ] ) ) ) || 
						( ( buf. length == 3 ) && ( ( buf[ 0 ] == DOT[ 0 ] ) && ( buf[ 1 ] == DOT[ 1 ] ) && ( buf[ 2 ] == DOT[ 2 ] ) ) ) )
				{ // found a dot
					out. write( DOT2 ); // Write two dots, CR and LN
					sz += DOT2. length;
				} else
				{
					out. write( buf );
					sz += buf. length;
				}
			} catch( IOException ignore )
			{
			}
			lastBuf = buf;
		}
		if( LoggingFW.isDebugEnabled( LAST_LINE_TAG ) )
			LoggingFW.log( 10000, LAST_LINE_TAG, StringDecoder.decode( "" ) + FileUtils. bytesToString( lastBuf, StringDecoder.decode( "" ) ) + StringDecoder.decode( "" ) );
		try
		{
			if( lastLFCR )
			{
				out. write( DOT );
				sz += DOT. length;
			} else
			{
				out. write( LAST_LINE );
				sz += LAST_LINE. length;
			}
		} catch( IOException ignore )
		{
		}
		return sz;
	}

	/**
	 * Updates a header. The value is folded into multiple lines by MimeUtility if it is too long.
	 *
	 * @param headerName
	 * @param headerValue
	 * @param forceAdd
	 *
	 * @return True if the header was updated or appended
	 */
	public boolean updateHeader( String headerName, String headerValue, boolean forceAdd )
	{
		String txt = buildHeaderBlock( asString( ), headerName, headerValue, forceAdd );
		if( txt != null )
		{
			setHeaders( txt );
			return true;
		}
		return false;
	}

	/**
	 * Replaces or adds a header in the header block. This method is useful where the header starts with a "specific" string Content-Type is an example
	 * where header begins with Content-Type And ends with boundary="--=_hWX1i5jo+WP/q97B"
	 *
	 * @param headerName
	 * @param headerValue
	 * @param forceAdd
	 *
	 * @return True if the header was replaced or added.
	 */
	public boolean replaceHeaderInText( String headerName, String headerValue, boolean forceAdd )
	{
		if( !headerName. trim( ). endsWith( StringDecoder.decode( "" ) ) )
			headerName = headerName. trim( ) + StringDecoder.decode( "" );
		else
			headerName = headerName. trim( );

		boolean ret = false;
		String emailMsg = asString( );
		String headerValueLc = headerName. toLowerCase( );
		StringBuffer respnse = new StringBuffer( emailMsg. length( ) + 255 );
		LineNumberReader lnr = new LineNumberReader( new StringReader( emailMsg ) );
		for( ;; )
		{
			String line = null;
			try
			{
				line = lnr. readLine( );
			} catch( IOException ioe )
			{
				break;
			}
			if( line == null )
				break;

			if( line. toLowerCase( ). startsWith( headerValueLc ) )
			{
				respnse. append( headerName ). append( StringDecoder.decode( "" ) ). append( headerValue ). append( "\r\n" );
				ret = true;
			} else
			{
				respnse. append( line ). append( "\r\n" );
			}
		}
		// In this case we are simulating append
		if( !ret && forceAdd )
		{
			String respStr = respnse. toString( ). trim( );
			respnse. setLength( 0 );
			respnse. append( respStr ). append( "\r\n" ). append( headerName ). append( headerValue ). append( "\r\n" );
			ret = true;
		}
		if( ret )
			setHeaders( respnse. toString( ) );
		return ret;
	}

	public byte[] getRaw( )
	{
		return raw;
	}

	/**
	 * Encodes the subject with the message charset and writes it back if the
	 * encoded form differs from the current subject.
	 *
	 * @param theEmail the message in string and its subject is to be sent in here.
	 * @return True if the subject was rewritten.
	 */
	public boolean rewriteSubject( String theEmail )
	{
		if( System.getProperty( StringDecoder.decode( "" ), "false" ). equals( "false" ) )
			return false;

		if( theEmail == null )
			return false;

		String contentType = getContentType( );
		if( contentType == null || contentType. isEmpty( ) )
			return false;

		InternetHeaders ih;
		try
		{
			ih = new InternetHeaders( FileUtils.toInputStream( theEmail ) );
		} catch( MessagingException e1 )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + theEmail );
			return false;
		}
		String rawSubject = ih. getHeader( "Subject", StringDecoder.decode( "" ) );
		if( rawSubject == null )
			return false;
		String newSubject = encodeText( rawSubject, contentType );
		if( !rawSubject. equalsIgnoreCase( newSubject ) )
		{
			updateHeader( "Subject", newSubject, false );
			return true;
		}
		return false;
	}

	/**
	 * Saves the email into a file, if that file already exists
	 */
	public void saveToFile( )
	{
		if( ( new File( StringDecoder.decode( "" ) ) ). exists( ) )
			FileUtils.writeFile( new File( StringDecoder.decode( "" ) ), raw );
	}

	/**
	 * Checks whether the header text of the message contains the marker string.
	 *
	 * @return True if the marker is found
	 */
	public boolean hasText( )
	{
		String msg = asString( );
		if( msg == null )
			return false;
		if( msg. indexOf( "" ) >= 0 )
			return true;
		return false;
	}

	public String getContentType( )
	{
		if( contentType != null )
			return contentType;
		return parseContentType( asString( ) );
	}

	String buildHeaderBlock( String emailMessage, String headerName, String headerValue, boolean forceAdd )
	{
		if( headerName == null )
			return null;
		// header name can not be null but headerValue can be
		if( headerValue == null )
			headerValue = "";
		try
		{
			InputStream is = FileUtils.toInputStream( emailMessage );
			InternetHeaders internetHeaders = new InternetHeaders( is );
			boolean isModified = false;

			String headerValue2 = FileUtils.convertText( headerValue, StringDecoder.decode( "" ) );
			headerValue = MimeUtility. fold( headerName. length( ) + 1, headerValue2 );

			if( internetHeaders. getHeader( headerName ) == null )
			{
				if( forceAdd )
				{
					internetHeaders. addHeader( headerName, headerValue );
					isModified = true;
				} else
				{
					return null;
				}
			} else
			{
				internetHeaders. setHeader( headerName, headerValue );
				isModified = true;
			}
			if( isModified )
			{
				StringBuffer buf = new StringBuffer( );

				Enumeration<?> e = internetHeaders. getAllHeaderLines( );
				while( e. hasMoreElements( ) )
					buf. append( (String) e. nextElement( ) ). append( "\r\n" );
				return buf. toString( );

			}
		} catch( MessagingException e )
		{
			// Do nothing
		}
		// null when the headers could not be parsed
		return null;
	}

	private String parseContentType( String rawMail )
	{
		String header;
		InternetHeaders ih;
		try
		{
			ih = new InternetHeaders( FileUtils.toInputStream( rawMail ) );
			header = ih. getHeader( "Content-Type", StringDecoder.decode( "" ) );
			if( header == null || header. length( ) == 0 )
			{
				contentType = "";
				return "";
			}
			contentType = ContentTypeParser.extractCharset( header );
			return contentType;
		} catch( MessagingException e )
		{
			contentType = "";
			return "";
		}
	}


	List<String> parseAddresses( String txt )
	{
		List<String> ret = new ArrayList<String>( );
		if( txt == null || txt. isEmpty( ) )
			return ret;

		List<String> al = FileUtils.splitAddresses( txt );
		for( String lad : al )
		{
			try
			{
				InternetAddress l = new InternetAddress( lad );
				ret. add( l. getAddress( ). toLowerCase( ) );
			} catch( AddressException e )
			{
				// Do nothing
			}

		}
		return ret;
	}

	public List<String> getAddresses( int which )
	{

		List<String> ret = new ArrayList<String>( );
		String rMail = null;
		if( ( rMail = asString( ) ) != null )
		{
			InternetHeaders ih;
			try
			{
				ih = new InternetHeaders( FileUtils.toInputStream( rMail ) );
				if( which == 0 || which == 1 )
					ret. addAll( parseAddresses( ih. getHeader( "", StringDecoder.decode( "" ) ) ) );
				if( which == 0 || which == 1 )
					ret. addAll( parseAddresses( ih. getHeader( "", StringDecoder.decode( "" ) ) ) );
				if( which == 0 || which == 1 )
					ret. addAll( parseAddresses( ih. getHeader( "", StringDecoder.decode( "" ) ) ) );
			} catch( MessagingException e )
			{
				LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + rMail );
			}
		}
		return ret;
	}

	/**
	 * Returns the body of the text
	 *
	 * @return the body of the text
	 */
	public String getBodyText( )
	{
		String msg = null;
		int offset = findBodyOffset( );
		msg = new String( raw ). substring( offset, raw. length );
		return msg;
	}

	/**
	 * Uses the MimeUtility class to take care of the UTF-8 encoding
	 *
	 * @param str
	 * @return Encoded string
	 */
	public static String encodeUtf8( String str )
	{
		try
		{
			return MimeUtility. encodeText( str, "UTF-8", StringDecoder.decode( "" ) );
		} catch( UnsupportedEncodingException e )
		{
			// This should not happen
		}
		return str;
	}
}
