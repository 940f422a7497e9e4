package com.velronia.commons.util.net;

import java.security.Provider;
import java.security.Security;

import unnamed.StringDecoder;

public class ProviderLister {

	public static void main(String[] args) {

		Provider[] p = Security.getProviders();
		
		if(p == null || p.length == 0) {
			System.out.println(StringDecoder.decode(""));
			
		} else {
			for (int i = 0; i < p.length; i++) {
				System.out.println(p[i].getName() + StringDecoder.decode("") + p[i].getClass().getName());
			}
			
			System.out.println(StringDecoder.decode(""));
			
			System.out.println(StringDecoder.decode("") + p.length);
		}
		
		return;
	}
}
