/*
 * Shows the template designer home page with the logged-in username, first resolving page content
 * only when checkHost returns false for this request.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.worker.OperationHandler;
import com.velronia.sradef.util.HostRequestHelper;
import com.velronia.sradef.util.PageContentResolver;

public class TemplateDesignerHome extends OperationHandler {

	@Override
	public boolean handle() {

		if (!HostRequestHelper.getInstance().checkHost(request, dbConnection)) {
			PageContentResolver.resolve(request);
		}

		request.setAttribute("loggedInUser", worker.getUsername());
		dispatchToJsp( "TemplateDesignerHome.jsp");
		return true;
	}
}
