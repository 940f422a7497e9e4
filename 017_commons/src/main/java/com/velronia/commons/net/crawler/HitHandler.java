package com.velronia.commons.net.crawler;

/**
 * Callback that receives the URL of a matching hit.
 */
interface HitHandler {
	/**
	 * Receives the URL as a plain string.
	 */
	public void handle(String url);

}
