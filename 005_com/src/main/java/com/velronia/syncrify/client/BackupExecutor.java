package com.velronia.syncrify.client;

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
}
