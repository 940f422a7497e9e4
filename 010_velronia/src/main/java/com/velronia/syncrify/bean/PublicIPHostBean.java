package com.velronia.syncrify.bean;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.ProductConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.net.URL;

import unnamed.StringDecoder;

public class PublicIPHostBean {
	
	/**
	 * JVM's Property which indicates that the HTTP port 80 is being listened on successfully.
	 */
	final static String PORT_80_LISTENING_PROPERTY = "http.successfully.listening.on.port.80";

	/**
	 * IP of host where Syncrify is running.
	 */
	private String ip;
	/**
	 * Fully Qualified Domain Name of host where Syncrify is running
	 */
	private String fqdn; 

	public PublicIPHostBean()
	{
		try {
			final ProductConfig pc = ProductConfig.getInstance();
			ip   = pc.getProductKey();
			fqdn = resolveHostName( pc.getProductId() );
		} catch (VelroniaException e) {
			ip = "";
			fqdn = "";
		}
	}
	
	/**
	 * Returns true, if a publicly accessible host name has been set up for this server
	 */
	public boolean isPublicHostAvailable()
	{
		if ( ip == null || ip.isEmpty() )
			return false;
		if ( fqdn.equals( ip ))
			return false;
		return true;
	}
	
	/**
	 * This is the fully qualified domain name
	 */
	public String getFQDN() {
		return fqdn;
	}

	/**
	 * This returns the IP address of the host running Syncrify.
	 */
	public String getIP() {
		return ip;
	}

	/**
	 * Uses the host of the configured preferred client URL if it has a dot in it;
	 * otherwise the given host name.
	 */
	private String resolveHostName( String hostNameFromSigmaCloud ) {
		String prefClientHost = AppConfig.getInstance().getStringValue( "preferredHostNameForClients" );
		if ( prefClientHost == null || prefClientHost.isEmpty() ) {
			return hostNameFromSigmaCloud;
		}
		try {
			URL url = new URL( prefClientHost );
			if ( url.getHost().indexOf( '.' ) > 0 )
				return url.getHost();
			else
				return hostNameFromSigmaCloud;
		} catch ( Throwable e ) {
			LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + e.getMessage() );
		}
		return hostNameFromSigmaCloud;
	}
	
	public static int getStatusForPort80()
	{
		if ( System.getProperty(PORT_80_LISTENING_PROPERTY) != null ) 
			return 2;
		else if ( AppConfig.getInstance().getIntValue("httpPort", 0) != 80 && 
				  AppConfig.getInstance().getIntValue("httpPort2", 0) != 80)
			return 0;
		else
			return 1;
	}
	
}
