/*
 * Concatenates the text of the files collected under the given directory into the buffer, and
 * records a failure in the result when no files are collected or one cannot be read.
 */
package com.velronia.v.extract;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class MultiFileExtractor extends TextExtractor {
	@Override
	protected boolean extractInto(File zippedFile, StringBuffer aSB, ExtractionResult result) {
		List<File> files = new ArrayList<File>();
		// A zero return from collectFiles is reported as EXTRACTION_FAILED before anything is
		// read.
		if (FileUtil.collectFiles(zippedFile, StringDecoder.decode(""), true, files) == 0) {
			result.setErrorMessage(StringDecoder.decode(""));
			result.setErrorKind(ErrorKind.EXTRACTION_FAILED);
			return false;
		}
		try {
			for (File file : files) {
				// Each file's text is followed by CRLF so adjacent files stay apart.
				aSB.append(FileUtil.readText(file)).append("\r\n");
			}
		} catch (IOException e) {
			result.setErrorMessage(new StringBuilder(StringDecoder.decode("")).append(zippedFile).toString());
			result.setErrorKind(ErrorKind.IO_ERROR);
			return false;
		}
		return true;
	}
}
