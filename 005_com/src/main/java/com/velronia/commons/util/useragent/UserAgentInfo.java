/*
 * Holds the os, browser, version and raw string that UserAgent.parse fills by writing the
 * package-private fields directly. The getters return them as stored, except that getUserAgent
 * maps null to "" and getOsFamily reduces the OS text to a family label.
 */
package com.velronia.commons.util.useragent;

import unnamed.StringDecoder;

public class UserAgentInfo {
	String os;
	String browser;
	String version;
	String userAgent;
	
	UserAgentInfo(String userAgent, String os, String browser, String version){
		this.os 		= os;
		this.browser 	= browser;
		this.version 	= version;
		this.userAgent 	= userAgent;
	}
	

	public String getUserAgent(){
		if (userAgent == null){
			return "";
		}
		return userAgent;
	}
	/**
	* Returns the normalized OS family name.
	* If the OS is null, it returns "Unknown"; if it matches no known family, it returns "Other".
	*/
	public String getOsFamily(){
		// Tests run in order on the lowercased OS and the first match wins; an empty os matches
		// none, so it falls to "Other".
		if (os == null){
			return "Unknown";
		}
		if (os.toLowerCase().contains(StringDecoder.xorDecode(""))){
			return StringDecoder.xorDecode("");
		}else if (os.toLowerCase().contains(StringDecoder.xorDecode(""))){
			return StringDecoder.xorDecode("");
		}else if (os.toLowerCase().contains("windows")){
			return StringDecoder.xorDecode("");
		}else if (os.toLowerCase().contains("windows")){
			return StringDecoder.xorDecode("");
		}else if (os.toLowerCase().contains(StringDecoder.xorDecode(""))){
			return StringDecoder.xorDecode("");
		}else if (os.toLowerCase().contains(StringDecoder.xorDecode(""))){
			return StringDecoder.xorDecode("");
		}else{
			return "Other";
		}
	}
	
	public String getOs(){

		return os;

	}


	public String getBrowser(){

		return browser;

	}


	public String getVersion(){

		return version;

	}

	/**
	 * These are the defaults parse starts from; the four-argument constructor sets every field
	 * explicitly instead.
	 */
	UserAgentInfo(String userAgent){
		this.os 		= "";
		this.browser 	= "Unknown";
		this.version 	= "";
		this.userAgent 	= userAgent;
	}

	
}
