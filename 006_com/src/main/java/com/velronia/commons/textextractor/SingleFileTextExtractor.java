/*
 * Reads the single matching file of an unpacked archive into the buffer that TextExtractor.extract
 * later cleans, unescapes and stores.
 */
package com.velronia.commons.textextractor;

import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class SingleFileTextExtractor extends TextExtractor {
	/**
	 * Extracts the text of a single file found in the content directory.
	 */
	@Override
	protected boolean extractText(File p_contentDir, StringBuffer p_buffer, ExtractionResult p_result) {
		// The found file replaces the directory parameter, so the I/O error message names the
		// file; null means no match, reported as an invalid format.
		p_contentDir = FileUtils.findFile(p_contentDir, unnamed.I.d(""), false);
		if (p_contentDir == null) {
			p_result.setError(unnamed.I.d(""));
			p_result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			return false;
		}
		try {
			p_buffer.append(FileUtils.readFile(p_contentDir));
			return true;

		} catch (IOException e) {
			p_result.setError(unnamed.I.d("") + p_contentDir);
			p_result.setFailureReason(ExtractionResult.FailureReason.frIOException);
			return false;
		}
	}

}
