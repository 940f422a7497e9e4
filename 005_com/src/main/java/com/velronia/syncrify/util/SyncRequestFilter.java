package com.velronia.syncrify.util;

import com.velronia.sradef.servlet.helper.LogoutCheck;
import com.velronia.sradef.servlet.helper.SessionLogout;
import unnamed.StringDecoder;

import javax.servlet.http.HttpServletRequest;

public class SyncRequestFilter implements LogoutCheck{
	
	public SyncRequestFilter() {
		SessionLogout.getInstance().setValidator(this);
	}

	@Override
	public boolean isLogoutAllowed(HttpServletRequest request) {
		String ch = StringDecoder.xorDecode("");
		if (request.getAttribute(ch) != null) {
			return false;
		}
		  
		ch = StringDecoder.xorDecode("");
	    
		String httpResponseHeader;    
	    if ((httpResponseHeader = request.getHeader(ch)) != null) {
	    	if (!httpResponseHeader.startsWith("") && ! httpResponseHeader.startsWith(StringDecoder.xorDecode("")) ) {
	    		return false;
	    	}
	    } else {
	      return false;
	    }
	    
		return true;
	}
}
