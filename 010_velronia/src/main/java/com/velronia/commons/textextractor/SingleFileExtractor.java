package com.velronia.commons.textextractor;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class SingleFileExtractor extends TextExtractor {

    @Override
    protected boolean extractText( File srcFolder, StringBuffer output, ExtractionResult result  )
    {
        File file = FileUtil.extractEntry(srcFolder, StringDecoder.decode(""), false);
        if( file == null )
        {
            result.setMessage(StringDecoder.decode(""));
            result.setFailureReason( ExtractionResult.FailureReason.frInvalidFormat );
            return false;
        }
        
        try
        {
            output.append( FileUtil.readFileText(file) );
            return true;
        }
        catch( IOException e )
        {
            result.setMessage(StringDecoder.decode("") + file );
            result.setFailureReason( ExtractionResult.FailureReason.frIOException );
            return false;
        }        
    }
    
}
