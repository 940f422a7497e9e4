package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import java.io.File;

import unnamed.StringDecoder;

/**
 * This is used by the page designer to serve back the 
 * image that was uploaded on the server side
 *
 */
public class FileDownload extends ServletHelperBase {
	
	/**
	 * Serves the requested file. Absolute paths are refused unless
	 * the request explicitly allows them.
	 */
	public boolean handle(){
		
		String fName = request.getParameter(StringDecoder.decode(""));
		boolean disallowPrivateAccess = request.getParameter(StringDecoder.decode("")) != null;
		
		if (fName == null){
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		File file = new File(fName);
		if (!disallowPrivateAccess && file.getAbsolutePath().equalsIgnoreCase(fName)){
			LoggingFW.log(30000, 
					      this,
					      StringDecoder.decode(""));
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}
		serveFile(file, true);
		
		return true;
	}
}//FileDownload
