package com.velronia.commons.net.crawler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchingEngine;
import com.velronia.commons.util.regex.RegexSearchResult;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This code is responsible for extracting URLs from a piece of data (typically HTML)
 * 
 */
public class AnchorFinder {
	
	/**
	 * Takes an anchor attribute that may be spread across several lines and puts a space
	 * in front of every tab and line break it contains
	 * @param original The original anchor tag attribute
	 * @return the reformatted anchor
	 */
    private String prepareAnchor(String original) {
    	// Callers go on to call toLowerCase on the result, so null becomes "" instead of failing
    	// later.
    	if (original == null) {
    		return "";
    	}
    	StringBuffer result = new StringBuffer(original.length());
    	char[] orgArray = original.toCharArray();
    	for (int i=0; i<original.length(); i++) {
	    	switch (orgArray[i]) {
	    		// There is no break, so each tab or line break falls through to default and is
	    		// kept after the added space. For example "a\nb" becomes "a \nb".
	    		case '\n':
	    		case '\r':
	    		case '\t':
	    			result.append(' ');
	    		default:
    	    		result.append(orgArray[i]);
	   		}
    		
    	}
		return result.toString();
    }

	/**
	 * This method parses the specified input and returns any links found in the input.
	 * @param url The original URL whose contents are being parsed
	 * @param input The input to search in (typically would be such things as HTML content)
	 * @return a ArrayList object that holds any links found in input
	 */
	public List<String> retrieveAnchors(URL url, String input) {
		String regex;
		String rawAnchor;
		String justUrl;
		RegexSearchResult regexResult;
		ArrayList<RegexSearchResult> firstPass = new ArrayList<RegexSearchResult>(50);
		// The match stops just before '>', and "<a" must be followed by a space. A tag like
		// "<a\nhref=...>" is therefore not found.
		MatchingEngine.search(input, "<a [^>]*", firstPass);
		ArrayList<String> results = new ArrayList<String>(firstPass.size());
		for (int i=0; i<firstPass.size(); i++) {
			regexResult = firstPass.get(i);
			rawAnchor = prepareAnchor(regexResult.getResultString());
			// Anchors without an href, such as named targets, are skipped before the pattern is
			// run.
			if (rawAnchor.toLowerCase().indexOf("href") == -1) {
				continue;
			}

			// Group 3 captures the value up to the first whitespace, quote or '>', so an unquoted
			// value ends at its first space.
			regex = "(href[\\s]*=[\\s]*['\"]*[\\s]*(([^\\s'\">]*)))";
			if (rawAnchor == null || rawAnchor.trim().length() == 0) {
				continue;
			}

			    justUrl = MatchingEngine.extract(rawAnchor, regex, 1, 3);
				if (justUrl == null || justUrl.trim().length() == 0) {
					LoggingFW.log(30000, this, "Unable to parse url from anchor tag. "
							+ "Raw anchor = " + rawAnchor + ". Input url = " + url.toExternalForm());
				} else {

					// Same-page fragments and mail links are dropped. "mailto:" is matched
					// anywhere in the value, not only at the start.
					if (justUrl.startsWith("#")) {
						continue;
					} else if (justUrl.toLowerCase().indexOf("mailto:") >= 0) {
						// Ignore entry all together
						continue;
					} else if (justUrl.toLowerCase().startsWith("http://") || justUrl.toLowerCase().startsWith("https://")) {
						// Absolute http and https links are kept exactly as written. Any other
						// scheme falls through to the relative branches below.
						results.add(justUrl);
					} else {
						if (justUrl.startsWith("/")) {
							try {
								String lHost = retrieveHost(url, input);
								// An empty host, which comes from a malformed base tag, drops the
								// link.
								if (lHost != null && lHost.trim().length() > 0) {
									results.add(lHost + justUrl);
								}
							} catch (VelroniaException ex) {
								LoggingFW.log(40000, this, "Unable to add a parsed url. " + ex.getMessage(), ex);
							}
						} else {
							try {
								results.add(retrieveBase(url, input) + justUrl);
							} catch (VelroniaException ex) {
								LoggingFW.log(40000, this, "Unable to add a parsed url. " + ex.getMessage(), ex);
							}
						}
					}
			}
		}
		return results;
	}

	/**
	 * This method parses the specified input and returns any frames found in the input.
	 * @param url The original URL whose contents are being parsed
	 * @param input The input to search in (typically would be such things as HTML content)
	 * @return a ArrayList object that holds any links contained in a frame found in input
	 */
	public List<String> retrieveFrames(URL url, String input) {
		String regex;
		String rawAnchor;
		String justUrl;
		RegexSearchResult regexResult;
		ArrayList<RegexSearchResult> firstPass = new ArrayList<RegexSearchResult>(50);
		// This works the same way as retrieveAnchors, but reads the src attribute of frame tags.
		MatchingEngine.search(input, "<frame [^>]*", firstPass);
		ArrayList<String> results = new ArrayList<String>(firstPass.size());

		for (int i = 0; i < firstPass.size(); i++) {
			regexResult = firstPass.get(i);

			rawAnchor = prepareAnchor(regexResult.getResultString());
			if (rawAnchor.toLowerCase().indexOf("src") == -1) {
				continue;
			}

			regex = "(src[\\s]*=[\\s]*['\"]*[\\s]*(([^\\s'\">]*)))";
			if (rawAnchor == null || rawAnchor.trim().length() == 0) {
				continue;
			}

			    justUrl = MatchingEngine.extract(rawAnchor, regex, 1, 3);
				if (justUrl == null || justUrl.trim().length() == 0) {
					LoggingFW.log(30000, this, "Unable to parse url from frame tag. "
							+ "Raw anchor = " + rawAnchor + ". Input url = " + url.toExternalForm());
				} else {

					if (justUrl.startsWith("#")) {
						continue;
					} else if (justUrl.toLowerCase().indexOf("mailto:") >= 0) {
						// Ignore entry all together
						continue;
					} else if (justUrl.toLowerCase().startsWith("http://") || justUrl.toLowerCase().startsWith("https://")) {
						results.add(justUrl);
					} else {
						if (justUrl.startsWith("/")) {
							try {
								String lHost = retrieveHost(url, input);
								if (lHost != null && lHost.trim().length() > 0) {
									results.add(lHost + justUrl);
								}
							} catch (VelroniaException ex) {
								LoggingFW.log(40000, this, "Unable to add a parsed url. " + ex.getMessage(), ex);
							}
						} else {
							try {
								results.add(retrieveBase(url, input) + justUrl);
							} catch (VelroniaException ex) {
								LoggingFW.log(40000, this, "Unable to add a parsed url. " + ex.getMessage(), ex);
							}
						}
					}
			}
		}
		return results;
	}
	
	/**
	 * Returns the base to be used for the URL specified in url. If the input
	 * contains a 'base href' tag, its value is used as a base.
	 * @param url The original URL used to inquire about its content. 
	 * @return the URL base to be used
	 */
	private String retrieveBase(URL url, String input) throws VelroniaException {
		// 	Locate the base of this URL, by searching for the 'base href' tag and using it as
		//	the base if it exists
		String baseRegex = "<base[\\s]*href[\\s]*=[\\s'\"]*(([^\\s'\"]*))";
		// The value stops at whitespace or a quote but not at '>', so an unquoted base like <base
		// href=x.com/> can take in trailing characters.
		String baseUrl = MatchingEngine.extract(input, baseRegex, 1, 2);
        if (baseUrl == null || baseUrl.trim().length() == 0) {
			return retrieveBase(url);
		} else {
			if (baseUrl.endsWith("/")) {
				return baseUrl;
			} else {
				return baseUrl + "/";
			}
		}
	}
	
	/**
	 * Returns the base of the URL specified in url. If the URL is
	 * http://my.com/a/b/abc.jsp?x=2, the base would be: http://my.com/a/b/	
	 * @param url The URL whose base is sought
	 * @return the URL base of the url specified in url
	 */
	private String retrieveBase(URL url) {

		String fullUrl = url.toString();
		String file = url.getFile();

		if (file == null || file.length() == 0) {
			return fullUrl + "/";
		}

		// Find position of the '?', if one exists
		int lastIndex = fullUrl.indexOf("?");
		if (lastIndex == -1) {
			// If not found, try the '#'
			lastIndex = fullUrl.indexOf("#");
		}
		if (lastIndex == -1) {
			// With no query or fragment, the search starts at the last character, so a URL ending
			// in '/' is returned unchanged.
			lastIndex = fullUrl.length()-1;
		}

		lastIndex = fullUrl.lastIndexOf('/', lastIndex);

		return fullUrl.substring(0, lastIndex+1);
	}
	
	/**
	 * Returns the host to be used for the URL specified in url. If the input
	 * contains a 'base href' tag, its value is used instead. The returned string is
	 * fully formatted with the protocol, the host and port (if specified).
	 * @param url The original URL used to inquire about its content. 
	 * @return the URL base to be used
	 */
	private String retrieveHost(URL url, String input) throws VelroniaException {
		String baseRegex = "<base[\\s]*href[\\s]*=[\\s'\"]*(([^\\s'\"]*))";
		String baseUrl = MatchingEngine.extract(input, baseRegex, 1, 2);
        if (baseUrl == null || baseUrl.trim().length() == 0) {
        	// Base URl was not found. Generate one based on incoming URL
			return retrieveHost(url);
		} else {
			try {
				// Only protocol, host and port of the base tag are used; its path is ignored for
				// root-relative links.
				return retrieveHost(new URL(baseUrl));
			} catch (MalformedURLException ex) {
				LoggingFW.log(40000, this, "Invalid base URL specified");
				// "" tells both callers to drop the link.
				return "";
			}
		}
	}
	
	/**
	 * Returns the host of the URL specified in url. If the URL is
	 * http://my.com:8080/a/b/abc.jsp?x=2, the base would be: http://my.com:8080	
	 * @param url The URL whose base is sought
	 * @return the URL base of the url specified in url
	 */
	private String retrieveHost(URL url) {
		StringBuffer answer = new StringBuffer(512);
		answer.append(url.getProtocol());
		answer.append("://");
		answer.append(url.getHost());
		// getPort is -1 when no port is written in the URL, so the default port is never added.
		// User info in the URL is dropped as well.
		if (url.getPort() > 0) {
			answer.append(":").append(url.getPort());
		}
		return answer.toString();
	}

	/**
	 * This prints each part of several sample URLs next to retrieveBase's result. The last two
	 * also show what URI.normalize does to "..", which retrieveBase leaves as is.
	 */
	public static void main(String[] arg) {
		
		try {
			AnchorFinder af = new AnchorFinder();
			
			URL url = new URL("https://www.sample-site.example:81/SomeDirectory/Abc.jsp?hello=1&world=2/2&dss=1");
			System.out.println("Def port: " + url.getDefaultPort());
			System.out.println("File:     " + url.getFile());
			System.out.println("Host:     " + url.getHost());
			System.out.println("Path:     " + url.getPath());
			System.out.println("Port:     " + url.getPort());
			System.out.println("Protocol: " + url.getProtocol());
			System.out.println("Query:    " + url.getQuery());
			System.out.println("Ref:      " + url.getRef());
			System.out.println("UserInfo: " + url.getUserInfo());
			System.out.println("toString: " + url.toString());
			System.out.println("External: " + url.toExternalForm());
			System.out.println("Trimed:   " + af.retrieveBase(url));
			System.out.println("---------------------------------------------");
			
			url = new URL("http://localhost/SomeDirectory/Abc.jsp?hello=1&world=2");
			System.out.println("Def port: " + url.getDefaultPort());
			System.out.println("File:     " + url.getFile());
			System.out.println("Host:     " + url.getHost());
			System.out.println("Path:     " + url.getPath());
			System.out.println("Port:     " + url.getPort());
			System.out.println("Protocol: " + url.getProtocol());
			System.out.println("Query:    " + url.getQuery());
			System.out.println("Ref:      " + url.getRef());
			System.out.println("UserInfo: " + url.getUserInfo());
			System.out.println("toString: " + url.toString());
			System.out.println("External: " + url.toExternalForm());
			System.out.println("Trimed:   " + af.retrieveBase(url));
			System.out.println("---------------------------------------------");
			
			url = new URL("http://www.abc.com");
			System.out.println("Def port: " + url.getDefaultPort());
			System.out.println("File:     " + url.getFile());
			System.out.println("Host:     " + url.getHost());
			System.out.println("Path:     " + url.getPath());
			System.out.println("Port:     " + url.getPort());
			System.out.println("Protocol: " + url.getProtocol());
			System.out.println("Query:    " + url.getQuery());
			System.out.println("Ref:      " + url.getRef());
			System.out.println("UserInfo: " + url.getUserInfo());
			System.out.println("toString: " + url.toString());
			System.out.println("External: " + url.toExternalForm());
			System.out.println("Trimed:   " + af.retrieveBase(url));
			System.out.println("---------------------------------------------");
			
			url = new URL("http://www.abc.com:81");
			System.out.println("Def port: " + url.getDefaultPort());
			System.out.println("File:     " + url.getFile());
			System.out.println("Host:     " + url.getHost());
			System.out.println("Path:     " + url.getPath());
			System.out.println("Port:     " + url.getPort());
			System.out.println("Protocol: " + url.getProtocol());
			System.out.println("Query:    " + url.getQuery());
			System.out.println("Ref:      " + url.getRef());
			System.out.println("UserInfo: " + url.getUserInfo());
			System.out.println("toString: " + url.toString());
			System.out.println("External: " + url.toExternalForm());
			System.out.println("Trimed:   " + af.retrieveBase(url));
			System.out.println("---------------------------------------------");
			
			url = new URL("http://www.abc.com/?dsa=2232");
			System.out.println("Def port: " + url.getDefaultPort());
			System.out.println("File:     " + url.getFile());
			System.out.println("Host:     " + url.getHost());
			System.out.println("Path:     " + url.getPath());
			System.out.println("Port:     " + url.getPort());
			System.out.println("Protocol: " + url.getProtocol());
			System.out.println("Query:    " + url.getQuery());
			System.out.println("Ref:      " + url.getRef());
			System.out.println("UserInfo: " + url.getUserInfo());
			System.out.println("toString: " + url.toString());
			System.out.println("External: " + url.toExternalForm());
			System.out.println("Trimed:   " + af.retrieveBase(url));
			try {
				URI uri = new URI(url.toExternalForm()).normalize();
				System.out.println("Normalized = " + uri.toString());
			} catch (URISyntaxException ex) {
				// Ignore
			}
			System.out.println("---------------------------------------------");
			
			url = new URL("http://infragistics.com/Products/NetAdvantage/JSF/../../../corporate/Worldwide/../../scripts/../products/Default.aspx");
			System.out.println("Def port: " + url.getDefaultPort());
			System.out.println("File:     " + url.getFile());
			System.out.println("Host:     " + url.getHost());
			System.out.println("Path:     " + url.getPath());
			System.out.println("Port:     " + url.getPort());
			System.out.println("Protocol: " + url.getProtocol());
			System.out.println("Query:    " + url.getQuery());
			System.out.println("Ref:      " + url.getRef());
			System.out.println("UserInfo: " + url.getUserInfo());
			System.out.println("toString: " + url.toString());
			System.out.println("External: " + url.toExternalForm());
			System.out.println("Trimed:   " + af.retrieveBase(url));
			try {
				URI uri = new URI(url.toExternalForm()).normalize();
				System.out.println("Normalized = " + uri.toString());
			} catch (URISyntaxException ex) {
				// Ignore
			}
		} catch (MalformedURLException ex) {
			System.err.println(ex.getMessage());
		}
	}
}
