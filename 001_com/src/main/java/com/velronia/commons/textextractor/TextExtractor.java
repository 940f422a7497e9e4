package com.velronia.commons.textextractor;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AppEnvironment;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The base class for various text extractors. 
 */
public abstract class TextExtractor
{
	/**
	 * Creates a {@link TextExtractor} based on the file name
	 * @param fileName
	 * @return the extractor, or null if the file name is not recognized
	 */
	public static TextExtractor forFileName(String fileName)
	{
		if ( fileName.toLowerCase().endsWith(unnamed.I.C("")))
			return new SingleFileTextExtractor();
		else
		if ( fileName.toLowerCase().endsWith(unnamed.I.C("")))
			return new ArchiveTextExtractor();
		else
			return null;
	}
	
	/**
	 * Extracts the text from the file. It is up to the derived classes to see if
	 * this method can handle the given file types
	 */
	protected abstract boolean doExtract(File file, StringBuffer sb, ExtractionResult result);
		
	/**
	 * This method takes the original file, extracts the content and passes off the 
	 * content to doExtract(). This prepares the content a root folder, so the content
	 * extraction is easier
	 * @param file
	 */
	public ExtractionResult extract(File file)
	{
		ExtractionResult result = new ExtractionResult();
		
		if ( ! file.exists())
		{
			result.setFailureReason(ExtractionResult.FailureReason.frFileNotFound);
			result.addMessage(unnamed.I.C("") + file);
			return result;
		}
		
		File unzipFolder = new File(AppEnvironment.getInstance().getTempDirectory(), 
				FileUtil.randomString(8) + "" + System.currentTimeMillis());
		try
		{
			try
			{
				if ( ZipUtil.extractZip(file.getAbsolutePath(), unzipFolder.getAbsolutePath()) == 0)
				{
					result.addMessage(unnamed.I.C(""));
					result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
					return result;
				}
			}
			catch (VelroniaException e)
			{
				result.addMessage(unnamed.I.C("") + e.getMessage());
				result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
				return result;			
			}

			StringBuffer sb = new StringBuffer();
			if ( doExtract(unzipFolder, sb, result) == false)
				return result;
			
			// Clean up
			String originalText = FileUtil.collapseWhitespace(FileUtil.normalizeText(sb.toString(), false, true));
			// Unescape XML entities in the text
			originalText = StringEscapeUtils.unescapeXml(originalText);
			
			// SUCCESS!
			result.setSuccess(true);
			result.setText(originalText);
			
			FileUtil.delete(unzipFolder);

			return result;
				
		}
		// Defensive code
		catch (Throwable t)
		{
			LoggingFW.log(40000, this, unnamed.I.C("")  + file + unnamed.I.C("") + t.getMessage());
			result.addMessage(unnamed.I.C("") + t.getMessage());
			result.setFailureReason(ExtractionResult.FailureReason.frGenericException);
			return result;
		}
		finally
		{
			FileUtil.delete(unzipFolder);			
		}
		
	}
	
}
