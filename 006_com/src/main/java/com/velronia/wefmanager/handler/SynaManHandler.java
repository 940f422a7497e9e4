package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.wefmanager.auth.LicenseChecker;

import unnamed.StringDecoder;

/**
 * The base class for building servlets.
 */

public class SynaManHandler extends BaseRequestHandler {
	
	public static final String I_LOVE_VELRONIA 					= "";	

	///////////////////////////////////////////////////////////////////////////
	
	protected String featureLimitedToEE () {

		String v = StringDecoder.decode ("");
	
		request.setAttribute (I_LOVE_VELRONIA, v);
		return v;
	}	
	
	///////////////////////////////////////////////////////////////////////////	
	
	/**
	 * Sets the breadcrumb on top of the page.
	 * 
	 * @param li list of breadcrumb elements
	 */
	protected void setBreadcrumbs (String[][] li) {
		request.setAttribute (StringDecoder.decode (""), li);
	}
		
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean handle () {
		
		if (new LicenseChecker().checkLicense(true) >= 2) { 
			request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
		}
		
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////	

	
	protected void markConfigSavedSuccessfully () {
		request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
	}
	
	///////////////////////////////////////////////////////////////////////////		
	
	/**
	 * Returns true if this is the Enterprise edition. 
	 * 
	 * @return true if this is the Enterprise edition.
	 */
	protected boolean isEe () {
		LicenseChecker lm = new LicenseChecker ();
		if (lm.checkLicense (true) < 3)
			return false;
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////	

	/**
	 * Sets the title for the page.
	 * 
	 * @param value Page title.
	 */
	protected void setDeeperPageTitle (String value) {
		request.setAttribute (StringDecoder.decode (""), value); 	
	}	
}//EOF
