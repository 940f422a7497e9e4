package com.velronia.syncrify.util;

import com.velronia.sradef.servlet.helper.RequestMatcher;
import com.velronia.sradef.servlet.helper.SessionInvalidator;

import javax.servlet.http.HttpServletRequest;

public class InternalRequestFilter implements RequestMatcher {

	public InternalRequestFilter () {
		SessionInvalidator.getInstance().setChecker( this);
	}
	
	@Override
	public boolean matches(HttpServletRequest httpRequest) {

		// A request carrying the attribute never matches. Otherwise the request
		// matches when the header is present and starts with one of the prefixes.

		if (httpRequest.getAttribute(unnamed.G.L("")) != null) {
			return false;
		} 
			
		String origAdr = httpRequest.getHeader(unnamed.G.L(""));
		if (origAdr != null) {
			if (origAdr.startsWith("") || origAdr.startsWith(unnamed.G.L(""))) {
				return true;
			} 
			return false;
		}
		return false;
	}
}
