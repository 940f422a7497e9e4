/*
 * Finds one file under the given directory and appends its whole text to the buffer, recording
 * EXTRACTION_FAILED when findFile returns null or IO_ERROR when reading fails.
 */
package com.velronia.v.extract;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class SingleFileExtractor extends TextExtractor {
	@Override
	protected boolean extractInto(File zippedFile, StringBuffer aSB, ExtractionResult result) {
		File extractDir = null;
		if ((extractDir = FileUtil.findFile(zippedFile, StringDecoder.decode(""), false)) == null) {
			result.setErrorMessage(StringDecoder.decode(""));
			result.setErrorKind(ErrorKind.EXTRACTION_FAILED);
			return false;
		}
		try {
			String lsText = FileUtil.readText(extractDir);
			aSB.append(lsText);
		} catch (IOException e) {
			result.setErrorMessage(new StringBuilder(StringDecoder.decode("")).append(extractDir).toString());
			result.setErrorKind(ErrorKind.IO_ERROR);
			// Returning false tells the caller that the result already holds the error kind and
			// message.
			return false;
		}
		return true;
	}
}
