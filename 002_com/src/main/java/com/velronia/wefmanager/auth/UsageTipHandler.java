package com.velronia.wefmanager.auth;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.ServerConfig;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * The usage tip is shown only if the user has NOT seen it already.
 * Basically the usage tip manager looks for a special cookie in the browser. If it exists, then
 * it is less likely that the user hasn't seen the usage tip earlier
 *
 */


public class UsageTipHandler
{

	private static final String LOG_SOURCE = "UsageTipDisplayer";
	private static final String COOKIE_NAME = "SynaManUsageTip";

	/**
	 * Returns the usage tip text, creating the tip file with default text if it is missing.
	 *
	 * @return the usage tip, or null if it should not be shown
	 */

	public String getUsageTip( HttpServletRequest request, HttpServletResponse response )
	{
		// Look for a cookie - if this cookie exists, it is likely that the user has seen it earlier
		Cookie[] cookies = request.getCookies();
		if ( cookies != null && cookies.length > 0 )
		{
			// Usage tip is not needed
			for ( int i = 0; i < cookies.length; i++ )
			{
				Cookie cookie = cookies[ i ];
				if ( cookie.getName().equalsIgnoreCase( COOKIE_NAME ) )
				{
					LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode( "" ) );
					return null;
				}
			}
		}
		// The cookie is only set when enabled by a system property
		String STUPID = System.getProperty( "use.cookie.for.usage.tip", StringDecoder.decode( "" ) );
		if ( STUPID.equals( StringDecoder.decode( "" ) ) )
		{
			// This is first access (most likely) - create the cookie and move on
			Cookie c = new Cookie( COOKIE_NAME, StringDecoder.decode( "" ) );
			// Assume that this cookie will expire in 12 hours (max age is in seconds)
			c.setMaxAge( 60 * 60 * 12 );
			// If the browser did not support http only, setting this property will not have any effect
			c.setHttpOnly( true );
			response.addCookie( c );
			LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode( "" ) );
		}
		File file = new File( ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode( "" ) );
		String text = "";
		if ( file.exists() == false )
		{
			// Use the default
			text = StringDecoder.decode( "" );
			FileUtils.writeText( file, text );
		}
		else
		{
			try
			{
				text = FileUtils.readFileAsString( file );
			}
			catch ( IOException ex )
			{
				LoggingFW.log( 40000, this,
						new StringBuilder( StringDecoder.decode( "" ) ).append( ex.getMessage() ).toString() );
			}
		}
		if ( text.length() > 0 )
		{
			LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode( "" ) );
			return text;
		}
		else
			return null;
	}

}
