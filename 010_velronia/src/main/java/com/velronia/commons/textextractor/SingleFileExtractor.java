/*
 * Pulls text from a single file taken out of a source folder, appending it to a buffer and writing
 * any failure into the result object.
 */
package com.velronia.commons.textextractor;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class SingleFileExtractor extends TextExtractor {

    @Override
    protected boolean appendText( File srcFolder, StringBuffer output, ExtractionResult result  )
    {
        File file = null;
        try
        {
            // An IOException is swallowed and leaves file null, which is then reported as an
            // invalid format.
            file = FileUtil.extractFile(srcFolder, StringDecoder.decode(""), false);
        }
        catch( IOException e )
        {
        }
        if( file == null )
        {
            result.setErrorMessage(StringDecoder.decode(""));
            result.setFailureReason( ExtractionResult.FailureReason.frInvalidFormat );
            return false;
        }
        
        try
        {
            // No separator is appended, unlike MultiFileExtractor, since there is only one file.
            output.append( FileUtil.readFileText(file) );
            return true;
        }
        catch( IOException e )
        {
            // The message names the extracted file rather than the source folder.
            result.setErrorMessage(StringDecoder.decode("") + file );
            result.setFailureReason( ExtractionResult.FailureReason.frIOException );
            return false;
        }        
    }
    
}
