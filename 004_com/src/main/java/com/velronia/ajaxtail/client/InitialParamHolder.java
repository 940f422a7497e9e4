/*
 * Serializable pair of HTML messages that the server sends at startup. The client shows the
 * startup message once it has loaded and the loading message while a newly selected file is
 * fetched. Both messages have built-in defaults.
 */
package com.velronia.ajaxtail.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class InitialParamHolder implements Serializable {
	private String loadingMessage = "<h3>Loading...</h3>Fetching data from the remote host. Please wait...";
	private String startupMessage = "<span class='startupMessage'>Select the desired file from the list above.</span>";
	
	public void setStartupMessage(String startupMessage) {
		this.startupMessage = startupMessage;
	}
	public void setLoadingMessage(String loadingMessage) {
		this.loadingMessage = loadingMessage;
	}

	public String getLoadingMessage() {
		return loadingMessage;
	}
	public String getStartupMessage() {
		return startupMessage;
	}

}
