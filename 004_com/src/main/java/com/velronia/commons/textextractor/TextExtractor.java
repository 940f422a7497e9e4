package com.velronia.commons.textextractor;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Is meant to be extended by classes such as DirectoryTextExtractor and FileTextExtractor.
 * This base class provides basic functionality such as <i>unzipping</i> the <b><code>inputFile</code></b> 
 * into a temporary scratch-pad area. The temporary location is always a sub-directory &quot;nested&quot;
 * below the temp directory.
 */
public abstract class TextExtractor {

	/**
	 * Derives the parsable text from a file and appends the same to the StringBuffer <b><code>appendTo</code></b>.
	 */
	protected abstract boolean appendText(File inputFile, StringBuffer appendTo,
			ExtractionResult r);

	/**
	 * First <i>unzips</i> the input into a <i>scratch pad</i> area. Derives the parsable text 
	 * by invoking the appropriate descendent method. Removes any duplicate <b><code>&lt;CR><code>&lt;LF></code></b> 
	 * sequences form the parsable text. Strips any XML/HTML elements. Modifies escaped XML text to its 
	 * interpreted text ... for example convert <i>&amp;lt;</i> to <i>&lt;</i> and so on.
	 */
	public ExtractionResult extract(File inputFile) {

		ExtractionResult r = new ExtractionResult();

		// We can't find the file, this must be a failure
		if (!inputFile.exists()) {
			r.setFailureReason(ExtractionResult.FailureReason.frFileNotFound);
			r.setErrorMessage( new StringBuilder(  StringDecoder.decode("") ).append(inputFile).toString() );
			return r;
		}

		// The temporary directory into which we unzip the file. NOTE that we
		// are not certain at this point in time whether the file IS a zip file.
		File tempDirectory = new File( TempFileManager2.getInstance().getTempDir(), 
				new StringBuilder(String.valueOf(TGlob.getARandomString(8))).append( "" ).append(System.currentTimeMillis()).toString());
		
		try {			
			StringBuffer appendTo = null;
			
			int unzipCode = -1;
			try {
				unzipCode = ZipUtil.unzip(inputFile.getAbsolutePath(), tempDirectory.getAbsolutePath());
				if ( unzipCode == 0 ) {
					r.setErrorMessage(  StringDecoder.decode("") );
					r.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
					return r;
				}
			} catch (VelroniaException e) {
				r.setErrorMessage( new StringBuilder(  StringDecoder.decode("") ).append(e.getMessage()).toString() );
				r.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
				return r;
			}
			appendTo = new StringBuffer();			
			
			if (!appendText(tempDirectory, appendTo, r))
				return r;

			String text = appendTo.toString();

			text = TGlob.stripEveryXMLTag(text, false, true);
			text = TGlob.removeDuplicateCRLF(text);
			
			// Decode the escaped characters ... for example change from &amp;lt; to &lt; 
			text = StringEscapeUtils.unescapeXml( text );
			
			r.setSuccess(true);
			r.setText(text);
			return r;
		} 
		catch (Throwable e) {			
			LoggingFW.log(40000, this, new StringBuilder(  StringDecoder.decode("") ).append(inputFile).append(  StringDecoder.decode("") ).append(e.getMessage()).toString() );
			r.setErrorMessage( new StringBuilder(  StringDecoder.decode("") ).append(e.getMessage()).toString());
			r.setFailureReason(ExtractionResult.FailureReason.frGenericException);
			return r;
		} finally {
			// Make sure we clean up
			TGlob.deleteDirectory(tempDirectory);
		}
	}

	/**
	 * Based on the <b><code>inputFileName</code></b> returns a proper TextExtractor
	 * object if the inputFileName is recognized, else returns null.
	 */
	public static TextExtractor forFileName( String inputFileName ) {
		if ( inputFileName.toLowerCase().endsWith( StringDecoder.decode("") ) )
			return new FileTextExtractor();
		
		if ( inputFileName.toLowerCase().endsWith(  StringDecoder.decode("") ) )
			return new DirectoryTextExtractor();
		
		return null;		
	}
	
}
