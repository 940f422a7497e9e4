/*
 * Gathers text from several files unpacked out of a source folder into one buffer, writing any
 * failure into the result object.
 */
package com.velronia.commons.textextractor;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class MultiFileExtractor extends TextExtractor
{

	@Override
	protected boolean appendText( File srcFolder, StringBuffer output, ExtractionResult result )
	{
		List<File> files = new ArrayList<File>();
		int count = 0;
		try
		{
			// The extracted files are collected into the list. An IOException is swallowed and
			// leaves count at 0, so it is reported below as an invalid format rather than an I/O
			// error.
			count = FileUtil.extractArchive( srcFolder, StringDecoder.decode(""), true, files );
		}
		catch( IOException e )
		{
		}
		if( count == 0 )
		{
			result.setErrorMessage( StringDecoder.decode("") );
			result.setFailureReason( ExtractionResult.FailureReason.frInvalidFormat );
			return false;
		}

		try
		{
			for( File file : files )
			{
				// A CRLF after each file keeps the text of adjacent files apart. If any read
				// fails, the text of earlier files stays in the output.
				output.append( FileUtil.readFileText( file ) ).append( "\r\n" );
			}
			return true;
		}
		catch( IOException e )
		{
			result.setErrorMessage( StringDecoder.decode("") + srcFolder );
			result.setFailureReason( ExtractionResult.FailureReason.frIOException );
			return false;
		}
	}

}
