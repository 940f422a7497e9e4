package com.velronia.useragent;

import unnamed.StringDecoder;

/**
 * Holds the result of parsing a user agent string.
 * 
 */
public class UserAgentInfo {

	/** The agent family */
	public String family;
	/** The version of the agent as reported when parsing */ 
	public String version;
	/** The agent extracted from the raw agent string */
	public String userAgent;
	/** The raw agent string as it was sent by browser */
	String rawAgent;
	
	UserAgentInfo( String rawAgent, String userAgent, String family, String version ) {
		
		this.userAgent = userAgent;
		this.family = family;
		this.version = version;
		this.rawAgent = rawAgent;
		
	}

	public String getRawAgent() {
		if ( rawAgent == null ) return "";
		return rawAgent;
	}
	
	public String detectOs() { 
		
		if ( userAgent == null ) return "Unknown";
		
		if ( userAgent.toLowerCase().contains(StringDecoder.decode("")) ) return StringDecoder.decode("");
		if ( userAgent.toLowerCase().contains(StringDecoder.decode("")) ) return StringDecoder.decode("");
		if ( userAgent.toLowerCase().contains("windows") ) return StringDecoder.decode("");
		if ( userAgent.toLowerCase().contains("windows") ) return StringDecoder.decode("");
		
		if ( userAgent.toLowerCase().contains(StringDecoder.decode("")) ) return StringDecoder.decode("");
		if ( userAgent.toLowerCase().contains(StringDecoder.decode("")) ) return StringDecoder.decode("");
		
		return "Other";
	}
	
	public UserAgentInfo( String rawAgent ) {
		userAgent = "";
		family = "Unknown";
		version = "";
		this.rawAgent = rawAgent;
	}

	public String getFamily() {
		return family;
	}

	public String getVersion() {
		return version;
	}

	public String getUserAgent() {
		return userAgent ;
	}

	public String getBrowser() {
		return family;
	}

	public String getPlatform() {
		return detectOs();
	}

	/** Browser, version and platform in one line */
	public String getSummary() {
		return family + " " + version + " (" + detectOs() + ")";
	}

}
