package com.velronia.syncrify.bean;

import unnamed.StringDecoder;

/**
 * This is a bean which provides general information to the JSP pages. 
 * 
 * 
 */
public class JspUtils {
	public String getUrlForTutorialVideo () {
		return System.getProperty("user.tutorial.video.url", StringDecoder.decode(""));
	}
}
