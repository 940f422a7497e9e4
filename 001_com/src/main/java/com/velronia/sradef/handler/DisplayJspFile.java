package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.ServletHelperBase;

import unnamed.StringDecoder;

/**
 * Displays a JSP file named by a request parameter. If the name is not
 * provided an error is displayed. If the name lacks the expected ending,
 * it is appended to the name.
 *
 */
public class DisplayJspFile extends ServletHelperBase {
	
	/**
	 * Dispatches to the JSP file named in the request.
	 */
	public boolean handle(){
		
		String jspFile = request.getParameter(StringDecoder.decode(""));
		
		if (jspFile == null || jspFile.length() == 0){
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		if (jspFile.endsWith(StringDecoder.decode(""))){
			dispatchToJsp(jspFile); 	
		} else {
			dispatchToJsp(jspFile+ StringDecoder.decode(""));	
		}
		 		
		return true;
	}
}//DisplayJspFile
