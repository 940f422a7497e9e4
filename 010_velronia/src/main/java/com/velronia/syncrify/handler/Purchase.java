package com.velronia.syncrify.handler;

import com.velronia.commons.pricing.PriceItem;
import com.velronia.commons.pricing.PriceList;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.CostBean;
import com.velronia.syncrify.util.BlankValueDefaults;
import com.velronia.syncrify.util.LicenseManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class Purchase extends SyncrifyHandler{

	/**
	 * Displays the list of costs on the purchase page.
	 */
	private void showCostList() {
		
        LicenseManager lm = new LicenseManager();
		String y = StringDecoder.decode("");
		if ( lm.isTrial() && !lm.checkStoredKey() ) {
			y = StringDecoder.decode("");
		}
		
		PriceList cp = new BlankValueDefaults();
		if ( cp.isLoaded()) {
			List<PriceItem>   costs = cp.getItems();
			List<CostBean>    beans = new ArrayList<CostBean>();
			CostBean cb;
			for (PriceItem item : costs ) {
				cb = new CostBean(item);
				cb.setProgId(y);
				beans.add(cb);
			}
			request.setAttribute(StringDecoder.decode(""), beans);
		}
		
		// Put the stuff that the JSP might need.
		setPurchaseAttributes();
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	
	/**
	 * Adjusts the serial number by incrementing or decrementing its fourth part.
	 * @param old			Old serial number. 
	 * @param increase		Increase the serial number. 
	 * @return				Serial number as a string. 
	 */
	private String adjustSerial(String old, boolean increase) {
		CommandLine cl = new CommandLine(old, "");
		if ( cl.argCount() != 6) {
			// Not a serial of the expected form, return it unchanged
			return old;
		}
		
		String xid = cl.getArg(3);
		if ( xid.equalsIgnoreCase(StringDecoder.decode("")) ) {
			return old;
		}
		
		int xIntId = FileUtil.parseInt( cl.getArg(3), -1);
		if ( xIntId > 0) {
			if ( increase ) {
				xIntId++;
			} else {
				xIntId--;
			}
		} else {
			// Invalid serial number, return the original ID
			return old;
		}
		
		// Reassemble the serial number
        String temp = cl.getArg(0) + "" + cl.getArg(1) + "" + cl.getArg(2) + "" + FileUtil.padLeft("" + xIntId, 6, '0') + "" + cl.getArg(4) + "" + cl.getArg(5);
		return temp;
	}
		
	
	/**
	 * Constructs the URL for buying a license.
	 */
	private String buildUrl() {
        String urlPage = getPageUrlHost() + StringDecoder.decode("") + worker.getContextPath() + StringDecoder.decode("");
        return urlPage;
	}
	

	
	/**
	 * This method forwards a request to the JSP page.
	 *
	 */
	private void forwardToJsp() {
		dispatchToJsp(StringDecoder.decode(""));
	}



	@Override
	protected void dealWithIt() {
		String xcommand = request.getParameter(StringDecoder.decode(""));
		if (  xcommand  != null && xcommand.equals(StringDecoder.decode("")) ) {
			applyLicense();
			return;
		} 

		if (  xcommand  != null && xcommand.equals(StringDecoder.decode("")) ) {
			forwardToJsp();
			return;
		}
		
		showCostList();
	}
	
	 
	/**
	 * Puts the appropriate values in the JSP page so that the correct things
	 * get displayed on the purchase page.
	 */
	private void setPurchaseAttributes() {		
				
		LicenseManager lm = new LicenseManager();
		int ltype= lm.getLicenseType();
		String xUserId = AppConfig.getInstance().getStringValue("", "");
        CommandLine cl = new CommandLine(xUserId, "");
		int xcounts = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 1);
		int xarbCount = Integer.parseInt(cl.getArg(3));
		
		// A positive fourth serial part overrides the license type and the user count
		if ( xarbCount > 0 ) {
			ltype = 1;
			xcounts = 1;
		}
		request.setAttribute("" , xUserId);
		
		// The user count decides which attributes the UI gets
		if ( xcounts == 1 ) {
			request.setAttribute(StringDecoder.decode("") , "");
			if ( ltype == 3) {
				request.setAttribute(StringDecoder.decode("")  , "");
			} else {
				request.setAttribute(StringDecoder.decode("")  , "");
			}
		} else {
			request.setAttribute(StringDecoder.decode("") , ""+xcounts);
			request.setAttribute(StringDecoder.decode("") , ""+xcounts);
		}

		request.setAttribute(StringDecoder.decode("")     , buildUrl());					// Url address that will be posted to for buying a license
		request.setAttribute(StringDecoder.decode("")      , StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode("")       , StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), "" + ltype);
        request.setAttribute(StringDecoder.decode("")     , StringDecoder.decode(""));
        request.setAttribute(StringDecoder.decode("")     , StringDecoder.decode(""));
        
        if ( StaticConfig.getInstance().isDev() ) {
        	// Extra attribute in development mode
        	request.setAttribute(StringDecoder.decode("")  , StringDecoder.decode(""));
        } 

	}
	

	/**
	 * Apply the given license key to the current setting
	 */
	private void applyLicense() {
		String keyV2 = request.getParameter("");
		String xuser = request.getParameter("");
		String xid   = request.getParameter(StringDecoder.decode(""));
		int    pcounts = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 1);
		
		// Decides whether errors are shown on the page or returned as an error response
		boolean isHTML = (request.getParameter(StringDecoder.decode("")) != null ? true : false);
		
		if ( isHTML && ( keyV2 == null || xuser == null || xid == null || keyV2.length() == 0 || xuser.length() == 0 || xid.length() == 0 ) ) {
			request.setAttribute("", StringDecoder.decode(""));
			forwardToJsp();			
			return;
		}
		
		int    counts = pcounts;
		try {
			counts = Integer.parseInt(xuser);
		} catch ( Throwable t ) {
			if ( isHTML ) {
				request.setAttribute("", StringDecoder.decode(""));
				forwardToJsp();
			} else {
				displayError(StringDecoder.decode(""), "");
			}
			return;
		}
		
		// Now check to see if we have a valid key 
		LicenseManager lm = new LicenseManager();
		int i =	 lm.checkLicenseWithCount(keyV2, xid, counts);		
		
		// A key of type 2 that fails with a count of 100 may match a neighbouring
		// serial number: try the previous one, then the next one
		if ( i == 0 && lm.classifyKey(keyV2) == 2 && lm.isInvalidKey(keyV2) && counts == 100 ) {
			// let's try to decrement the serial number by 1
			String oldKey = adjustSerial(keyV2, false);
			i = lm.checkLicenseWithCount(oldKey, xid, counts);
			
			// Decrementing failed, try incrementing instead
			if ( i == 0 ) {
				oldKey = adjustSerial(keyV2, true);
				i = lm.checkLicenseWithCount(oldKey, xid, counts);
				
				if ( i == 2 ) {
					keyV2 = oldKey;
				} 					
			} else {
				keyV2 = oldKey;
			}
			
		}
		
		
		if ( i > 0 ) {
			try {
				
				// Valid key, store it
				if ( !AppConfig.getInstance().setConfigValue("", xid)) {
					AppConfig.getInstance().addConfigValue("", xid, (short) 1);
				}
				
				if ( !AppConfig.getInstance().setConfigValue("", keyV2)) {
					AppConfig.getInstance().addConfigValue("", keyV2, (short) 1);
				}
				
				if ( !AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), ""+counts) ) {
					AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), ""+counts, (short) 1);
				}
				
				// Commit the change to persistent storage
				AppConfig.getInstance().saveConfig();

				worker.displayMessage(StringDecoder.decode(""), request, response);
				
			} catch ( InvalidInputException t ) {
				if ( isHTML ) {
					request.setAttribute("", StringDecoder.decode(""));
					forwardToJsp();
				} else {
					displayError(StringDecoder.decode(""), "");
				}
				
			}
		} else {				
			if ( isHTML ) {
				request.setAttribute("", StringDecoder.decode(""));
				forwardToJsp();
			} else {
				displayError(StringDecoder.decode(""), "");
			}
		}
	}
	
}
