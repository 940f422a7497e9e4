/*
 * Serves a page built from a locally cached template that is fetched again from a fixed remote
 * source when it is missing or more than a day old. handle either forwards to a JSP for one
 * command or calls serveEbPage. serveEbPage fills the template with the code base, the branding
 * title and, for a known user, a request token. It then sets response headers and writes the
 * result straight to the output stream.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.client.LicenseChecker;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LoginTokenCache;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class LoadEb extends SynaManHandler{


    private final static String emptyString = "";

    /**
     * Overwrites the cache only when the fetch returns content, so a failed or empty fetch keeps
     * the previous file.
     */
    private void cacheRemoteFile( File f ){
        try {
            String str = FileUtil.fetchUrl( StringDecoder.decode(""), 4000, null );
            if( str == null || str.isEmpty() == true ){
                // Do nothing
            }else{
                FileUtil.saveFile( f, str );
            }
        }catch( VelroniaException ex ){
            LoggingFW.log( 40000, this, StringDecoder.decode("") + ex.getMessage());
        }
    }

    @Override
    public boolean handle(){
    	String command = request.getParameter(StringDecoder.decode(""));
    	
    	if (command != null && command.equals(StringDecoder.decode(""))) {
    		dispatchToJsp(StringDecoder.decode(""));
    	} else {
            serveEbPage();
    	}
        return true; 
    }
    
    private void serveEbPage(){
        File f = getConfigFile();

        // Read cache every 24 hours
        if( f.exists() == false || f.lastModified() < System.currentTimeMillis() - 86400000L ){
            cacheRemoteFile(f);
        }

        // Reached when no cached copy existed and the fetch did not create one.
        if( f.exists() == false ) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + f + StringDecoder.decode(""));
            send404();
            return;
        }

        String bullets = Brander.getInstance().getExplorerTitle(); 
		if( bullets == null || bullets.isEmpty() == true ){
			bullets = emptyString; 
		}

        Hashtable<String, Object> hash = new Hashtable<String, Object>();
        hash.put( StringDecoder.decode(""), getCodeBase() );
        hash.put( StringDecoder.decode(""), bullets );

        String userid = worker.getCurrentUserName();

        // A user not found by login gets a fixed placeholder value instead of a token.
        if( UserManager.getInstance().fetchUserByLogin( userid ) == null ) {
            hash.put( StringDecoder.decode(""), StringDecoder.decode("") );
        }else{
        	LicenseChecker ma = new LicenseChecker();
        	try {
        		// The login token is tied to both the user name and the client address.
        		String token = LoginTokenCache.getInstance().createToken( worker.getCurrentUserName(), ClientAddressResolver.getClientAddress(request));
				ma.setUrl(new URL(getCodeBase()));
	        	ma.setToken(token); 
	        	// The current time in milliseconds serves as the session key, so each page load
	        	// gets a new one.
	        	ma.setSessionKey(emptyString + System.currentTimeMillis());
	            hash.put( StringDecoder.decode(""), ma.createRequestToken()); 
			} catch (MalformedURLException e) {
                // If the code base is not a valid URL, the token slot gets a fixed fallback value
                // and the page is still served.
                LoggingFW.log( 40000, this, StringDecoder.decode("") + getCodeBase() + StringDecoder.decode("") + e.getMessage()); 
                hash.put( StringDecoder.decode(""), StringDecoder.decode("") );
			}
        }
        try {
            String str = FileUtil.readFile(f);
            str = FileUtil.fillTemplate( str, hash, StringDecoder.decode("") );

            response.setHeader(emptyString, StringDecoder.decode(""));   
            response.setContentType(StringDecoder.decode(""));
            response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
            response.setHeader(StringDecoder.decode(""), emptyString);
            try{
                ServletOutputStream os = response.getOutputStream();
                // Converts the page with the platform default charset.
                os.write( str.getBytes());    
                os.flush();   
            }catch( IOException ex ){
                LoggingFW.log( 40000, this, StringDecoder.decode("") + ex.getMessage());
            }
        }catch( IOException ex ){
            // A read or fill failure from the cached file ends in a 404.
            LoggingFW.log( 40000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + ex.getMessage()); 
            send404(); 
        } 
    }

    private File getConfigFile(){
        return new File( StaticConfig.getInstance().getConfigFolder(), emptyString);
    }
}
