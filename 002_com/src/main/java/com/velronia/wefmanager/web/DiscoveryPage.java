package com.velronia.wefmanager.web;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.http.client.HttpClient;
import com.velronia.util.FileUtils;
import com.velronia.util.NetworkUtils;
import com.velronia.xml.JsonResponse;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.auth.DiscoveryRegistrar;
import unnamed.StringDecoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DiscoveryPage extends BaseActionHandler {

	public static String cachedResult = "";
	
	public static final String DISCOVERY_ID = "discoveryID";
	public static final String DISC_WIZARD_COMPLETED = "discWizardCompleted";
	public static final String DISCOVERY_HOST = "DiscoveryHost";
	public static final String DISCOVERY_DOMAIN = "discoveryDomain";
	public static long cacheTimeMillis = 0L;
	public static String cachedDetail;
	private static final String CLASS_NAME = "com.velronia.wefmanager.c.n";
	public static final String DISCOVERY_PORT = "discoveryPort";
	private void checkDiscoveryStatus() {
		String customDomain = request.getParameter( StringDecoder.decode("") );
		if ( customDomain == null || customDomain.trim().length()==0 || customDomain.trim().indexOf(' ')>=0 ){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			useLocalDomain();
			return;
		}
		String url = getDiscoveryHost() + StringDecoder.decode("") + encodeParam( customDomain );
		try {
			String discoveryResponse = HttpClient.fetchPageText(url);
			JsonResponse resp = new JsonResponse(discoveryResponse);
			if ( resp.isSuccess() ){
				String status = resp.getField( "status" );
				if ( status.equals( StringDecoder.decode("") ) ){
					registerDiscovery( customDomain );
				} else {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					useLocalDomain();
				}
			} else {
				showMessage( StringDecoder.decode(""), StringDecoder.decode("") );
			}
		} catch (ErrorCodeException e) {
			redirectTo( StringDecoder.decode("") );
		}

	}
	/**
	 * Get the info to show it on the form
	 */
	private void useLocalDomain() {

		String localName = NetworkUtils.getLocalHostName();
	    if(localName==null || localName.trim().length()==0){
	    	localName = StringDecoder.decode("");
	    }
        int p = localName.indexOf('.');
        if ( p>=0 ){
        	localName = localName.substring(0,p );
        }

	    String discoveryDomain = FileUtils.replace( localName, "", "" );		// Just to replace special characters
	    request.setAttribute ( StringDecoder.decode(""), discoveryDomain);
		redirectTo( StringDecoder.decode("") );
	}

	/**
	 * Get the discovery info from the server and store it in the request attributes.
	 */
	public void sendDiscoveryInfo(){

		StringBuffer key = new StringBuffer();
		StringBuffer custDomain = new StringBuffer();
		boolean keyFetched = fetchDiscoveryInfo( key, custDomain );
		if ( !keyFetched ){
			redirectTo( StringDecoder.decode("") );
			return;
		}
		
		String fullDomain = StringDecoder.decode("") + key.toString() + getPortSuffix();

		request.setAttribute(StringDecoder.decode(""), fullDomain );
	    request.setAttribute(StringDecoder.decode(""), key.toString() );
	    request.setAttribute(StringDecoder.decode(""), custDomain.toString() );
		redirectTo( StringDecoder.decode("") );
	}

	/**
	 * The discovery settings are already there. Show the stored domain.
	 */
	private void showDomainInfo() {
		String discoveryDomain = StringDecoder.decode("") + SettingsRegistry.getInstance().getString( DISCOVERY_DOMAIN ) + StringDecoder.decode("");
		request.setAttribute ( StringDecoder.decode(""), discoveryDomain );
        redirectTo( StringDecoder.decode("") );
	}

	/**
	 * This will call the discovery server and obtain the application key id and the custom domain. It returns true if info available.
	 * Returns false if the process experienced some problems.
	 */
	public static boolean fetchDiscoveryInfo( StringBuffer appKeyId, StringBuffer customDomain ){
		
		// Check to see if we have a copy of the discovery info in 'cachedResult' from the last 2 minutes.
		long t = System.currentTimeMillis();
		if ( cacheTimeMillis > t-1000*60*2 && null!=cachedResult && FileUtils.hasValue( cachedResult ) ){
			appKeyId.append( cachedResult );
			customDomain.append( cachedDetail );
			return true;	// no problem
		}
		
		String url = getDiscoveryHost() + StringDecoder.decode(""); 
		String id = "Unknown";		//this string is used to determine if something wrong happened or not.
		String customValue = "";
		try {
			LoggingFW.log( 10000, CLASS_NAME, StringDecoder.decode(""));
			String discoveryResponse = HttpClient.fetchPageText(url);

			JsonResponse resp = new JsonResponse(discoveryResponse);
			if ( resp.isSuccess() ){
				id = resp.getField( StringDecoder.decode("") );
				customValue = resp.getField(  StringDecoder.decode("") );
				
			}
		} catch (ErrorCodeException e) {
			LoggingFW.log( 40000, CLASS_NAME, e.getMessage() );
		}
		
		if ( id.equals( "Unknown" ) ){
			return false;
		} else {
			cachedResult = id;
			cachedDetail = customValue;
			cacheTimeMillis = System.currentTimeMillis();
			appKeyId.append( id );
			customDomain.append( customValue );
			return true;
		}
	}
	
	/**
	 * Returns the full URL of the Discovery server.
	 */
	public static String getDiscoveryHost() {
		return SettingsRegistry.getInstance().getValueOr( DISCOVERY_HOST, "http://discovery.example/" );
	}
	
	/**
	 * This method returns the port suffix. If it is default port 80, then doesn't display the port
	 */
	private String getPortSuffix(){
	    int p1 = SettingsRegistry.getInstance().getIntWithDefault( "httpPort", -1);
	    int p2 = SettingsRegistry.getInstance().getIntWithDefault( "httpPort2", -1);
	    
	    if ( p1<=0 ){
	    	p1 = 100000;
	    }
	    if ( p2<=0 )
	    	p2 = 100000;
	    
	    if ( p1==100000 && p2==100000 ){
	    	// No port is configured
	    	return "";
	    }
	    
	    int p = p1;
	    if ( p1<p2 )       	// Use the smaller one
	    	p = p1;
	    else
	    	p = p2;
	    
		if ( p==80 )
			return "";
		else
			return StringDecoder.decode("") + p;
	}
	
	/**
	 * Forward the request to the next page.
	 */
	private void forwardToNext(){
		redirectTo( StringDecoder.decode("") );
	}
	
	/**
	 * This is to obtain the key from discovery server.
	 */
	private void registerDiscovery( String domain ){

		String host = request.getHeader(StringDecoder.decode(""));
		int discoveryPort = 80;
		if ( host.indexOf(':')>0 ){												// Client may not send a port.
			String port = host.substring( host.indexOf(':')+1 );
			discoveryPort = Integer.parseInt(port);
		}

		String ipAddress = NetworkUtils.getLocalInetAddress().getHostAddress();
		
		String url = getDiscoveryHost() + StringDecoder.decode("") + ipAddress + StringDecoder.decode("") + discoveryPort + StringDecoder.decode("") + encodeParam( domain ); 
		try {
			String callbackResponse = HttpClient.fetchPageText(url);
			JsonResponse resp = new JsonResponse(callbackResponse);
			String status = resp.getField( StringDecoder.decode("") );
			String key = resp.getField( StringDecoder.decode("") );
			String msg = resp.getField( "message" );

			if ( status.equals( StringDecoder.decode("") ) ){
				
				if ( !SettingsRegistry.getInstance().updateValue( DISCOVERY_ID, key ) ){
					SettingsRegistry.getInstance().addSetting( DISCOVERY_ID, key, (short) 1 );
				}
				if ( !SettingsRegistry.getInstance().updateValue( DISC_WIZARD_COMPLETED, StringDecoder.decode("") ) ){
					SettingsRegistry.getInstance().addSetting( DISC_WIZARD_COMPLETED, StringDecoder.decode("") , (short) 4 );
				}
				if ( !SettingsRegistry.getInstance().updateValue( DISCOVERY_DOMAIN, domain ) ){
					SettingsRegistry.getInstance().addSetting( DISCOVERY_DOMAIN, domain, (short) 1 );
				}
	
				// Store the port in the settings
				if ( !SettingsRegistry.getInstance().updateValue( DISCOVERY_PORT, discoveryPort + "") ){
					SettingsRegistry.getInstance().addSetting( DISCOVERY_PORT, discoveryPort + "", (short) 2 );
				}

				SettingsRegistry.getInstance().save();
				
				showDomainInfo();
				DiscoveryRegistrar.getInstance().setEnabled(false);

			} else if ( status.equals( "false" ) ){
				showMessage( StringDecoder.decode(""), StringDecoder.decode("") + msg );
			} else {
				// Something happened, ignore and continue with proxy server
				handleRegistrationError();
			}
		} catch (ErrorCodeException e) {
			// Something happened, ignore and continue with proxy server
			LoggingFW.log(40000, this, e.getMessage(), e );
			handleRegistrationError();
		} catch (AppCheckedException e) {
			// Something happened, ignore and continue with proxy server
			LoggingFW.log(40000, this, e.getMessage(), e );
			handleRegistrationError();
		}
		
	}
	/**
	 * Encodes a value for use as a query parameter of a discovery server URL.
	 */
	private static String encodeParam( String value ){
		if ( value==null ){
			return null;
		}
		try {
			return URLEncoder.encode( value, "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException( e );
		}
	}

	/**
	 * In case of error, continue to proxy server page
	 */
	private void handleRegistrationError(){
		redirectTo( StringDecoder.decode("") );
	}
	
	/**
	 * Main process method
	 */
	@Override
	public boolean process() {
		super.process();
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
		boolean skipAll = SettingsRegistry.getInstance().getBoolean( DISC_WIZARD_COMPLETED ); 
        String mode = request.getParameter( StringDecoder.decode("") );
		if ( skipAll ){
			// The wizard was completed before
			if ( mode!=null && mode.equals( StringDecoder.decode("") ) ){
				checkDiscoveryRegistration();
			} else {
				showDomainInfo();
			}
			
		} else if ( mode!=null && mode.equals( StringDecoder.decode("") ) ){
			sendDiscoveryInfo();
		} else if ( mode!=null && mode.equals(StringDecoder.decode("")) ) {
			useLocalDomain();
		} else if ( mode!=null && mode.equals( StringDecoder.decode("") ) ){
			checkDiscoveryStatus();
		} else if ( mode!=null && mode.equals( StringDecoder.decode("") ) ){
			checkDiscoveryRegistration();
		} else {
			forwardToNext();
		}
		return true;
	}
	/**
	 * If the Discovery Registration is complete, then check with the server to make sure if it was
	 * not deleted for some reason
	 */
	private void checkDiscoveryRegistration() {
		String custDomain = SettingsRegistry.getInstance().getString( DISCOVERY_DOMAIN ) ;
		
		// Get the Registered ID
		String customId = SettingsRegistry.getInstance().getString( DISCOVERY_ID );
		
		String discoveryDirPage = getDiscoveryHost() + StringDecoder.decode("") + encodeParam( custDomain ) + StringDecoder.decode("") + encodeParam( customId );
		try {
			String discoveryDetailResponse = HttpClient.fetchPageText( discoveryDirPage );
			JsonResponse resp = new JsonResponse(discoveryDetailResponse);
			if (resp.isSuccess()){
				if (resp.getField( StringDecoder.decode("")).equals( StringDecoder.decode("")) ){
					// Clean up DISCOVERY_DOMAIN, DISCOVERY_ID (blank) and DISC_WIZARD_COMPLETED ("false") entries
					SettingsRegistry.getInstance().updateValue( DISCOVERY_DOMAIN, "" );					// empty
					SettingsRegistry.getInstance().updateValue( DISCOVERY_ID, "" );					// empty
					SettingsRegistry.getInstance().updateValue( DISC_WIZARD_COMPLETED, "false" );		// false

					SettingsRegistry.getInstance().save();
					showMessage( StringDecoder.decode(""), StringDecoder.decode("") );

				} else {
					LoggingFW.log(40000, this, StringDecoder.decode("") );
					showMessage( StringDecoder.decode(""), StringDecoder.decode("") );
				}
			} else {
				showMessage( StringDecoder.decode("") , 
									 StringDecoder.decode("") );
			}
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
			showMessage( StringDecoder.decode("") , 
								 StringDecoder.decode("") );
		} catch (AppCheckedException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
			showMessage( StringDecoder.decode("") , 
								 StringDecoder.decode("") );
		}
	}
}
