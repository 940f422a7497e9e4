/*
 * Holds one additional directory server's settings in package-private fields that
 * AdditionalAdConfig fills. toString joins host, domain, base DN, memberOf and LDAP type for
 * logging.
 */
package com.velronia.wefmanager.util;

import unnamed.StringDecoder;

public class AdditionalAdEntry {

	String adHost;
	String baseDn;	
	String adDomain;
	String memberOf;
	String ldapType; 
	
	// Search filter for user objects.
	String uoFilter;
	
	String unAttr;
	
	String rdnAttr;

	@Override
	public String toString() {
		return StringDecoder.decode("") + adHost + StringDecoder.decode("") + adDomain + StringDecoder.decode("") + baseDn + StringDecoder.decode("") + memberOf + StringDecoder.decode("") + ldapType;
	}
}
