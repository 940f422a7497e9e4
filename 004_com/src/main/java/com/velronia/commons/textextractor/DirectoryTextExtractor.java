package com.velronia.commons.textextractor;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Derives all parsable text from a given directory by recursively visiting all
 * sub-directories looking for parsable documents and by deriving parsable texts
 * from those documents.
 */

public class DirectoryTextExtractor extends TextExtractor {

	/**
	 * Appends the contents of all matching files, found by recursively visiting all
	 * sub-directories, to the given StringBuffer.
	 */
	protected boolean appendText(File inputDirectory, StringBuffer appendTo, ExtractionResult r) {
		
		// collect all files recursively from this directory
		List files = new ArrayList();

		if ( TGlob.searchFiles( inputDirectory,  StringDecoder.decode("") , true, files) == 0 ) {
			r.setErrorMessage(  StringDecoder.decode("") );
			r.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			return false;
		}
		
		
		// appends the contents of each file into the StringBuffer
		try {			
			for (Iterator iter = files.iterator(); iter.hasNext(); ) {
				File file = (File) iter.next();
				appendTo.append( TGlob.getFileContents(file) ).append("\r\n");
			}			
		} catch( IOException ex ) {
			r.setErrorMessage( new StringBuilder(  StringDecoder.decode("") ).append(inputDirectory).toString() );
			r.setFailureReason(ExtractionResult.FailureReason.frIOException);
			return false;
		}
		
		return true;
	}


}
