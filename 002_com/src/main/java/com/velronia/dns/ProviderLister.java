/*
 * Command-line program that prints the name and implementing class of each security provider
 * registered with java.security.Security, followed by a summary line with the provider count, or a
 * single message when none are registered.
 */
package com.velronia.dns;

import java.security.Provider;
import java.security.Security;

import unnamed.StringDecoder;

public class ProviderLister {

	public static void main(String[] args) {

		Provider [] providers = Security.getProviders();

		if ( providers != null && providers.length != 0 ) {
			for ( int i = 0; i < providers.length; i++ ) {
				System.out.println(providers[i].getName() + StringDecoder.decodeString("") + providers[i].getClass().getName() );
			}

			System.out.println(StringDecoder.decodeString(""));
			System.out.println(StringDecoder.decodeString("") + providers.length);

		} else {
			System.out.println(StringDecoder.decodeString(""));
		}

	}

}
