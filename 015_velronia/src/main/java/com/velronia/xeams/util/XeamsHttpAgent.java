/*
 * Fetches a URL's body as bytes or as UTF-8 text. fetchUrlThroughProxy calls
 * fetchUrlWithVerification, which gets its connection from open. open reads the proxy settings
 * from AppConfig on every call, and when a proxy user is configured it installs a JVM-wide default
 * Authenticator.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

/**
 * Fetches URLs for the mail server, through the HTTP proxy of AppConfig when one is enabled.
 */
public class XeamsHttpAgent {

	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Fetches the URL as bytes. Throws when the status is above 300 or fewer bytes arrive than the
	 * announced content length.
	 */
	public static byte[] fetchUrlWithVerification(String url) throws VelroniaException {
		try {
			HttpURLConnection con = open(url);
			int status = con.getResponseCode();
			// Statuses up to 300 pass, so 200 and 300 are read, while 301 and above throw.
			if (status > 300) {
				throw new VelroniaException("Unable to fetch " + url + ". Status code = " + status);
			}
			// The content length is -1 when the server sends no length, and then the length check
			// below is skipped.
			int len = con.getContentLength();
			byte[] data;
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				data = out.toByteArray();
			}
			if (len > 0 && len != data.length) {
				throw new VelroniaException("Content length did not match. Expected length = " + len
						+ ", actual length = " + data.length + ", URL = " + url);
			}
			return data;
		} catch (VelroniaException e) {
			// Its own exceptions are rethrown unchanged; any other is wrapped with only its
			// message.
			throw e;
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	/**
	 * Fetches the URL as text; returns "" when it cannot be fetched.
	 */
	public static String fetchUrlThroughProxy(String url) {
		try {
			return new String(fetchUrlWithVerification(url), "UTF-8");
		} catch (Exception e) {
			// Every failure, whether I/O, status or length, is logged and turned into "".
			LoggingFW.log(40000, "XeamsHttpAgent", "Unable to fetch " + url + ". " + e.getMessage());
			return "";
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		AppConfig config = AppConfig.getInstance();
		HttpURLConnection con;
		if (config.isHttpProxyEnabled()) {
			final String uid = config.getHttpProxyUid();
			final String pwd = config.getHttpProxyPwd();
			if (uid != null && uid.length() > 0) {
				// setDefault is JVM-wide, so the proxy credentials also answer other connections'
				// authentication requests. A null password becomes an empty char array.
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(uid, pwd == null ? new char[0] : pwd.toCharArray());
					}
				});
			}
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.getHttpProxyHost(), config.getHttpProxyPort()));
			con = (HttpURLConnection) new URL(url).openConnection(proxy);
		} else {
			con = (HttpURLConnection) new URL(url).openConnection();
		}
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		return con;
	}
}
