package com.velronia.iptrack;

public interface TrackerConfig {
	/**
	 * Returns the URL where the data is to be sent.
	 * 
	 * @return
	 */
	String getServerUrl();

	/**
	 * Sets the server token. Called with the token obtained from the server
	 * when none was configured.
	 * 
	 * @param token
	 */
	void setServerToken(String token);
	
	
	/**
	 * Returns the secret included in the request hash
	 * 
	 * @return
	 */
	String getSecret();
	
	
	/**
	 * Number of scheduler ticks after which the report will be sent
	 * @return
	 */
	long getInterval();
}
