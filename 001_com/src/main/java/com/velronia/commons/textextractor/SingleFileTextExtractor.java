/*
 * Reads the text of one file inside the folder that TextExtractor.extract has unpacked, and
 * appends it unchanged for the base class to clean up.
 */
package com.velronia.commons.textextractor;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class SingleFileTextExtractor extends TextExtractor
{
	@Override
	protected boolean doExtract(File file, StringBuffer sb, ExtractionResult result)
	{
		
		File extractedFile = FileUtil.extractFile(file, unnamed.I.C(""), false);
		
		// A null result means the expected file was not in the folder, which is reported as
		// invalid format.
		if ( extractedFile == null)
		{
			result.addMessage(unnamed.I.C(""));
			result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			return false;
		}
		// read the text now
		try
		{
			sb.append(FileUtil.readText(extractedFile));			
		}
		catch (IOException e)
		{			
			result.addMessage(unnamed.I.C("") + extractedFile);
			result.setFailureReason(ExtractionResult.FailureReason.frIOException);
			return false;
		}
		
		return true;
	}
}
