package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Request handler that replaces text as given by the request parameters and returns the result
 * as plain text or XML.
 */

public class TextReplace extends BaseRequestHandler {
	
	private static final String EMPTY_VALUE = "";

	/**
	 * Handle the request. Replaces the text given by the incoming parameters and sends the result
	 * back to the client.
	 */
	@Override
	public boolean handle() {
		
		String find = request.getParameter ( StringDecoder.decode("") );
		String replaceWith = request.getParameter ( StringDecoder.decode("") );
		String fileName = request.getParameter ( StringDecoder.decode("") );
		String responseFormat = request.getParameter ( StringDecoder.decode("") );
		
		if (find == null || replaceWith == null || fileName == null) {
			displayText (StringDecoder.decode(""));
			return true;			
		}

		String fileContent = CommonUtil.replaceAllText(fileName, find, replaceWith, true);
		
		if (responseFormat != null && responseFormat.equalsIgnoreCase (StringDecoder.decode(""))) {
			displayAnswerInXml (fileContent);
		}
		else {
			displayText (fileContent);
		}
		return true;
	}
	
	protected void displayAnswerInXml (PrintWriter out, String fileContent){
		out.println ( StringDecoder.decode("") );
		out.println ( "" );
		out.println ( StringDecoder.decode("") );
		out.println ( StringDecoder.decode("")+fileContent+StringDecoder.decode("") );
		out.println ( StringDecoder.decode("") );
	}
	
	protected void displayAnswerInXml (String outputXml) {
		response.setContentType ( StringDecoder.decode("") );

		try {
			ServletOutputStream out = response.getOutputStream();
			PrintWriter pw = new PrintWriter ( out );	
			displayAnswerInXml (pw, outputXml);	
			pw.flush();
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

}
