/*
 * Answers framework test requests with no business logic. handle reads one request parameter and,
 * if it matches either of two decoded constants, runs that branch; any other value, or none, gets
 * a fixed text reply. writeTestPage sends the identifier from TcpRequestClient.buildIdentifier()
 * as the raw response body. logUnexpectedParam checks a submitted code against that same
 * identifier and logs only when they differ.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.TcpRequestClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * This is a test page that can be used to test the framework. It does
 * not have any business logic
 *
 */
public class FWTester extends ServletHelperBase {

    @Override
	public boolean handle(){

		
		String testCase = request.getParameter(StringDecoder.decode(""));
		
		//*****************************************
		// Logs an unexpected parameter
		//*****************************************
		if (testCase != null && testCase.equals(StringDecoder.decode(""))){
			// Each branch returns at once, so only one reply is written to the response.
			logUnexpectedParam();
			return true;
		}
		
		//*****************************************
		// Writes the test page
		//*****************************************
		if (testCase != null && testCase.equals(StringDecoder.decode(""))){
			writeTestPage();
			return true;
		}
		
		displayText(StringDecoder.decode(""));
				
		return true;
	}//handle()
	
	private void writeTestPage(){
		
		// Content-Length is set from this array's byte count, so the body must be written from
		// this same array.
		byte response1[] =TcpRequestClient.buildIdentifier().getBytes();

		response.setContentType(StringDecoder.decode(""));
		response.setHeader("", StringDecoder.decode(""));
		response.setContentLength(response1.length);
		try {
			// The stream is flushed and closed here, so nothing else can be added to this response
			// afterwards.
			OutputStream out = (ServletOutputStream)response.getOutputStream();
			out.write(response1);
			out.flush();
			out.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}

	}//writeTestPage
	
    private void logUnexpectedParam(){
    	
    	String parmName = request.getParameter(StringDecoder.decode(""));
    	String code = request.getParameter("");
    	
    	// A missing code gets a text reply without anything being logged.
    	if (code == null){
    		displayText(StringDecoder.decode(""));
			return;
    	}
    	
    	// A match gets a plain reply. A mismatch is logged at level 20000 with the parameter name,
    	// the client address and the code that was sent.
    	if (code.equals(TcpRequestClient.buildIdentifier())){
    		displayText(StringDecoder.decode(""));    		
    	} else {
    		LoggingFW.log(20000, this, 
    				 StringDecoder.decode("") + parmName + 
    				 StringDecoder.decode("") + ClientAddressResolver.getClientAddress(request) +
    				 StringDecoder.decode("") + code);
			displayText(StringDecoder.decode(""));
    	}
    }//logUnexpectedParam
}//FWTester
