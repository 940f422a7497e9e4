package com.velronia.commons.textextractor;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Class responsible for extracting text from supported file types. But on its own, this class cannot extract
 * text from any file types. They enforcement or implementation of the actual extraction logic is left to
 * the sub-classes which implement {@link #extractText(File, StringBuffer, ExtractionResult)} method.
 *
 */
public abstract class TextExtractor {

    
    /**
     * Extracts text from the given file and returns the result of the type {@link ExtractionResult}. 
     * The result object contains either the extracted text, or some information about any failure 
     * encountered during the process. 
     * 
     * The sequence of events in this method goes more or less like this:
     *  - Extract the content into a temporary folder
     *  - Invoke the abstract method {@link #extractText(File, StringBuffer, ExtractionResult)} to retrieve the content
     *  - Unescape XML characters and add it to the object to be returned to the caller
     *  - Delete the temporary folder.
     * 
     * If the file is not found or is not formatted properly or any other problem prevents the 
     * text extraction, the details of the failure will be communicated back to the caller 
     * by changing the property {@link ExtractionResult#getFailureReason()}. This property will 
     * be left intact if the extraction is successful.
     * 
     * Following are the potential reasons for a failure:
     *  - The source file does not exist
     *  - The source file's format is invalid, or the file does not contain the supported file types
     *  - The extracted content cannot be read
     *  - There is an exception while processing the file.
     *   
     * @param file Source File
     * @return The result of the type {@link ExtractionResult}
     */
    public ExtractionResult extract( File file )
    {
        ExtractionResult extr = new ExtractionResult();

        if( file.exists() == false )
        {
            extr.setFailureReason( ExtractionResult.FailureReason.frFileNotFound );
            extr.setMessage(StringDecoder.decode("") + file);
            return extr;
        }
        
        // Create a new folder specific to this file.
        File folder = new File( TempFileManager.getInstance().getSystemTempDirectory(), 
                                FileUtil.randomString(8) + "" + System.currentTimeMillis() );
        
        String txt;
        try
        {
            try
            {
                if( ZipArchiver.extractZipFileAll( file.getAbsolutePath(), folder.getAbsolutePath() ) == 0 )
                {
                    extr.setMessage(StringDecoder.decode(""));
                    extr.setFailureReason( ExtractionResult.FailureReason.frInvalidFormat );
                    return extr;            
                }
            }
            catch (VelroniaException e)
            {
                extr.setMessage(StringDecoder.decode("") + e.getMessage());
                extr.setFailureReason( ExtractionResult.FailureReason.frInvalidFormat );
                return extr;            
            }
            
            StringBuffer sb = new StringBuffer();
            boolean status = extractText( folder, sb, extr );
            if( status == false )
            {
                return extr;
            }

            txt = FileUtil.cleanText( sb.toString(), false, true );
            txt = FileUtil.normalizeWhitespace( txt );
            txt = StringEscapeUtils.unescapeXml( txt );
            extr.setSuccess(true);
            extr.setText( txt );
            
            FileUtil.deleteFile(folder);

            return extr;
        }
        catch( Throwable e )
        {
            LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage() );
            extr.setMessage(StringDecoder.decode("") + e.getMessage());
            extr.setFailureReason( ExtractionResult.FailureReason.frGenericException );
            return extr;
        }
        finally
        {
            FileUtil.deleteFile(folder);
        }
    }
    
    
    /**
     * According to the file name, this method gets the right instance of this class.
     * @param fileName Name of the file including the full path and extension
     * @return An instance of this class which can extract this type of file
     */
    public static TextExtractor forFileName( String fileName )
    {
        if( fileName.toLowerCase().endsWith( StringDecoder.decode("") ) )        
        {
            return new SingleFileExtractor(); 
        }
        if( fileName.toLowerCase().endsWith( StringDecoder.decode("") ) )
        {
            return new MultiFileExtractor();
        }

        return null;
    }
    
            
    /**
     * Extracts the text from the content under the given source folder.
     * @param srcFolder Folder containing the content of the original source file.
     * @param output Buffer holding the extracted output text
     * @param result An instance of {@link ExtractionResult} to store any failure information.
     * @return true on success; false on failure.
     */
    
    protected abstract boolean extractText( File srcFolder, StringBuffer output, ExtractionResult result ); 
}
