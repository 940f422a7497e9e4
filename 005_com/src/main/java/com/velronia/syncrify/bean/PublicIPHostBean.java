package com.velronia.syncrify.bean;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.VersionInfo;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.net.URL;

import unnamed.StringDecoder;

public class PublicIPHostBean {
	static final String SUCCESS_PROPERTY = "http.successfully.listening.on.port.80";
	private String ip;
	private String fqdn;
	
	/**
	 * Gets the preferred host and returns the corresponding hostname. if no preferred host name specified in the configuration file, then the
	 * default value passed in will be returned.
	 */
	private String resolvePreferredHost( String def ){
		String sRet = def;
		String sPreferred = AppConfig.getInstance().getStringValue( "preferredHostNameForClients");
		
		if( sPreferred != null && !sPreferred.isEmpty() ){
			try {
				URL url = new URL( sPreferred);
				if( url.getHost().indexOf('.') > 0 )
					sRet = url.getHost();
			}catch( Throwable thr ){
				LoggingFW.log( 20000, this, StringDecoder.xorDecode("") + thr.getMessage());
			}
		}
		return sRet;
	}
	
	public String getIP() {
		return ip;
	}

	public PublicIPHostBean() {
		VersionInfo vi;
		try {
			vi = VersionInfo.getInstance();
			ip = vi.getVersion();
			fqdn = resolvePreferredHost( vi.getLatestVersion());
		}catch( VelroniaException se ){
			ip = fqdn = "";
		}
		
	}
	
	public static int getStatusForPort80() {
		int status = 0;
		if( System.getProperty( SUCCESS_PROPERTY) != null ) status = 2;
		else{
			// Check configuration, if the http port is configured to listen on port 80.
			if( AppConfig.getInstance().getIntValue( "httpPort", 0) == 80 || AppConfig.getInstance().getIntValue( "httpPort2", 0) == 80)
				status = 1;
		}
		
		return status;
	}

	public boolean isPublicHostAvailable() {
		if( ip == null || ip.isEmpty())
			return false;
		else
			return !(fqdn.equals(ip));
	}

	public String getFQDN() {
		return fqdn;
	}
}
