package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Replaces text in a file named by the request and sends back the result.
 * 
 */

public class TextReplace extends BaseRequestHandler {

	private static final String emptyValue = "";
	/**
	 * Writes the answer to the response as XML
	 * @param text Text to send
	 */	

	protected void displayAnswerInXml(String text){
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream out = response.getOutputStream();
			PrintWriter pw = new PrintWriter(out);
			displayAnswerInXml(pw, text);
			pw.flush();			
		}catch(IOException e){
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Writes the answer as XML to the given writer
	 * @param pw PrintWriter object for the servlet response
	 * @param text Text to send
	 */	

	protected void displayAnswerInXml(PrintWriter pw, String text){	
		pw.println(StringDecoder.decode("") );
		pw.println(emptyValue);
		pw.println(StringDecoder.decode("") );
		pw.println(StringDecoder.decode("") + text + StringDecoder.decode(""));
		pw.println(StringDecoder.decode("") );
	}
	
	@Override
	public boolean handle() {
		String searchTag = request.getParameter(StringDecoder.decode(""));
		String replaceTag = request.getParameter(StringDecoder.decode(""));
		String fileName = request.getParameter(StringDecoder.decode(""));
		String mediaType = request.getParameter(StringDecoder.decode(""));
		
		if (searchTag == null || replaceTag == null || fileName == null){
			displayText(StringDecoder.decode(""));
			return true;
		}
		
		// Load and replace at the same time
		String text = FileUtils.replace(fileName, searchTag, replaceTag, true);

		// Send the answer as XML when asked to
		if (mediaType != null && mediaType.equalsIgnoreCase(StringDecoder.decode(""))){
			displayAnswerInXml(text);
		}else{
			displayText(text);
		}
		
		return true;
	}
}
