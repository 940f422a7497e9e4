/*
 * Holds session state (base URL, login flag, user name, auth token and settings) and builds
 * request URL strings from it. Every builder starts from getServerUrl(true). Paths first pass
 * through toUrlPath, which turns backslashes into slashes when PlatformDetector.isOsFamilyA is
 * true. The parts are then URL-encoded as UTF-8 and appended after the server URL.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PlatformDetector;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class ServerUrlBuilder {

	/**
	 * While this is null, getServerUrl returns an empty string, so built URLs contain only the
	 * appended parts.
	 */
	private URL baseUrl;
	private ServerSettings2 settings = new ServerSettings2();
	private boolean loggedIn;
	private String userName;
	private String authToken;

	public ServerUrlBuilder() {
	}

	public ServerSettings2 getSettings() {
		return settings;
	}

	public void setBaseUrl(URL baseUrl) {
		this.baseUrl = baseUrl;
	}

	public URL getBaseUrl() {
		return baseUrl;
	}

	/**
	 * With false, the base URL text is returned as it is. With true, a URL already ending in "app"
	 * is also returned unchanged.
	 */
	public String getServerUrl(boolean appendAppToServer) {
		if (baseUrl == null) {
			return "";
		}
		
		String url = baseUrl.toString();
		if (!appendAppToServer) {
			return url;
		}
		
		if (url.endsWith("app")) {
			return url;
		} else if (url.endsWith("")) {
			return url + "app";
		} else {
			return url + unnamed.StringDecoder.decode("");
		}
	}

	public String buildRequestUrl(int cmdId, String path, String label,
			String username) {
		if (label != null && label.startsWith("")) {
			label = label.substring(1);
		}
		// The separator conversion runs on the raw label before encoding. A null label reaches
		// toCharArray and throws when isOsFamilyA is true.
		label = toUrlPath(label);
		path = FileUtils.urlEncode(path, "UTF-8") + unnamed.StringDecoder.decode("");
		label = FileUtils.urlEncode(label, "UTF-8");
		username = FileUtils.urlEncode(username, "UTF-8");

		// Create request
		StringBuilder sb = new StringBuilder(getServerUrl(true));
		// cmdId is appended as decimal text between the encoded path and the encoded label, and
		// the encoded user name comes last.
		sb.append(unnamed.StringDecoder.decode("")).append(path).append(unnamed.StringDecoder.decode("")).append(cmdId).append(unnamed.StringDecoder.decode(""))
				.append(label).append(unnamed.StringDecoder.decode("")).append(username);
		return sb.toString();
	}

	public String buildUrl(String command, String filePath) {

		if (filePath != null && filePath.startsWith("")) {
			filePath = filePath.substring(1);
		}
		filePath = toUrlPath(filePath);
		command = FileUtils.urlEncode(command, "UTF-8");

		command += unnamed.StringDecoder.decode("") + FileUtils.urlEncode(filePath, "UTF-8");

		StringBuilder sb = new StringBuilder(getServerUrl(true));
		sb.append(unnamed.StringDecoder.decode("")).append(command);
		return sb.toString();
	}
	
	public String buildPathUrl(String command, String folder, String file) {

		if (folder != null && folder.startsWith("")) {
			folder = folder.substring(1);
		}
		// Folder and file are converted and encoded separately, then joined in the command part.
		folder = toUrlPath(folder);
		file = toUrlPath(file);
		command = FileUtils.urlEncode(command, "UTF-8");

		command += unnamed.StringDecoder.decode("") + FileUtils.urlEncode(folder, "UTF-8") + "" + FileUtils.urlEncode(file, "UTF-8");

		StringBuilder sb = new StringBuilder(getServerUrl(true));
		sb.append(unnamed.StringDecoder.decode("")).append(command);
		return sb.toString();
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean b) {
		loggedIn = b;
	}

	public void setUserName(String token) {
		userName = token;
	}

	/**
	 * Converts backslashes to forward slashes on Windows; returns the path unchanged elsewhere.
	 * @param prefPath
	 * @return
	 */
	public String toUrlPath(String prefPath) {

		if (!PlatformDetector.isOsFamilyA()) {
			return prefPath;
		}

		StringBuffer sb = new StringBuffer();
		char[] chars = prefPath.toCharArray();
		for (int i = 0, iLen = chars.length; i < iLen; i++) {
			if (chars[i] == '\\') {
				sb.append('/');
			} else {
				sb.append(chars[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Uses the fixed command id 11. The user name is appended without encoding, while the auth
	 * token is URL-encoded, so a null token throws NullPointerException from URLEncoder.encode.
	 */
	public String buildActionUrl(String actionId) {
		try {
			actionId = URLEncoder.encode(actionId, "UTF-8") + unnamed.StringDecoder.decode("");

			StringBuilder sb = new StringBuilder(getServerUrl(true));
			sb.append(unnamed.StringDecoder.decode("")).append(11)
					.append(unnamed.StringDecoder.decode(""))
					.append(getUserName()).append(unnamed.StringDecoder.decode(""))
					.append(URLEncoder.encode(getAuthToken(), "UTF-8"))
					.append(unnamed.StringDecoder.decode("")).append(actionId);
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			actionId += unnamed.StringDecoder.decode("");

			StringBuilder sb = new StringBuilder(getServerUrl(true));
			sb.append(unnamed.StringDecoder.decode("")).append(11)
					.append(unnamed.StringDecoder.decode(""))
					.append(getUserName()).append(unnamed.StringDecoder.decode(""))
					.append(getAuthToken()).append(unnamed.StringDecoder.decode("")).append(actionId);
			return sb.toString();
		}
	}
}
