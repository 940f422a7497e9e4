/*
 * JUnit 3 tests that run UserAgentParser over sample headers and compare each result with a
 * BrowserInfo built through the four-argument constructor, used only to hold the expected values.
 * BrowserInfo defines no equals method, so each case compares platform, browser and version one by
 * one. The stored header itself is never checked.
 */
package com.velronia.commons.util.browser;

import junit.framework.TestCase;

public class UserAgentParserTest extends TestCase {

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test method for {@link com.velronia.commons.util.browser.UserAgentParser#isInternetExplorer()}.
	 */
	public void testIsInternetExplorer() {
		// Internet Explorer
		String input = "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko";
		// This passes only because the platform part contains "Trident"; the header has no MSIE
		// token.
		assertTrue(new UserAgentParser(input).isInternetExplorer());
	} // End test isInternetExplorer

	/**
	 * Test method for {@link com.velronia.commons.util.browser.UserAgentParser#getBrowserInfo()}.
	 */
	public void testGetBrowserInfo() {

		// Microsoft Outlook - outlook
		String input = "Mozilla/4.0 (compatible; ms-office; MSOffice 16)";
		// The header has MSOffice but no "Microsoft Outlook", so the MSOffice rule replaces the
		// parenthesised platform with "MSOffice" and leaves the version empty.
		BrowserInfo actual = new UserAgentParser(input).getBrowserInfo();
		BrowserInfo expected = new BrowserInfo(input, "MSOffice", "Microsoft Outlook", "");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);
		// Microsoft Outlook UC - outlook
		input = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; Trident/7.0; rv:11.0; Microsoft Outlook 16.0.5197; Microsoft Outlook 16.0.5197; ms-office; MSOffice 16)";
		// The header contains Trident but no MSIE, so the Outlook rule applies. The platform is
		// cut after its second part, and the version is read from the first "Outlook " match.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "Windows NT 10.0; Win64", "Microsoft Outlook", "16.0.5197");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);
				
		// Unknown - commons-Http-client
		input = "Jakarta Commons-HttpClient/2.0final";
		// No named token matches, so the last token "Commons-HttpClient/2.0final" is split at "/"
		// and the first word "Jakarta" is ignored.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "", "Commons-HttpClient", "2.0final");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);

		// Test blank
		input = "";
		// An empty header splits into a single empty token with no "/", giving an empty browser
		// name and "-". The platform is expected to be empty as well.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "", "", "-");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);
		
		// Test unknown garbage
		input = "garbage";
		// This takes the same fallback as the empty case, with the token "garbage". With no
		// parenthesis, an empty platform is expected.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "", "garbage", "-");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);
		
		
		// curl
		input = "curl/7.79.1";
		// A single token containing "/" gives the name and version directly.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "", "curl", "7.79.1");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);

		// Firefox
		input = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:96.0) Gecko/20100101 Firefox/96.0";
		// The platform keeps everything inside the parentheses, "rv:96.0" included, because only
		// Outlook headers are trimmed.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "Windows NT 10.0; Win64; x64; rv:96.0", "Firefox", "96.0");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);
		
		// Safari iPhone
		input = "Mozilla/5.0 (iPhone; CPU iPhone OS 15_2_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.2 Mobile/15E148 Safari/604.1";
		// The version comes from "Safari/604.1", not from "Version/15.2", since only the token
		// starting at "Safari" is read.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "iPhone; CPU iPhone OS 15_2_1 like Mac OS X", "Safari", "604.1");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);

		
		// Safari
		input = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.2 Safari/605.1.15";
		// The version "605.1.15" again comes from the Safari token, which here repeats the
		// AppleWebKit number.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "Macintosh; Intel Mac OS X 10_15_7", "Safari", "605.1.15");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);
		
		// Firefox on Mac OSX
		input = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:95.0) Gecko/20100101 Firefox/95.0";
		// "Gecko/20100101" comes before the Firefox token, but the rule starts reading at
		// "Firefox", so the version is 95.0.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "Macintosh; Intel Mac OS X 10.15; rv:95.0", "Firefox", "95.0");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);
		
		// Edge on Mac OSX
		input = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.110 Safari/537.36 Edg/96.0.1054.62";
		// Edg/ is matched ahead of the Chrome and Safari tokens that appear earlier in the header.
		// The version is everything after "Edg/" to the end.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "Macintosh; Intel Mac OS X 10_15_7", "MS Edge", "96.0.1054.62");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);

		// Edge
		input = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/97.0.4692.71 Safari/537.36 Edg/97.0.1072.55";
		// This is the same Edge rule on Windows, with the leading parenthesis removed from
		// "Windows NT 10.0; Win64; x64".
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "Windows NT 10.0; Win64; x64", "MS Edge", "97.0.1072.55");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);
		
		// Chrome
		input = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/97.0.4692.71 Safari/537.36";
		// Without Edg/, the Chrome rule wins over the later Safari token.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "Windows NT 10.0; Win64; x64", "Chrome", "97.0.4692.71");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);
		
		// Internet Explorer
		input = "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko";
		// IE 11 headers carry no MSIE token, so no named rule matches and the fallback reads the
		// last token "Gecko" with version "-". isInternetExplorer still detects it from the
		// platform.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "Windows NT 10.0; WOW64; Trident/7.0; rv:11.0", "Gecko", "-");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);

		// Chrome on Android device (Tablet)
		input = "Mozilla/5.0 (Linux; Android 9; SM-T820) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.115 Safari/537.36";
		// The Chrome rule also covers Android tablets, and getDevice on this platform returns
		// "Android".
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "Linux; Android 9; SM-T820", "Chrome", "92.0.4515.115");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);

		// Chrome on Android device (Cell Phone)
		input = "Mozilla/5.0 (Linux; Android 12; SM-G970U) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/97.0.4692.98 Mobile Safari/537.36";
		// "Mobile Safari" appears after the Chrome token, and Chrome is tested before Safari.
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "Linux; Android 12; SM-G970U", "Chrome", "97.0.4692.98");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);
		
		// Firefox on Android device (Cell phone)
		input = "Mozilla/5.0 (Android 12; Mobile; rv:96.0) Gecko/96.0 Firefox/96.0";
		// Firefox is tested before Chrome, and the earlier "Gecko/96.0" token is ignored. Here the
		// platform starts directly with "Android 12".
		actual = new UserAgentParser(input).getBrowserInfo();
		expected = new BrowserInfo(input, "Android 12; Mobile; rv:96.0", "Firefox", "96.0");
		assertEquals(expected.platform, actual.platform);
		assertEquals(expected.browser, actual.browser);
		assertEquals(expected.browserVersion, actual.browserVersion);

	} // End test getBrowserInfo
	
} // End class UserAgentParserTest
