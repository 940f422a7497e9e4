/*
 * Holds the account and server settings for version requests and sends form posts to the version
 * URL. All settings are passed in through setters and read at request time. listVersions fetches
 * the server's version lines and parses them into ConfigSpec entries. deleteVersion and
 * removeVersion send a command with one integer through sendVersionRequest. findClosestVersion
 * works only on a list it is given and makes no network call.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ConfigSpec;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class VersionClient {

	private String userId;
	private String versionUrl;
	private String authToken;
	private int maxRetries;
	private String serverHost;
	private String serverPath;
	private String sessionKey;
	private String versionName;
	private boolean versioningEnabled;

	/**
	 * Matched exactly, case included, against the trimmed reply from listVersions.
	 */
	private static final String NO_VERSION_MARKER = "NO_VERSION_AVAILABLE";
	
	/**
	 * Joins host and path with a separator string; a null host or path appears in the result as
	 * the text "null".
	 */
	private String buildBaseUrl() {
		StringBuilder sb = new StringBuilder(String.valueOf(serverHost));
		sb.append(StringDecoder.xorDecode(""));
		sb.append(serverPath);
		return sb.toString();
	}
	
	/**
	 * Posts the base URL, user id, session key, integer and command to the URL that BackupExecutor
	 * builds from versionUrl. Returns false if there is no reply or the trimmed reply does not
	 * match the expected acknowledgement (case ignored); an IOException from the post reaches the
	 * caller.
	 */
	private boolean sendVersionRequest(String command, int days) throws IOException {
		
		String urlWithAuth;
		Map<String, String> metadata;
		ResolvingConnector conn;
		String ret;
		BackupExecutor oBackupExecutor = new BackupExecutor();

		metadata = new HashMap<String, String>(); 
		metadata.put(StringDecoder.xorDecode(""), buildBaseUrl());
		metadata.put("uid", userId);
		metadata.put("", sessionKey);
		// The integer is sent as decimal text, so 7 becomes "7".
		metadata.put(StringDecoder.xorDecode(""), "" + days);
		metadata.put(StringDecoder.xorDecode(""), command);
		urlWithAuth = oBackupExecutor.buildCommandUrl(versionUrl, "over");
		conn = new ResolvingConnector();
		ret = conn.postForm(urlWithAuth, metadata);

		if (ret == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + urlWithAuth);
			return false;
		}

		ret = ret.trim();
		if (ret.equalsIgnoreCase(StringDecoder.xorDecode(""))) { return true; }

		LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ret);
		return false;
	}
	
	/**
	 * This function will look for a version in the <code>versions</code> that is the closest
	 * to the <code>referenceDate</code>.
	 * for example, suppose the versions has the following dates:
	 * 
	 * 05/02
	 * 05/10
	 * 05/15
	 * 
	 * 
	 * The three version dates are compared to the <code>referenceDate</code> and the version date
	 * that is less but the closest to the reference date is returned. For example, if referenceDate
	 * = 05/20 then 05/15 is returned
	 * if referenceDate = 05/10, then 05/10 is returned, 
	 * if referenceDate = 05/11,12,13 then the returned value is 05/10
	 * 
	 * if referenceDate < 05/02, then a null is returned 
	 * if referenceDate > 05/16, then 05/15 is returned
	 * 
	 * @param referenceDate
	 * @param versions
	 * @return Closest version to the ReferenceDate. 
	 */
	
	public ConfigSpec findClosestVersion(long referenceDate, List<ConfigSpec> versions, int operation) {
		
		ConfigSpec closestVersion = null;
		// Example with offset times 10, 30, 20 and reference 25: 10 is taken first, 30 is skipped
		// as too late, and 20 replaces 10 because it is later. An empty list, or one with no time
		// at or before the reference, gives null. Among equal times the earliest in the list is
		// kept.
		for (int i = 0; i < versions.size(); i++) {

			if (closestVersion == null && versions.get(i).offsetTime(operation) <= referenceDate) {
				closestVersion = versions.get(i);
				continue;
			}
			if (closestVersion != null && (versions.get(i).offsetTime(operation) <= referenceDate)
					&& versions.get(i).offsetTime(operation) > closestVersion.offsetTime(operation)) {
				closestVersion = versions.get(i);
			}
		}
		
		return closestVersion;
	}
	
	/**
	 * Shares sendVersionRequest with removeVersion; only the command string differs.
	 */
	public boolean deleteVersion(int days) throws IOException {
		return sendVersionRequest(StringDecoder.xorDecode(""), days);
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}
	
	/**
	 * Returns null without any network call when versioning is disabled, and also when the post
	 * gives no reply. An empty list means the server reported that no version exists.
	 */
	public List<ConfigSpec> listVersions(boolean includeUnversioned) throws IOException {
	
		if (!versioningEnabled) { return null; }
		
		String urlWithAuth;
		Map<String, String> metadata;
		ResolvingConnector conn;
		String ret;
		BackupExecutor oBackupExecutor = new BackupExecutor();
	
		// The same fields and URL as sendVersionRequest, without the integer and command fields.
		metadata = new HashMap<String, String>(); 
		metadata.put(StringDecoder.xorDecode(""), buildBaseUrl());
		metadata.put("uid", userId);
		metadata.put("", sessionKey);
		
		urlWithAuth = oBackupExecutor.buildCommandUrl(versionUrl, "over");
		conn = new ResolvingConnector();

		ret = conn.postForm(urlWithAuth, metadata);

		if (ret == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return null;
		}

		ret = ret.trim();

		List<ConfigSpec> vList = new ArrayList<ConfigSpec>();
		if (ret.equals(NO_VERSION_MARKER)) { return vList; } // In otherwords, no Version Available!
		
		LineNumberReader lr = new LineNumberReader(new StringReader(ret));
		String s;
		ConfigSpec cs;
		// A line that ConfigSpec rejects ends parsing and the whole reply is logged; entries
		// parsed before it are still returned.
		try {
			while ((s = lr.readLine()) != null) {
				cs = new ConfigSpec(s);
				// A version of -1 marks an unversioned entry, which is kept only when
				// includeUnversioned is true.
				if (cs.getVersion() == -1) {
					if (includeUnversioned) {
						vList.add(cs);
					}
				} else {
					vList.add(cs);
				}
			}
		} catch (IOException e) {
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ret);
		}
		
		return vList;
	}
	public boolean isVersioningEnabled() {
		return versioningEnabled;
	}

	public void setVersionUrl(String versionUrl) {
		this.versionUrl = versionUrl;
	}

	public String getVersionName() {
		return versionName;
	}
	
	public void setVersioningEnabled(boolean versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}

	/**
	 * The version number is sent in the same form field that deleteVersion uses for days.
	 */
	public boolean removeVersion(int version) throws IOException {
		return sendVersionRequest(StringDecoder.xorDecode(""), version);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getVersionUrl() {
		return versionUrl;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getUserId() {
		return userId;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setVersionName(String vn) {
		this.versionName = vn;
	}
	public String getServerPath() {
		return serverPath;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
	
}
