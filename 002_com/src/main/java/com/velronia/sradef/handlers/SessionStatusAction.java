package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.auth.RequestHandler;

public class SessionStatusAction extends RequestHandler {

	@Override
	public boolean process() {
		WebSiteManager wsm = WebSiteManager.getInstance();		

		//Clear all session attributes if current site does not match session site
		if(!wsm.isSessionSiteCurrent(request, connection))
			PageProcessor.clearAttributes(request);
		
		request.setAttribute(unnamed.b.g(""), pageRenderer.getLevel());
		redirectTo(unnamed.b.g(""));	
		return true;
	}
	
}
