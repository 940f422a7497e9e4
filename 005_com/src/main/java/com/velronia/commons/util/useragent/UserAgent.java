/*
 * Parses a stored user agent string into a UserAgentInfo. The OS comes from the first regex match,
 * and then a chain of substring tests picks how browser and version are cut out. Only the first
 * test that matches runs. Any Throwable is caught and logged, and the partly filled object is
 * returned.
 */
package com.velronia.commons.util.useragent;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;

import unnamed.StringDecoder;

public class UserAgent {
	/**
	 * May be null, in which case parse returns only the defaults.
	 */
	private String userAgent;
	/**
	* Parses the user agent string and returns various tokens in UserAgentInfo object. 
	* If parsing fails, a note is logged and the partially filled object is returned.
	*/
	
	// "User-Agent: Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML like Gecko) Chrome/56.0.2924.87 Safari/537.36"
	public UserAgentInfo parse(){
		
		// Starts with os "", browser "Unknown" and version "", so any field a branch does not set
		// keeps its default.
		UserAgentInfo uai = new UserAgentInfo(userAgent);
		
		// Nothing to parse without a user agent string
		if (userAgent == null){
			return uai;
		}
		
		String os = RegexUtil.findFirstText(userAgent, StringDecoder.xorDecode(""));		
		// Only a match longer than two characters loses its first character; for example, a
		// five-character match keeps its last four. A null match is stored as null and replaces
		// the default "".
		if (os != null && os.length() > 2){
			os = os.substring(1);
		}
		uai.os = os;
		// Indexing tokens[1] throws when a split gives fewer than two parts. The catch below
		// absorbs that, keeping whatever fields were already assigned.
		try{
			if (userAgent.contains(StringDecoder.xorDecode(""))){
				String sub 		= userAgent.substring(userAgent.indexOf(StringDecoder.xorDecode("")));
				String[] tokens = sub.split(StringDecoder.xorDecode(""));
				String cr 		=  tokens[0]; 
				tokens 			= cr.split(" ");
				uai.browser 	= tokens[0];
				uai.version 	= tokens[1]; 
				
			}else if (userAgent.contains("Microsoft Outlook")){	
				
				// Keep the OS token only up to its second ';'
				int i = os.indexOf(';');
				if (i > 0){
					// For example, "a;b;c" gives i = 1 and j = 3, so os becomes "a;b". With fewer
					// than two semicolons, os is unchanged. If os is null, indexOf throws and the
					// catch handles it.
					int j = os.indexOf(';', i + 1);
					if (j > 0){
						os = os.substring(0, j);
					}
				}
				uai.os = os;
				uai.browser  = "Microsoft Outlook" ;	
				
				String version = RegexUtil.findFirstText(userAgent, StringDecoder.xorDecode(""));
				// The match must be longer than the prefix whose length is then cut off; otherwise
				// the version is "Unknown".
				if (version == null || version.length() <= StringDecoder.xorDecode("").length()){
					uai.version = "Unknown";
				}else{
					uai.version = version.substring(StringDecoder.xorDecode("").length());
				}
			}else if (userAgent.contains("MSOffice")){
				// This overrides the regex OS result with a fixed value.
				uai.os = "MSOffice";
				uai.browser = "Microsoft Outlook";
				uai.version = "";				
			}else if (userAgent.contains(StringDecoder.xorDecode(""))){
				String sub 		= userAgent.substring(userAgent.indexOf(StringDecoder.xorDecode("")));
				String[] tokens = sub.split(" ");
				String cr 		=  tokens[0]; 
				tokens 			= cr.split("");
				uai.browser 	= "MS Edge";
				uai.version 	= tokens[1]; 
				
			}else if (userAgent.contains(StringDecoder.xorDecode(""))){
				String sub 		= userAgent.substring(userAgent.indexOf(StringDecoder.xorDecode("")));
				String[] tokens = sub.split(" ");
				String cr 		=  tokens[0]; 
				tokens 			= cr.split("");
				uai.browser 	= tokens[0];
				uai.version 	= tokens[1]; 
				
			}else if (userAgent.contains(StringDecoder.xorDecode(""))){
				String sub 		= userAgent.substring(userAgent.indexOf(StringDecoder.xorDecode("")));
				String[] tokens = sub.split(" ");
				String cr 		=  tokens[0]; 
				tokens 			= cr.split("");
				uai.browser 	= tokens[0];
				uai.version 	= tokens[1]; 			
				
			}else if (userAgent.contains(StringDecoder.xorDecode(""))){
				String sub 		= userAgent.substring(userAgent.indexOf(StringDecoder.xorDecode("")));
				String[] tokens = sub.split(" ");
				String cr 		=  tokens[0]; 
				tokens 			= cr.split("");
				uai.browser 	= tokens[0];
				uai.version 	= tokens[1]; 			
				
			}else if (userAgent.contains(StringDecoder.xorDecode(""))){
				String sub 		= userAgent.substring(userAgent.indexOf(StringDecoder.xorDecode("")));
				String[] tokens = sub.split(" ");
				String cr 		=  tokens[0]; 
				tokens 			= cr.split("");
				uai.browser 	= tokens[0];
				uai.version 	= tokens[1]; 
				
			}else if (userAgent.contains(StringDecoder.xorDecode(""))){
				String sub 		= userAgent.substring(userAgent.indexOf(StringDecoder.xorDecode("")));
				String[] tokens = sub.split(" ");
				String cr 		=  tokens[0]; 
				tokens 			= cr.split("");
				uai.browser 	= tokens[0];
				uai.version 	= tokens[1]; 
				
			}else{
				// Fallback: the last space-separated token is used. If it splits into at least two
				// parts, the first becomes the browser and the second the version; otherwise the
				// whole token is the browser and the version is empty.
				String[] cs = userAgent.split(" ");
				String cr = cs[cs.length-1];
				if (cr.contains("")){
					cs = cr.split("");
					if (cs.length >= 2){
						uai.browser = cs[0];
						uai.version = cs[1];
					}else{
						uai.browser = cr;
						uai.version = "";
					}
				}else{
					uai.browser = cr;
					uai.version = "";
				}
			}
		}catch (Throwable ex){
			// Regardless of what could happen, do not let us die.
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + userAgent);
		}
		return uai;
	}
	
	public UserAgent(String userAgent){
		this.userAgent = userAgent;
	}
	
	public boolean isMobile(){
		// Re-parses the string on every call, since no result is cached. A null os means not
		// mobile.
		UserAgentInfo uai = parse();
		if (uai.os == null){
			return false;
		}
		
		String os = uai.os;
		String osl = os.toLowerCase();
		if (osl.toLowerCase().contains(StringDecoder.xorDecode("")) ||
			osl.toLowerCase().contains(StringDecoder.xorDecode(""))){
			return true;
		}else{
			return false;
		}
	}
	
}
