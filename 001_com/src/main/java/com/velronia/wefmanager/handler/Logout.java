package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.callback.RequestKeyResolver;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * This class invalidates the current session - i.e. user has logged out and
 * a re-login will be needed to re-launch the interface. It may redirect to a
 * configurable URL after it has invalidated the user session. 
 */
public class Logout extends ServletHelperBase{


	@Override
	public boolean handle() {
		try{
			// A resolver stored in the session determines the redirect target
			if( request.getSession().getAttribute("") != null ){
				RequestKeyResolver rkr = (RequestKeyResolver)request.getSession().getAttribute("");
				String key = rkr.resolveKey( request ); 
				if( key == null || key.trim().isEmpty() == true ){
					key = rkr.getDefaultKey(); 
				}
				// A system property, if set, overrides the resolved target
				String overridingKey = System.getProperty( StringDecoder.decode(""), key ); 
				
				request.getSession().invalidate();
				if( overridingKey != null ){
					sendRedirect(overridingKey);
				}
				return true; 
			}
		}catch( Throwable th ){
			request.getSession().invalidate();
			
			// Just log and ignore here as we have invalidated the session
			LoggingFW.log(40000, this, StringDecoder.decode("") + th.getClass().getName() + StringDecoder.decode("") + th.getMessage() );  
			return true; 
		}
		
		
		try {
			if( System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))){
				response.sendRedirect(StringDecoder.decode(""));
			}else{
				String s = request.getParameter(StringDecoder.decode("")); 
				if( s == null ){
					s = ""; 
				}
				int requestsPerDay  = FileUtil.toInt(s, 0); 
				int currentRequest = requestsPerDay - 1; 
				request.setAttribute( StringDecoder.decode(""), "" + currentRequest);
				if( FileUtil.toInt(s, 0) > 0 ){
					request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") ); 
				}
				if( currentRequest > 0 ){
					response.sendRedirect( StringDecoder.decode("") + currentRequest ); 
				}else{
					dispatchToJsp( StringDecoder.decode("") );						
				}
			}
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);  
		}
		
		request.getSession().invalidate(); 
		return true; 
	}
}
