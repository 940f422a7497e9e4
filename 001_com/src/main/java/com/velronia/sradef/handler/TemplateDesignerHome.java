package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.backup.WebSiteManager;

import unnamed.StringDecoder;

public class TemplateDesignerHome extends ServletHelperBase {
	
	@Override
	public boolean handle() {		
		

		// Are we still working on the same site? If not, then drop the session variables
		if(!WebSiteManager.getInstance().isSessionSiteCurrent(request, dbConnection)) {
			// -- Clear session variables
			PageIncludeProcessor.clearSessionAttributes(request);
		}
		
				
		// -- Expose the worker state
		request.setAttribute(StringDecoder.decode(""), worker.getCurrentUserName());
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

}
