/*
 * Chooses the entry page from configuration and license state. When a configuration flag is off,
 * it dispatches to one JSP. When the branding value is blank or the license type is 0, it shows an
 * error to level-1 workers and another JSP to everyone else. Otherwise it dispatches to a third
 * JSP and, for license types below 2, then deletes a cached file and reinitializes Brander.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.util.LicenseManager;

import java.io.File;

import unnamed.StringDecoder;

public class MainDoor extends SyncrifyHandler{	
	
	/**
	 * The result of delete is ignored, so Brander.init runs whether or not the file existed.
	 */
	private void clearBrandingCache(){
		String filePath = StringDecoder.decode("");
		File f = new File( filePath);
		f.delete();
		Brander.getInstance().init();
	}

	@Override
	public void dealWithIt() {
		
		if ( !AppConfig.getInstance().getBooleanValue( "")) {
			dispatchToJsp(StringDecoder.decode(""));
			return;			
		}		
		
		String brandingBin = AppConfig.getInstance().getStringValue( StringDecoder.decode(""), "");
		int licType = new LicenseManager().getLicenseType();		
		// A null or blank branding value and a license type of 0 both take this branch.
		if (brandingBin == null || brandingBin.trim().length() == 0 || licType == 0){
			if ( worker.getAuthorizationLevel() == 1){
				displayError( StringDecoder.decode(""), StringDecoder.decode(""));
			}else{
				dispatchToJsp(StringDecoder.decode(""));
			}
		}else{
			dispatchToJsp(StringDecoder.decode(""));		
			// License types below 2 get the branding cache cleared
			if ( licType < 2) {
				clearBrandingCache();
			}
		}

	}
}
