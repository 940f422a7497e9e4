/*
 * Serves a request that either redirects to a form or, when a request parameter matches a fixed
 * action name ignoring case, moves the first file collected from the request into an export
 * directory and writes two properties to a ConfigFile. Problems from both steps go into one
 * message buffer, so a single response reports all of them. An empty buffer leads to a redirect,
 * anything else to showMessage.
 */
package com.velronia.wefmanager.web;

import static unnamed.StringDecoder.decode;

import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.site.FileInfo;
import com.velronia.sradef.handlers.FileDownloadHandler;
import com.velronia.util.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads a file
 */
public class FileRenameAction extends FileDownloadHandler {
	
	/**
	 * Moves the uploaded file into the export directory.
	 */
	private void renameExportFile () {
		String exportDirPath = ServerConfig.getInstance().resolveLibraryPath(true) + decode("");
		StringBuffer errorMessage = new StringBuffer();
		Map<String, String> variableHash = new HashMap<String, String>(3);
		// collectFilesAndDenials also fills variableHash, which validateFile reads after the
		// rename; only the first entry of the returned list is used below.
		List<FileInfo> fileList = collectFilesAndDenials( request, "", "", exportDirPath , variableHash );

		if ( fileList.size() < 1 ){
			errorMessage.append ( decode("") );
		}else{			
			File f = new File ( fileList.get(0).getFilePath() );
			File f2 = new File ( exportDirPath, decode("") );
			if ( f.renameTo( f2 ) == false ){
				LoggingFW.log(40000, this,  decode("")) ;
				errorMessage.append ( decode("") );				 		
			}
		}

		// Runs even when the rename failed, so its reason is appended after any rename error.
		String reason = validateFile ( variableHash.get( decode("") ) );
		if ( reason != null ){
			errorMessage.append( reason );
		}
		
		if ( errorMessage.length() == 0 ){
			redirectTo ( decode("") );
		}else {
			showMessage ( decode(""), errorMessage.toString() );
		}
	}


	private void showForm(){
		redirectTo ( decode("") );
	}

	@Override
	public boolean process() {
		
	    // Some display settings.
	    if ( this.pageRenderer.getLevel() >= 2 ){
	    	request.setAttribute( decode(""), decode("") );
	    }

	    String action = request.getParameter( decode("") );
	    // A missing parameter counts as a form request.
	    if ( action == null || action.equalsIgnoreCase(decode("")) == false ){
	    	showForm();
	    }else{
	    	renameExportFile();
	    }
	    
	    return true;
	}

	/**
	 * Does as good a job as it could at reporting back the error. 
	 * 
	 * @return An error message if there is an error, or null if all is well.
	 */
	private String validateFile ( String exportFilePath ){
		
		final String EXCEPTION_MESSAGE = decode(""); 
		ConfigFile cFile = new ConfigFile();
		boolean b = cFile.writeProperty(decode(""), decode(""), true);
		if ( b == false ){ return EXCEPTION_MESSAGE;  }
		
		b = cFile.writeProperty(decode(""), exportFilePath, true); 
		if ( b == false ){ return EXCEPTION_MESSAGE; }

		return null;
	}

}
