/*
 * Lets an admin view or overwrite a text file named by request parameters. handle checks fn and pt
 * and resolves them to an existing absolute path with resolveModifyFilePath. Without modifiedText
 * it shows the contents, passed through TGlob.fixHtmlString, on ModifyRawFile.jsp; with
 * modifiedText it writes that text over the file.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.TGlob;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ModifyRawFile extends WorkerHandler {

	/**
	 * Returns null on any read error, and handle reports null as an unreadable file.
	 */
	private static String readFileContents(String fName) {
		String fCont = null;
		
		try {
			fCont = TGlob.getFileContents(fName);
		} catch (FileNotFoundException e) {
			// Intentionally eaten
		} catch (IOException e) {
			// Intentionally eaten
		}
		
		return fCont;
	}
	
	@Override
	public boolean handle() {
		String fn = request.getParameter("fn" );
		String pt = request.getParameter("pt" );
		String modifiedText = request.getParameter("modifiedText" );
		
		// A blank or whitespace-only fn or pt is rejected before any file lookup.
		if( fn == null || pt == null 
				|| fn.trim().length() == 0 || pt.trim().length() == 0 ) {
			displayError( "Invalid input", "Incomplete input. Make sure all required parameters are provided in your request." );
			return true;
		}
		
		String actualFileName;
		actualFileName = resolveModifyFilePath( pt, fn );
		
		if( actualFileName == null ) {
			displayError( "Internal error", "Unable to read source file. File not found." );
			return true;
		}
		
		if( modifiedText == null ) {// Get the file and send it out
			String actualFileContents = readFileContents( actualFileName );
			if( actualFileContents != null ) {
				actualFileContents = TGlob.fixHtmlString( actualFileContents );
				request.setAttribute("ft", actualFileContents );
				dispatchToJsp( "ModifyRawFile.jsp" );
			} else {
				displayError( "Internal error", "Unable to read source file." );
				return true;
			}
		} else {
			// Success is reported through the error-page helper, with the title Success.
			TGlob.saveToFile(new File( actualFileName ), modifiedText );
			displayError( "Success", "File saved successfully" );
		}
		return true;
	}
	
	private String resolveModifyFilePath( String pt, String fn ) {
		String filePath = null;
		File f;
		
		// The pt values "ap" and "rp" both use fn as given, so a relative fn resolves against the
		// working directory. "wp" resolves fn under the web root's webapps/ROOT. Any other pt, or
		// a path that does not exist, yields null.
		if( pt.equals( "ap" ) || pt.equals( "rp" ) ) {
			
			f = new File( fn );
			if( f.exists() ) {
				filePath = f.getAbsolutePath();
			}
			
		} else if( pt.equals( "wp" ) ) {
			String ftPath = StaticConfig.getInstance().getWebRootDir(true);
			ftPath += "/webapps/ROOT/" + fn;
			f = new File( ftPath );
			if( f.exists() ) {
				filePath = f.getAbsolutePath();
			}
		}
		
		return filePath;
	}
}
