/*
 * Returns a request parameter run through SpfResolver as the raw response body, or shows a message
 * when the parameter is absent.
 */
package com.velronia.sradef.handlers;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.dns.SpfResolver;
import com.velronia.sradef.auth.RequestHandler;

import java.io.IOException;
import java.io.OutputStream;

public class TextEncodeAction extends RequestHandler {

	@Override
	public boolean process() {
		String v = request.getParameter("");
		if(v == null)
		{
			showMessage(unnamed.b.g(""), unnamed.b.g(""));
			return true;
		}
		
		SpfResolver sr = new SpfResolver();
		String encoded = sr.resolve(v, null);
		
		response.setContentType("");
		
		OutputStream os = null;
		try {
			os = response.getOutputStream();
			// The bytes use the platform default charset, and no content length is set here.
			os.write(encoded.getBytes());
			os.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return true;
	}
	
}
