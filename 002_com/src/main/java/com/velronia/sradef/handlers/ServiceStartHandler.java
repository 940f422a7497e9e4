/*
 * Starts archive extraction; on success it creates the work directory and redirects. An
 * ErrorCodeException is logged and its message is appended to the text shown to the user.
 */
package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.ArchiveInstaller;
import com.velronia.sradef.auth.RequestHandler;

public class ServiceStartHandler extends RequestHandler {
	@Override
	public boolean process() {
		try{
			boolean ok = ArchiveInstaller.getInstance().startExtraction();
			// When startExtraction returns false, this method sends neither a redirect nor a
			// message.
			if(ok){
				ArchiveInstaller.getInstance().createWorkDir();
				redirectTo(decode("")); 
			}
		}catch(ErrorCodeException ee){			
			LoggingFW.log(40000, this, ee.getMessage(), ee);
			showMessage(decode(""), decode("") + ee.getMessage());
		}
		
		return true;
	}

}
