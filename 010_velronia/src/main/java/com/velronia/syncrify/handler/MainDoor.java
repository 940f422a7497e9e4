/*
 * Chooses where a user's home request goes, based on configuration and license state. A disabled
 * config flag forwards at once. A non-blank license key with a non-zero license type forwards to a
 * fixed page, and for types below 2 branding is also rebuilt. Otherwise run mode 1 shows an error,
 * and other modes forward to a path read through FileUtil.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.util.LicenseManager;

import java.io.File;

import unnamed.StringDecoder;

/**
 * The user's home page
 */
public class MainDoor extends SyncrifyHandler {
	
	

	public void dealWithIt(){
		if (!AppConfig.getInstance().getBooleanValue("")){
			worker.forward(StringDecoder.decode(""), request, response);
			return;
		}
		
		String key = AppConfig.getInstance().getStringValue(FileUtil.getText(StringDecoder.decode("")), ""); 
		int type = new LicenseManager().getLicenseType();
		
		// Type 0 counts as unlicensed even when a key is present, and a blank key fails even with
		// a non-zero type.
		if (key != null && key.trim().length() != 0 && type != 0){
			worker.forward(StringDecoder.decode(""), request, response);
			
			/*
			 * For lower license types, rebuild the branding so that it
			 * reflects the current license without a restart.
			 */
			if (type < 2){
				resetBranding();
			}
			return;			
		}
		
		// No usable license key.
		if (worker.getRunMode() == 1){
			displayError(StringDecoder.decode(""), FileUtil.getText(StringDecoder.decode("")));	
			return;
		}
		
		worker.forward(FileUtil.getText(StringDecoder.decode("")), request, response);		
	}

	
	private void resetBranding(){
		String brandingFileName = FileUtil.getText(StringDecoder.decode(""));
		// The boolean from delete is ignored, so init runs whether or not the file existed.
		new File(brandingFileName).delete();
		Brander.getInstance().init();					
	}
	
}
