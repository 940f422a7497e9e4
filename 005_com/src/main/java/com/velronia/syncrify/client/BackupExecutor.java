package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;

/**
 * Runs the client's jobs against the backup server. Written from its callers; this holds the
 * members the built callers use.
 */
public class BackupExecutor {

	/**
	 * @param serverUrl the server's base URL
	 * @param serviceName the name of the server's service to call
	 * @return the URL of the service on the server
	 */
	public String buildUrl(String serverUrl, String serviceName) {
		if (serverUrl.endsWith("/")) {
			return serverUrl + serviceName;
		}
		return serverUrl + "/" + serviceName;
	}

	/**
	 * @param updateUrl the address at which the server answers its build number
	 * @return the server's build number, 0 when it could not be read
	 */
	public int getRemoteBuildNumber(String updateUrl) {
		try {
			return Integer.parseInt(new ResolvingConnector().fetchTextWithTimeout(updateUrl, ResolvingConnector.ONE_MINUTE).trim());
		} catch (IOException | NumberFormatException e) {
			LoggingFW.log(40000, this, updateUrl + ": " + e.getMessage());
			return 0;
		}
	}
}
