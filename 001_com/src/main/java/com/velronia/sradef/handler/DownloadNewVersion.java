package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.VersionManager;

import unnamed.StringDecoder;

/**
 * Downloads a new version of the application.
 *
 */
public class DownloadNewVersion extends ServletHelperBase {
	
	/**
	 * Downloads the new version. If it was downloaded, the step 2 XML is
	 * downloaded as well and control is dispatched to a JSP page. Errors
	 * are logged and displayed.
	 */
	public boolean handle(){

		try {
			
			if (VersionManager.getInstance().downloadNewVersion()){
				VersionManager.getInstance().downloadStep2Xml();
				dispatchToJsp(StringDecoder.decode(""));
			} 			
		} catch(VelroniaException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			
			displayError(StringDecoder.decode(""), 
						 StringDecoder.decode("") + e.getMessage());
			
		}
		
		return true;
	}//handle()
}//DownloadNewVersion
