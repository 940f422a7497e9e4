package com.velronia.syncrify.handler;

import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.util.LicenseManager;

import java.io.File;

import unnamed.StringDecoder;

public class MainDoor extends SyncrifyHandler{	
	
	private void clearBrandingCache(){
		String filePath = StringDecoder.decode("");
		File f = new File( filePath);
		f.delete();
		Brander.getInstance().init();
	}

	@Override
	public void dealWithIt() {
		
		if ( !AppConfig.getInstance().getBooleanValue( "")) {
			worker.dispatchToJSP(StringDecoder.decode(""), this.request, this.response);
			return;			
		}		
		
		String brandingBin = AppConfig.getInstance().getStringValue( StringDecoder.decode(""), "");
		int licType = new LicenseManager().getLicenseType();		
		if (brandingBin == null || brandingBin.trim().length() == 0 || licType == 0){
			if ( worker.getAuthorizationLevel() == 1){
				displayError( StringDecoder.decode(""), StringDecoder.decode(""));
			}else{
				worker.dispatchToJSP( StringDecoder.decode(""), this.request, this.response);
			}
		}else{
			worker.dispatchToJSP(StringDecoder.decode(""), this.request, this.response);		
			// License types below 2 get the branding cache cleared
			if ( licType < 2) {
				clearBrandingCache();
			}
		}

	}
}
