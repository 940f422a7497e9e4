/*
 * Shows a certificate import page, or processes an uploaded certificate when the action parameter
 * matches. The upload is saved under the web root, the first file is renamed to a fixed name, and
 * then two properties are written. Every error message is collected in one buffer: an empty buffer
 * leads to the success JSP, otherwise an error page shows the collected text.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.PropertiesStore;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.newsite.ImageFile;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class ImportCert extends FileUpload {
	
	private void showImportPage() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void importUploadedCert() {
		String path = new StringBuilder(String.valueOf(StaticConfig.getInstance().getWebRootDir(true))).append(StringDecoder.decode("")).toString();
		StringBuffer sb = new StringBuffer();

		// Upload the file
		Map map = new HashMap(3);
		// uploadFiles also fills map with form fields, and one of those fields is read later for
		// validation.
		List files = uploadFiles(request, "", "", path, map);

		// At least one file should have been uploaded
		if (files.size() < 1 ) {
			// With no file uploaded, the message is appended but validation still runs.
			sb.append(StringDecoder.decode(""));
		} else  {
			File source = new File(((ImageFile) files.get(0)).getFilePath());
			File dest   = new File(path, StringDecoder.decode(""));
			// renameTo signals failure by returning false rather than throwing, so the failure is
			// logged and a message added.
			if ( !source.renameTo( dest ) ) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				sb.append(StringDecoder.decode(""));
			}
		}
		
		// Validate 
		String errorStr = validateCert((String) map.get(StringDecoder.decode("")));
		// validateCert receives a value from the form map, not the path of the renamed file.
		if ( errorStr != null ) {
			sb.append(errorStr);
		}

		// Write error message, if any
		if ( sb.length() == 0 ) {
			dispatchToJsp(StringDecoder.decode("") );
		} else {
			displayError(StringDecoder.decode(""), sb.toString());
		}
	}
	
	private String validateCert( String dest) {
		
		// Write property
		PropertiesStore cs = new PropertiesStore();
		// The two properties are written in order; the first failure returns its message and skips
		// the second write, and null means both were written.
		if ( cs.writeProperty(StringDecoder.decode(""), StringDecoder.decode(""), true) == false ) {
			return StringDecoder.decode("");
		}
		if ( cs.writeProperty(StringDecoder.decode(""), dest, true) == false ) {
			return StringDecoder.decode("");
		}
		return null;
	}
	
	@Override
	public boolean handle() {
		// For worker states 2 and above, a request attribute is set before either branch runs.
		if ( worker.getState() >= 2) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		String action = request.getParameter(StringDecoder.decode(""));
		if (action!=null&&action.equalsIgnoreCase(StringDecoder.decode(""))) {
			importUploadedCert();
		} else {
			showImportPage();
		}
		return true;		
	}

}
