/*
 * Redirects to the address given in a request parameter, appending a suffix when the address lacks
 * it, or shows a message when the parameter is absent or empty; both paths return true.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.auth.RequestHandler;

public class ParameterHandler extends RequestHandler {

	@Override
	public boolean process(){
		
		String backParam = request.getParameter(unnamed.b.g(""));
		
		if ((backParam != null) && (backParam.length() != 0)){
			
			if(backParam.endsWith(unnamed.b.g("")))
				redirectTo(backParam);
			
			else
				redirectTo(backParam + unnamed.b.g(""));
			
			return true;
		}else
			showMessage(unnamed.b.g(""), unnamed.b.g(""));
		
		return true;
	}
}
