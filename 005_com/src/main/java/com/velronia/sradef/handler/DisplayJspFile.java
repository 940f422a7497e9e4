package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

/**
 * Handler for <pre>displayJspFile</pre> command.
 */
public class DisplayJspFile	extends BaseRequestHandler  {

	/**
	 * Dispatches to the JSP file named by the request parameter.
	 */
	@Override
	public boolean handle() {

		String jspFile=request.getParameter(StringDecoder.xorDecode(""));

		if (jspFile==null || jspFile.length()==0 ) {
			displayError(StringDecoder.xorDecode(""),
					StringDecoder.xorDecode(""));
		}
		else {
			if (jspFile.endsWith(StringDecoder.xorDecode(""))) {
				dispatchToJsp(jspFile);
			} else {
				dispatchToJsp(jspFile+StringDecoder.xorDecode(""));
			}
		}
		return true;
	}

}
