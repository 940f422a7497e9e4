/*
 * Holds the request thread for a number of minutes given in a request parameter, then echoes the
 * value. A missing or non-numeric value gets an error text without sleeping.
 */
package com.velronia.syncrify.webaction;

import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.handler.SyncrifyHandler;

public class DelayHandler extends SyncrifyHandler {

    @Override
    protected void dealWithIt() {

        String val;
        // Get and validate value
        		if (	((val 	= request.getParameter(unnamed.F.c(""))) == null )
        				|| !CommonUtil.isNumeric(val) 
        				) 
        {
        	displayText(unnamed.F.c(""));
        } 
        else 
        {
        	// The 60000L factor makes the product long, so 5 gives 300000 ms without int overflow;
        	// a value outside int range still makes parseInt throw, and its message is shown.
        	try {
				// The value is a number of minutes
				Thread.sleep(Integer.parseInt(val)*60000L);
	        	displayText(unnamed.F.c("")+val+unnamed.F.c(""));
			} catch (NumberFormatException e) {
				displayText(e.getMessage());
			} catch (InterruptedException e) {
				displayText(e.getMessage());
			}
	        
        }
    }
}
