package com.velronia.sradef.util;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class FlashMessage {

	/**
	 * Sets a flash message in the current request context.
	 * 
	 * @param hsr
	 * @param msg
	 */
	public static void setMessage(HttpServletRequest hsr, String msg){
		hsr.setAttribute(StringDecoder.xorDecode(""), msg);
		hsr.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
	}
}
