/*
 * Loads a security Provider by reflection, trying one class name and then a second if the first
 * attempt throws anything. If both fail, only the second error is logged and null is returned.
 */
package com.velronia.synssl;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.security.Provider;

public class ProviderLoader {

	public Provider loadProvider(){
		Provider provider = null;
		
		try{
			Class clazz = Class.forName(StringDecoder.decode(""));
			provider = (Provider)clazz.newInstance();
			return provider;
		}catch(Throwable t){
			// Try the alternative provider class
		}
		
		
		try{
			Class clazz = Class.forName(StringDecoder.decode(""));
			provider = (Provider)clazz.newInstance();
			return provider;			
		}catch(Throwable t){
			LoggingFW.log(40000, this, StringDecoder.decode("")+t.getClass().getName()+StringDecoder.decode("")+t.getMessage());
		}

		return provider;
	}

}
