/*
 * Reads the text of several files from the folder that TextExtractor.extract has unpacked, joining
 * each file's text with a CRLF so the base class can clean and unescape the combined string.
 */
package com.velronia.commons.textextractor;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArchiveTextExtractor extends TextExtractor
{
	@Override
	protected boolean doExtract(File file, StringBuffer sb, ExtractionResult result)
	{
		List<File> targetEntries = new ArrayList<File>();
		
		int extractedFileCount = FileUtil.extractArchive(file, unnamed.I.C(""), true, targetEntries);
		
		// A count of zero is reported as invalid format, and returning false makes extract stop
		// before cleanup, so no text is set.
		if ( extractedFileCount == 0)
		{
			result.addMessage(unnamed.I.C(""));
			result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			return false;
		}
		
		try
		{
			for ( File extractedFile : targetEntries)
			{
				
				sb.append(FileUtil.readText(extractedFile)).append("\r\n");
			}
		}
		catch (IOException e)
		{			
			// One unreadable file fails the whole extraction, and any text already appended is
			// dropped.
			result.addMessage(unnamed.I.C("") + file);
			result.setFailureReason(ExtractionResult.FailureReason.frIOException);
			return false;
		}
		
		return true;
	}
}
