/*
 * Shows the terms-of-service page or handles the user's response to it. When the cancel parameter
 * matches, the code either ends the session and redirects, or optionally sets flag 2 for the
 * current user and forwards. Otherwise it fills a template file from the configuration folder and
 * dispatches it to a JSP.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.users.UserFlagsManager;
import com.velronia.wefmanager.auth.FileStore;

import java.io.File;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class TermsOfService extends SynaManHandler{
	
	@Override
	public boolean handle() {
		String cancel = request.getParameter( StringDecoder.decode(""));
		if( cancel != null && cancel.equals(  StringDecoder.decode("") )){
			if( request.getParameter(  StringDecoder.decode("") ) != null &&
					request.getParameter(  StringDecoder.decode("") ).equals(  "" )){  // Log me out.
				request.getSession().invalidate();
				sendRedirect( "" );
				return true;
			}
			
			// Reached only when the logout branch above did not return; the flag is set before the
			// forward below.
			if( request.getParameter(  StringDecoder.decode("")) != null &&
				request.getParameter(  StringDecoder.decode("") ).equals( "")){
				UserFlagsManager.getInstance().setFlag( worker.getCurrentUserName(), 2L , true );
			}
			
			worker.forward(  StringDecoder.decode(""), request, response);
			return true;
		}
		
		String content = buildPage();		

		request.setAttribute(  StringDecoder.decode(""),     content );
		dispatchToJsp(  StringDecoder.decode("") );
		return true;
	}
	
	private String buildPage(){
		File f = new File( StaticConfig.getInstance().getConfigFolder(),  StringDecoder.decode("") );

		String page = FileUtil.readTemplate( StringDecoder.decode(""), f);
		
		Hashtable h = new Hashtable();
		try{
			// If the server path cannot be resolved, a fixed fallback value takes its place, so
			// the token is still replaced.
			h.put(  StringDecoder.decode(""), FileStore.getServerPath( true ));
		}catch( VelroniaException e ){
			h.put(  StringDecoder.decode(""), StringDecoder.decode(""));
		}
		h.put(  StringDecoder.decode(""), AppConfig.getInstance().getStringValue(""));
		page = FileUtil.replaceTokens( page, h, StringDecoder.decode(""));
		return page;
	}
}
