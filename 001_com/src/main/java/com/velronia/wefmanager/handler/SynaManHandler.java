/*
 * Base handler that sets a request attribute when the worker's licence level is 2 or more. It also
 * offers helpers for the page title, breadcrumbs given as label/link pairs, and an edition test
 * that is true for licence status 3 or higher.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.wefmanager.util.LicenseChecker;

import unnamed.StringDecoder;

public class SynaManHandler extends ServletHelperBase {
	public static final String I_LOVE_VELRONIA = "";

	protected void setDeeperPageTitle( String t ){
		request.setAttribute(  StringDecoder.decode(""), t );
	}
	
	
	@Override
	public boolean handle() {
        if( worker.getLicenseLevel() >= 2){
            request.setAttribute(  StringDecoder.decode(""), StringDecoder.decode(""));
        }
		return true;
	}

	protected void setBreadcrumbs( String[][] crumbs ){
		request.setAttribute(  StringDecoder.decode(""),  crumbs);
	}
	
	
	protected boolean isEe(){
		LicenseChecker lc = new LicenseChecker();
		if( lc.getLicenseStatus( true ) < 3 ){
			return false;
		}else{
			return true;
		}
	}
}
