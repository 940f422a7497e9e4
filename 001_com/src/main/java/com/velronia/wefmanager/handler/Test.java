/*
 * Debug handler that prints one request parameter to standard output as received, after URL
 * encoding, after decoding that back, and after HTML unescaping, then shows a JSP.
 */
package com.velronia.wefmanager.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class Test extends SynaManHandler {
	@Override
	public boolean handle(){
		super.handle();

		request.setAttribute(  StringDecoder.decode(""),  StringDecoder.decode("") );
		request.setAttribute(  StringDecoder.decode(""),  StringDecoder.decode("") );
		String x = request.getParameter(  StringDecoder.decode("") );

		try{
			System.out.println( x );
			// Both calls use the same charset name; an UnsupportedEncodingException from either
			// only prints a stack trace, and the page is still dispatched.
			String y = URLEncoder.encode( x , "" );
			
		
			System.out.println( y );			
			
			String z = URLDecoder.decode( y, "" );
			System.out.println( z );
		}catch( UnsupportedEncodingException e ){
			e.printStackTrace();
		}

		
		String destructor = StringEscapeUtils.unescapeHtml( x );
		System.out.println( destructor );
		
		
		
		
		dispatchToJsp(  StringDecoder.decode("") );
		return true;
	}
}
