/*
 * Runs the base licence check, sets two fixed attributes and prints one parameter to standard
 * output in several forms: raw, URL-encoded, URL-decoded and HTML-unescaped. It then dispatches to
 * a JSP.
 */
package com.velronia.wefmanager.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class Test extends SynaManHandler {

	
	///////////////////////////////////////////////////////////////////////////	
	
	@Override
	public boolean handle () {
		super.handle();
		
		request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
		request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));		
		String n = request.getParameter (StringDecoder.decode (""));
		String s = null;
		try { 
			System.out.println (n);
			
			String ue = URLEncoder.encode (n, "");
			System.out.println (ue);
			s = URLDecoder.decode (ue, "");
			System.out.println (s);
			// The decoded value is only printed; s is set back to the raw parameter before
			// unescaping.
			s = n;
			
		} catch (UnsupportedEncodingException ue) {
			s = n;
			ue.printStackTrace();
		}
		
		String w = StringEscapeUtils.unescapeHtml (s);
		System.out.println (w);
		
		dispatchToJsp (StringDecoder.decode (""));
		return true;
	}
}
