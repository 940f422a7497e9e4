package com.velronia.wefmanager.handler.webservice;

import com.velronia.commons.util.FileBackedStringList;
import com.velronia.commons.util.net.IpAddressUtils;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Back the list of allowed IP Addresses in a file
 */
public class AllowedIpFileForAws extends FileBackedStringList {

	
	private static AllowedIpFileForAws instance = null;

	private AllowedIpFileForAws() {
		super( false, false, false );
	}
	
	@Override
	protected File getFile() {
		return new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode( "" ) );
	}
	
	public static AllowedIpFileForAws getInstance() {
		if ( instance == null ) {
			instance = new AllowedIpFileForAws();
		}
		return instance;
	}

	
	/**
	 * Whether the client IP matches an entry of the file. Without the file no address is allowed.
	 */
	public boolean isIpAllowed( final String clientIp ) {
		
		if ( !this.getFile().exists() ) {
			return false;
		}
		
		this.readIfNecessary();
		
		for ( Object ip: this.getData( false ) ) {
			if ( IpAddressUtils.matchesHost( clientIp, (String) ip ) ) {
				return true;
			}
		}
		
		return false;
	}

	
	@Override
	protected String getFileDescription() {
		return StringDecoder.decode( "" );
	}
}
