package com.velronia.commons.net;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides the ability to match an IP address with an IP range as well to match a mask as in blogspot.com or in 192.168.1.0/24
 */
public final class IpRange{

	private final int prefixLength; // stores n in x.x.x.x/n, or -1 if there is no prefix

	private final InetAddress address;

	public IpRange( String range ){
		// If there is a / , then we have a Ip Range. If not, it could be an IP address or machine name
		if( range.indexOf( '/' ) > 0 ){
			CommandLine parms = new CommandLine( range, "" );
			range = parms.getArg( 0 );
			prefixLength = Integer.parseInt( parms.getArg( 1 ) );
		}else{
			prefixLength = -1;
		}
		address = resolveAddress( range );
	}

	private InetAddress resolveAddress( String url ){
		try{
			return InetAddress.getByName( url );
		}catch( UnknownHostException uhex ){
			throw new IllegalArgumentException( "" + url, uhex );
		}
	}

	public boolean matches( String ip ){

		try{
			InetAddress address2 = resolveAddress( ip );

			// Make sure that we both are of the same class
			if( !this.address.getClass().equals( address2.getClass() ) ) return false;

			if( prefixLength < 0 ){
				return address2.equals( address );
			}

			byte[] a2bytes = address2.getAddress();
			byte[] addr1Bytes = address.getAddress();

			int byteCount = prefixLength / 8;

			// Mask for the bits of the prefix in the last, partially covered byte
			int partialByte = ( 0xff00 >> ( prefixLength & 0x7 ) ) & 0xff;

			for( int i = 0; i < byteCount; i++ ){
				if( a2bytes[i] != addr1Bytes[i] ){
					return false;
				}
			}

			if( partialByte != 0 ){
				int i = byteCount;
				int addr1Subnet = addr1Bytes[i] & partialByte;
				int addr2Subnet = a2bytes[i] & partialByte;
				if( addr1Subnet == addr2Subnet ){
					return true;
				}
				return false;
			}

			return true;
		}catch( IllegalArgumentException uhex ){
			// Any unknown host or invalid IP address will return false
			LoggingFW.log( 10000, this, "" + ip );
			return false;
		}

	}
}
