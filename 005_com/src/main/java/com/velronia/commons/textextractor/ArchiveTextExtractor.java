/*
 * Gathers text from every file that CommonUtil.extractToList collects under the unpacked folder,
 * joining the pieces with CRLF, and reports an invalid format when nothing is collected.
 */
package com.velronia.commons.textextractor;

import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArchiveTextExtractor extends TextExtractor {

	@Override
	protected boolean extractInto(File f, StringBuffer buff, ExtractionResult result) {

		List<File> list = new ArrayList<File>();
		// The returned count decides failure, while the list is filled in place and read in the
		// order given.
		int n = CommonUtil.extractToList(f, unnamed.F.c(""), true, list);

		if(n == 0) {
			result.setErrorMessage(unnamed.F.c(""));
			result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			return false;
		}

		try {
			for (File f1 : list) {
				String s = CommonUtil.readFileText(f1);
				// CRLF after each file keeps the end of one file from running into the start of
				// the next.
				buff.append(s).append("\r\n");
			}

			return true;
		} catch (IOException ioe) {
			result.setErrorMessage(unnamed.F.c("") + f);
			result.setFailureReason(ExtractionResult.FailureReason.frIOException);
			return false;
		}
	}
}
