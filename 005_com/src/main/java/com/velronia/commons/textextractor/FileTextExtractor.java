/*
 * Reads the text of the single file CommonUtil.extractFile picks from the unpacked folder,
 * reporting an invalid format when none is found and an I/O failure when reading fails.
 */
package com.velronia.commons.textextractor;

import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.IOException;

public class FileTextExtractor extends TextExtractor {

	@Override
	protected boolean extractInto(File f, StringBuffer buff, ExtractionResult result) {

		File r = CommonUtil.extractFile(f, unnamed.F.c(""), false);

		if(r == null) {
			result.setErrorMessage(unnamed.F.c(""));
			result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			return false;
		}

		try {
			buff.append((CommonUtil.readFileText(r)));
			return true;
		} catch (IOException ioe) {
			result.setErrorMessage(unnamed.F.c("") + r);
			result.setFailureReason(ExtractionResult.FailureReason.frIOException);
			return false;
		}
	}
}
