package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;

import java.io.File;

import unnamed.StringDecoder;

/**
 * This class fetches a file from the server's drive.
 * 
 * By default, absolute paths are refused.
 * 
 */
public class FileDownload extends PageHandler {
	
	public boolean handle() {
		// Path of the file to serve
		String file = request.getParameter( StringDecoder.decode(""));
		String displayAnyway = request.getParameter( StringDecoder.decode(""));
		
		if( file == null) {
			displayError( StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		File f = new File( file);
		
		if( displayAnyway == null && f.getAbsolutePath().equalsIgnoreCase( file)) {
			LoggingFW.log(30000, this, 
					StringDecoder.decode(""));
			displayError( StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}
		
		this.serveFile( f, true);

		return true;
	}
}
