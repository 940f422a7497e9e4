package com.velronia.sradef.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Class provides methods to communicate value  or message from backend handler logic
 * to the JSP pages via HttpServletRequest attribute 
 */
public class RequestMessages {
	public static void setRequestMessage (HttpServletRequest request, String message){
		request.setAttribute(unnamed.I.C(""), message);
		request.setAttribute(unnamed.I.C(""), unnamed.I.C(""));
	}
}
