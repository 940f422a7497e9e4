/*
 * Returns the usage tip text for a request, or null when the tip should not be shown. A cookie
 * already present suppresses the tip. Otherwise a cookie may be set, depending on a system
 * property, and the text is read from a file in the config folder; if the file is absent, it is
 * first created with default text.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class UsageTipDisplayer {
    
    private static final String LOG_SOURCE = "UsageTipDisplayer";
    private static final String COOKIE_NAME = "SynaManUsageTip";
    
    public String showUsageTip( HttpServletRequest request, HttpServletResponse response ){
        
        Cookie[] cookies = request.getCookies();
        
        if ( cookies != null && cookies.length > 0 ){
            for ( int i = 0; i < cookies.length; i ++ ){
                Cookie aCookie = cookies[i];
                // The cookie name is compared ignoring case.
                if ( aCookie.getName().equalsIgnoreCase(COOKIE_NAME) ){
                    // Cookie already set, the tip is not shown again
                    LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") );
                    return null;
                }
            }
        }
        
        // The cookie is set only when the property, read with a default, equals this value; when
        // no cookie is set, the tip can show on every request.
        if ( System.getProperty( "use.cookie.for.usage.tip", StringDecoder.decode("")).equals( StringDecoder.decode("") ) ){
        
            Cookie cookie = new Cookie( COOKIE_NAME, StringDecoder.decode("") );
            // setMaxAge takes seconds, so this gives the cookie a lifetime of 43,200,000 seconds.
            cookie.setMaxAge( 43200 * 1000 );
            cookie.setHttpOnly( true );
            response.addCookie( cookie );
            
            LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") );
        
        }
        
            
        File imageFile = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("") );
        String text = "";
        
        // The first call without the file writes the default text, so later edits to that file
        // change the tip shown.
        if ( !imageFile.exists() ){
        	text = StringDecoder.decode(""); 
        	com.velronia.commons.util.FileUtil.writeFile( imageFile, text, "UTF-8" );
        }else{
        	try {
				text = com.velronia.commons.util.FileUtil.readFile( imageFile, "UTF-8" );
			}catch ( IOException ioe ){
				// On a read failure text stays empty, and the method returns null.
				LoggingFW.log(  40000, this, StringDecoder.decode("") + ioe.getMessage() );
			}
        }
        
        // An empty file also returns null, which hides the tip.
        if ( text.length() > 0 ){
			LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") );
			return text;
        }
        return null;
    }
    
}
