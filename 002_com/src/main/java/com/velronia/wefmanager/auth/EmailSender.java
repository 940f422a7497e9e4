package com.velronia.wefmanager.auth;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.util.ApiClient;
import com.velronia.util.Condition;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.NetworkUtils;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Sends emails using internal mail engine, ApiClient or depending on the configuration, may choose
 * to use either or check using both. To send email, an object of this class needs to be instantiated and
 * one of the following methods can be called.
 *
 * <ul>
 * <li> {@link #sendToAdmin(String, String, String, boolean)}
 * <li> {@link #sendToAdminSafely(String, String, String)}
 * </ul>
 *
 *
 */

public class EmailSender implements Condition
{
	public static final int RESULT_SENT_VIA_WEB = 2;
	public static final int RESULT_SENT = 1;
	public static final int RESULT_FAILED = 3;
	private static final String EMPTY_STRING = "";

	public static String getSystemInfo()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( StringDecoder.decode( "" ) );
		sb.append( StringDecoder.decode( "" ) );
		sb.append( NetworkUtils.getLocalHostName() );
		sb.append( StringDecoder.decode( "" ) );
		sb.append( NetworkUtils.getPrimaryAddress() );
		sb.append( StringDecoder.decode( "" ) );
		sb.append( StringDecoder.decode( "" ) );
		sb.append( StringDecoder.decode( "" ) );
		return sb.toString();
	}

	/**
	 * Sends email to administrator.
	 *
	 * WARNING: This method must be called with a try catch Throwable block
	 * <p>
	 * Use this method in conjunction with other e-mail related methods
	 *
	 * @param from    from email address - who send this email (help request)
	 * @param subject the subject header
	 * @param message the message body
	 * @param rethrow rethrow an {@link ErrorCodeException} instead of returning {@link EmailSender#RESULT_FAILED}
	 *
	 * @return {@link EmailSender#RESULT_FAILED} if email fails to send
	 * @throws ErrorCodeException
	 */

	public int sendToAdmin( String from, String subject, String message, boolean rethrow ) throws ErrorCodeException
	{
		String from2 = System.getProperty( "default.email.sender.name", StringDecoder.decode( "" ) );
		return sendEmail( SettingsRegistry.getInstance().getString( "adminEmail" ), from2, from, EMPTY_STRING, EMPTY_STRING, subject, message, null, true, true, rethrow );
	}


	/**
	 * Sends email to the administrator. This method will not throw any exception
	 *
	 * @param emailFrom who sends this email
	 * @param subject   the subject
	 * @param message   message contents
	 *
	 * @return the result code
	 */
	public int sendToAdminSafely( String emailFrom, String subject, String message )
	{
		try
		{
			return sendToAdmin( emailFrom, subject, message, true );
		}
		catch ( ErrorCodeException ex )
		{
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode( "" ) ).append( ex.getMessage() ).toString() );
			return RESULT_FAILED;
		}
	}


	/**
	 * Fillup the template with the given values
	 *
	 * @param message  the message
	 * @param fromName the sender name, also returned when the template cannot be used
	 *
	 * @return the filled template, or fromName if the template is missing or unreadable
	 */
	public static String fillTemplate( String message, String fromName )
	{

		File file = new File( ServerConfig.getInstance().resolveLibraryPath( false ), StringDecoder.decode( "" ) );
		if ( file.exists() == false )
		{
			return fromName;
		}
		try
		{
			String contents = FileUtils.readText( file );
			String machineName = NetworkUtils.getLocalHostName();

			Hashtable<String, String> h = new Hashtable<>();
			h.put( StringDecoder.decode( "" ), machineName );
			h.put( StringDecoder.decode( "" ), message );
			h.put( StringDecoder.decode( "" ), fromName );

			fromName = FileUtils.replaceTokens( contents, h, StringDecoder.decode( "" ) );
		}
		catch ( FileNotFoundException ex )
		{
			// ignore
		}
		catch ( IOException ex )
		{
			LoggingFW.log( 40000, EMPTY_STRING, new StringBuilder( StringDecoder.decode( "" ) ).append( ex.getMessage() ).toString() );
		}
		return fromName;
	}


	/**
	 * Sends an email.
	 *
	 * <p>
	 * WARNING: This method must be called with a try-catch (Throwable) block
	 *
	 * @param from      the configured sender e-mail address
	 * @param fromAlias the configured sender friendly name
	 * @param replyTo   the from address entered by user, denoting the e-mail address that will be used in <strong>Reply-To</strong>
	 *                  field
	 * @param cc        the cc
	 * @param bcc       the bcc
	 * @param subject   the subject
	 * @param message   message body
	 *
	 * @return the result code
	 */
   	public int sendEmail( String from, String fromAlias, String replyTo, String cc, String bcc,
	String subject, String message, List<File> attachments, boolean isHtml, boolean attemptOverWeb, boolean scream ) throws ErrorCodeException
	{
		// Construct this in every request

		ContentTypeParser smtp = RequestHandler.createMailConfig( fromAlias );

		// First, check the sender address
		if ( from != null )
		{
			if ( ContentTypeParser.isValidEmailAddress( from ) )
				smtp.setSenderAddress( from ); // Override
		}

		// Optionally send from the admin address
		if ( System.getProperty( "use.admin.email.in.from", "false" ).equalsIgnoreCase( StringDecoder.decode( "" ) ) )
			smtp.setSenderAddress( SettingsRegistry.getInstance().getString( "adminEmail" ) );


		// Always use UTF-8
		smtp.setLabel( "UTF-8" );


		try
		{
			if ( SettingsRegistry.getInstance().getBoolean( "useAdminAsSender" ) )
			{
				// Put the admin address in the mail session properties
				smtp.getSession().getProperties().put( StringDecoder.decode( "" ), SettingsRegistry.getInstance().getString( "adminEmail" ) );
			}

			smtp.sendMessageTo( replyTo, cc, bcc, subject, message, isHtml, attachments );
			return RESULT_SENT;
		}

		catch ( Throwable _ex )
		{
			// Only if the user has enabled it.
			if ( attemptOverWeb == true )
			{
				if ( SettingsRegistry.getInstance().getBoolean( "useWebSmtp" ) )
				{
					// Ok, attempt sending the email over the web
					ApiClient client = new ApiClient();
					int ack = client.send( 2, SettingsRegistry.getInstance().getString( "company" ), SettingsRegistry.getInstance().getString( "" ), from, fromAlias, replyTo, subject, message, isHtml, this, attachments );
					if ( ack == 1 || ack == 2 )
						return RESULT_SENT_VIA_WEB; // Email was sent over the web.
					if ( ack == -4 )
						LoggingFW.log( 30000, this, StringDecoder.decode( "" ) );
				}
			}

			if ( scream )
			{
				// Rethrow mail errors
				if ( _ex instanceof ErrorCodeException )
					throw ( ErrorCodeException )_ex;
			}
			LoggingFW.log( 40000, this, new StringBuilder( _ex.getClass().getName() ).append( StringDecoder.decode( "" ) ).append( _ex.getMessage() ).toString() );
			return RESULT_FAILED;
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean evaluate()
	{
		if ( new LicenseChecker().getStoredLicenseType() > 0 )
			return true;
		return false;
	}

	public int sendToAdminOnce( String replyTo, String subject, String message )
	{
		try
		{
			String from = System.getProperty( "default.email.sender.name", StringDecoder.decode( "" ) );
			return sendEmail( SettingsRegistry.getInstance().getString( "adminEmail" ), from, replyTo, EMPTY_STRING, EMPTY_STRING, subject, message, null, false, true, false );
		}
		catch ( ErrorCodeException ex )
		{
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode( "" ) ).append( ex.getMessage() ).toString() );
			return RESULT_FAILED;
		}
	}

}
