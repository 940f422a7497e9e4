package com.velronia.syncrify.bean;

import unnamed.StringDecoder;

/** 
 * Helper methods for JSP
 * 
 */
public class JspUtils {

	/**
	 * Returns the URL of the tutorial video; it can be overridden with the <code>user.tutorial.video.url</code> system property.
	 * @return
	 */
	public String getUrlForTutorialVideo() {
		return System.getProperty("user.tutorial.video.url", StringDecoder.decode(""));
	}
	
}
