/*
 * Splits a User-Agent header into platform, browser name and version. getBrowserInfo takes the
 * parenthesised part as the platform, then picks one browser rule by testing for tokens in a fixed
 * order, and falls back to the header's last space-separated token. isInternetExplorer reruns that
 * parse and inspects only the platform. Parse errors are logged, and the partly filled result is
 * still returned.
 */
package com.velronia.commons.util.browser;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchingEngine;

/**
 * The <code>UserAgentParser</code> class parses the "User-Agent"
 * header and figures out the browser membership and device.
 * 
 * To do this, create an instance of the UserAgentParser
 * and invoke its methods.
 */
public class UserAgentParser {
	  
  private String userAgent;	
	public UserAgentParser(String userAgent) {
		this.userAgent = userAgent;
	}
			
	/**
	 * Builds a fresh BrowserInfo on every call and checks its platform, not the browser name, for
	 * "msie" or "trident" in any case. An IE 11 header is caught through its "Trident/7.0"
	 * platform entry.
	 */
	public boolean isInternetExplorer() {
		BrowserInfo bInfo = getBrowserInfo();
		if (bInfo.platform == null) return false;
		String buffer = bInfo.platform;
		buffer = buffer.toLowerCase();
		if (buffer.toLowerCase().contains("msie") || buffer.toLowerCase().contains("trident")) {
			return true;
		}
		return false;
	}


	public BrowserInfo getBrowserInfo() {
		String browser = userAgent;
		BrowserInfo results = new BrowserInfo(userAgent);
		// A null header returns the defaults: browser "Unknown", with an empty platform and
		// version.
		if (userAgent == null) return results;
		
		// Get the platform
		results.platform = MatchingEngine.extract(userAgent, "\\([^\\)]*");
		// The pattern matches an opening parenthesis and what follows up to the next closing one.
		// Matches longer than two characters lose the "(", so "(Windows NT 10.0; Win64; x64"
		// becomes "Windows NT 10.0; Win64; x64".
		if (results.platform != null && results.platform.length() > 2) results.platform = results.platform.substring(1);

		try {
			// Microsoft Outlook get the full identifier
			//   String example: Mozilla/5.0 (Windows NT 10.0; Win64; x64; Trident/7.0; rv:11.0; 
			//                          Microsoft Outlook 16.0.5197;  Microsoft Outlook 16.0.5197; 
			//                          ms-office; MSOffice 16)
			if (browser.contains("MSIE")) {
				// The Outlook header shown above carries Trident but no MSIE, so it falls through
				// to the next rule. "MSIE 10.0; ..." splits to ["MSIE", "10.0"]. An MSIE token
				// with no space after it throws on info[1] and lands in the catch.
				String subsString = browser.substring(browser.indexOf("MSIE"));
				String[] info = subsString.split(";")[0].split(" ");
				results.browser = info[0];
				results.browserVersion = info[1];
			} else if (browser.contains("Microsoft Outlook")) {
				// Keeps only the first two semicolon-separated parts of the platform. In "Windows
				// NT 10.0; Win64; x64; ..." the semicolons sit at 15 and 22, leaving "Windows NT
				// 10.0; Win64". A null platform throws here into the catch.
				int secondSemi = results.platform.indexOf(';');
				if (secondSemi > 0) {
					secondSemi = results.platform.indexOf(';', secondSemi + 1);
					if (secondSemi > 0) {
						results.platform = results.platform.substring(0, secondSemi);
					}
				}
				results.browser = "Microsoft Outlook";
				String oVer = MatchingEngine.extract(userAgent, "Outlook [^;]*");
				// Strips the 8-character "Outlook " prefix, so "Outlook 16.0.5197" gives
				// "16.0.5197". A bare "Outlook " leaves the version "Unknown".
				if (oVer != null && oVer.length() > "Outlook ".length()) {
					results.browserVersion = oVer.substring(("Outlook ").length());
				} else {
					results.browserVersion = "Unknown";
				}
				
			}else if (browser.contains("MSOffice")) {
				// Replaces the parenthesised platform with the fixed label "MSOffice".
				results.platform = "MSOffice";
				results.browser = "Microsoft Outlook";
				results.browserVersion = "";
			} else if (browser.contains("Edg/")) {  // Checked before Chrome since the Edge header also contains the Chrome token
				String subsString = browser.substring(browser.indexOf("Edg/"));
				String[] info = subsString.split(" ")[0].split("/");	
				results.browser = "MS Edge";
				results.browserVersion = info[1];
			} else if (browser.contains("Firefox")) {
				// Firefox is tested before Chrome, and Chrome before Safari, because Chrome
				// headers also carry a Safari token. Each rule takes the token starting at the
				// name, cuts it at the next space and splits it on "/". For example,
				// "Chrome/97.0.4692.71" gives "Chrome" and "97.0.4692.71".
				String subsString = browser.substring(browser.indexOf("Firefox"));
				String[] info = subsString.split(" ")[0].split("/");	
				results.browser = info[0];
				results.browserVersion = info[1];
			} else if (browser.contains("Chrome")) {
				String subsString = browser.substring(browser.indexOf("Chrome"));
				String[] info = subsString.split(" ")[0].split("/");	
				results.browser = info[0];
				results.browserVersion = info[1];
			} else if (browser.contains("Opera")) {
				String subsString = browser.substring(browser.indexOf("Opera"));
				String[] info = subsString.split(" ")[0].split("/");	
				results.browser = info[0];
				results.browserVersion = info[1];
			} else if (browser.contains("OPR")) {
				String subsString = browser.substring(browser.indexOf("OPR"));
				String[] info = subsString.split(" ")[0].split("/");	
				results.browser = info[0];
				results.browserVersion = info[1];
			} else if (browser.contains("Safari")) {
				String subsString = browser.substring(browser.indexOf("Safari"));
				String[] info = subsString.split(" ")[0].split("/");	
				results.browser = info[0];
				results.browserVersion = info[1];
			} else {
				// This is the fallback, using the last space-separated token: "curl/7.79.1" gives
				// "curl" and "7.79.1". A token with no name/version pair, such as "garbage" or the
				// empty string, becomes the browser name with version "-".
				String[] tokens = browser.split(" ");
				String lastToken = tokens[tokens.length - 1];
				if (lastToken.contains("/")) {
					String[] nameVer = lastToken.split("/");
					if (nameVer.length >= 2) {
						results.browser = nameVer[0];
						results.browserVersion = nameVer[1];
					} else {
						results.browser = lastToken;
						results.browserVersion = "-";
					}
				} else {
					results.browser = lastToken;
					results.browserVersion = "-";
				}
			}
				
		} catch (Throwable t) {
			// Any failure is logged with the raw header, including an index error from a named
			// token with no "/". Fields already assigned stay set, and the rest keep their
			// defaults.
			LoggingFW.log(30000, this, "Unable to parse browser information from user-agent header. Value: " + userAgent);
		}
		return results;
	}
	
}
