/*
 * Fetches URL content through the HttpToolInstaller base class, set up from AppConfig. The
 * constructor sets the timeout and applies proxy settings when they are enabled. publishServerInfo
 * overrides the base class and sets two request headers built from the web server port, the serial
 * number and UpdateManager.baseId. fetchUrlInto adds a scheme prefix to bare URLs and returns the
 * body text; on error it returns an empty string and appends the message to the optional buffer.
 * fetchBytes returns raw bytes and throws on a status above 300 or a length mismatch.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpToolInstaller;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import unnamed.StringDecoder;

/**
 * Downloads the content of a given URL
 */
public class UrlFetcher extends HttpToolInstaller {
	
	protected void configureProxy() {
	
		if (!AppConfig.getInstance().isHttpProxyEnabled()) {
			return;
		}
	
		setProxy(AppConfig.getInstance().getHttpProxyHost(), AppConfig.getInstance().getHttpProxyPort(), AppConfig.getInstance().getHttpProxyUid(), AppConfig.getInstance().getHttpProxyPwd());
	}
	
	@Override
	protected void publishServerInfo() {
	
		String opt = AppConfig.getInstance().getSerialNumber();
		if (opt == null) opt = StringDecoder.decode("");
		
		opt = StringDecoder.decode("") + AppConfig.getInstance().getWebServerPort() + "" + AppConfig.getInstance().getSerialNumber() + StringDecoder.decode("");		
		connection.setHeader(StringDecoder.decode(""), opt);
		connection.setHeader(StringDecoder.decode(""), StringDecoder.decode("") + UpdateManager.baseId);
	}
	public static String fetchUrl(String url) {
		return fetchUrlInto(url, null);
	}
	public static String fetchUrlInto(String url, StringBuffer buffer) {
		if (url == null) {
			if (buffer != null) {
				buffer.append(StringDecoder.decode(""));
			}
			return "";
		}
		// A URL starting with neither of two prefixes, checked case-insensitively, gets a prefix
		// added in front.
		if (!url.toLowerCase().startsWith(StringDecoder.decode("")) && !url.toLowerCase().startsWith(StringDecoder.decode(""))) {
			url = StringDecoder.decode("") + url;
		}
		UrlFetcher getter = new UrlFetcher(10000);
		String ret = "";
		try {
			ret = getter.getContent(url, true, null);
		} catch (VelroniaException e) {
			if (buffer != null) {
				buffer.append(e.getMessage());
			}
			LoggingFW.log(40000, getter, e.getMessage());
		}
		return ret;
	}
	public UrlFetcher(int timeout) {
		super(timeout);
		configureProxy();
	}
	public static void main(String[] args) {
		String ret = UrlFetcher.fetchUrl(StringDecoder.decode(""));
		System.out.println(ret);
	}
	/**
	 * Downloads given URL and returns the content in a byte array
	 */
	public static byte[] fetchBytes(String url) throws VelroniaException {
	
		UrlFetcher getter = new UrlFetcher(10000);
		try {
			getter.executeGet(url);
			int len = getter.getContentLength();
			int statusCode = getter.getStatusCode();
			// Status 300 itself passes; only codes above it fail.
			if (statusCode > 300) {
				throw new VelroniaException(StringDecoder.decode("") + url + StringDecoder.decode("") + statusCode);
			}
			byte[] data = getter.connection.getBytes();
			// The length check runs only when the reported length is positive.
			if (len > 0 && len != data.length) {
				throw new VelroniaException(StringDecoder.decode("") + len + StringDecoder.decode("") + data.length + StringDecoder.decode("") + url);
			}
			return data;
		}
		catch (Exception e) {
			// Every failure, including the two thrown above, is rethrown with only its message, so
			// the original exception type and cause are lost.
			throw new VelroniaException(e.getMessage());
		}
	}
}
