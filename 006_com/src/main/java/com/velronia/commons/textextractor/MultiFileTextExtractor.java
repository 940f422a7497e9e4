package com.velronia.commons.textextractor;

import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultiFileTextExtractor extends TextExtractor {

	/**
	 * Extracts the text of every matching file in the content directory and appends it to the buffer, one file after another.
	 */
	@Override
	protected boolean extractText(File p_contentDir, StringBuffer p_buffer, ExtractionResult p_result) {
		List<File> fileList = new ArrayList<File>();
		if (FileUtils.findFiles(p_contentDir, unnamed.I.d(""), true, fileList) == 0) {
			p_result.setError(unnamed.I.d(""));
			p_result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			return false;
		}

		try {
			for (File file : fileList) {
				p_buffer.append(FileUtils.readFile(file)).append("\r\n");
			}
			return true;

		} catch (IOException e) {
			p_result.setError(unnamed.I.d("") + p_contentDir);
			p_result.setFailureReason(ExtractionResult.FailureReason.frIOException);
			return false;
		}

	}

}
