/*
 * Holds the browser name, version, platform string and raw header that UserAgentParser fills in.
 * The fields are package-private, so the parser and the tests in this package set and read them
 * directly, while outside code uses the getters.
 */
package com.velronia.commons.util.browser;

/**
 * Contains information about the browser.
 * 
 *  Use the UserAgentParser.getBrowserInfo to get an instance of this object
 */
public class BrowserInfo {
	
	String browser;
	String browserVersion;
	String platform;
	String userAgent;
	
  // Accessible only within this package
	BrowserInfo(String userAgent) {
		// These defaults are kept when no parser rule overwrites them: browser "Unknown", with an
		// empty platform and version.
		platform = "";
		browser = "Unknown";
		browserVersion = "";
		this.userAgent = userAgent;
	}

	BrowserInfo(String userAgent, String platform, String browser, String browserVersion) {
		this.platform = platform;
		this.browser = browser;
		this.browserVersion = browserVersion;
		this.userAgent = userAgent;
	}

	public String getBrowser() {
		return browser;
	}
	public String getBrowserVersion() {
		return browserVersion;
	}
	/**
	 * Maps the platform to a device label by case-insensitive substring tests, and the first match
	 * wins. For example, "Linux; Android 9; SM-T820" yields "Android".
	 */
	public String getDevice() {
		if (platform == null) return "Unknown";
		if (platform.toLowerCase().contains("iphone")) return "iPhone";
		if (platform.toLowerCase().contains("ipad")) return "iPad";
		if (platform.toLowerCase().contains("windows")) return "Desktop";
		if (platform.toLowerCase().contains("windows")) return "Desktop";
		if (platform.toLowerCase().contains("android")) return "Android";
		if (platform.toLowerCase().contains("macintosh")) return "Mac OS X";
		return "Other";
	}
	public String getPlatform() {
		return platform;
	}
	public String getUserAgent() {
		// A null header is reported as an empty string.
		return userAgent == null ? "" : userAgent;
	}
}
