package com.velronia.sradef.util;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class RequestHelper {
	public static void setFlashMessage(HttpServletRequest request, String message) {
		request.setAttribute(StringDecoder.decode(""), message);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}
}
