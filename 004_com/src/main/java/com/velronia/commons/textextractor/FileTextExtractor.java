package com.velronia.commons.textextractor;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Derives the parsable text of a single matching document found in the
 * given (unzipped) directory.
 */

public class FileTextExtractor extends TextExtractor {

	/**
	 * Looks up the matching document in the given directory and appends its
	 * contents to the given StringBuffer.
	 */
	protected boolean appendText(File inputFile, StringBuffer appendTo, ExtractionResult r) {
		
		inputFile = TGlob.searchFile( inputFile, 
				 StringDecoder.decode("") , false);
		
		if ( inputFile == null ) {
			r.setErrorMessage(  StringDecoder.decode("") );
			r.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			return false;
		}		

		// appends the contents of the file into the StringBuffer
		try {			
			appendTo.append( TGlob.getFileContents( inputFile ) );
		} catch( IOException ex ) {
			r.setErrorMessage( new StringBuilder(  StringDecoder.decode("") ).append(inputFile).toString() );
			r.setFailureReason(ExtractionResult.FailureReason.frIOException);
			return false;
		}
		
		return true;
	}

}
