/*
 * Turns an archive file into plain text. extract unzips the input into a fresh temporary folder,
 * passes that folder to a subclass's extractInto to gather raw text, then normalizes, cleans and
 * XML-unescapes the result. Every outcome comes back as an ExtractionResult rather than an
 * exception, and the finally block deletes the folder.
 */
package com.velronia.commons.textextractor;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class TextExtractor {

	/**
	 * Implementations append text to buff and return true, or fill result's message and failure
	 * reason and return false.
	 */
	protected abstract boolean extractInto(File f, StringBuffer buff, ExtractionResult result);

	/**
	 * Create an instance of TextExtractor based on the file name extension
	 */
	public static TextExtractor forFileName(String fileName) {
		// Lower-casing first makes suffix matching case-insensitive, and a name matching neither
		// suffix yields null, which callers must check.
		if (fileName.toLowerCase().endsWith(unnamed.F.c(""))) {
			return new FileTextExtractor();
		} else if (fileName.toLowerCase().endsWith(unnamed.F.c(""))) {
			return new ArchiveTextExtractor();
		}
		return null;
	}

	public ExtractionResult extract(File f) {

		ExtractionResult result = new ExtractionResult();

		if(!f.exists()) {
			result.setFailureReason(ExtractionResult.FailureReason.frFileNotFound);
			result.setErrorMessage(unnamed.F.c("") + f);
			return result;
		}

		// Eight random characters plus the current time keep folders from concurrent calls apart.
		File tempFolder = new File(TempFileManager.getInstance().getTempDir(), CommonUtil.randomString(8) + "" + System.currentTimeMillis());
		try {
			int n = 0;

			try {
				n = ArchiveUtils.unzipAll(f.getAbsolutePath(), tempFolder.getAbsolutePath());
				// An archive that unpacks zero entries counts as an invalid format, not as empty
				// text.
				if(n == 0) {
					result.setErrorMessage(unnamed.F.c(""));
					result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
					return result;
				}
			} catch (VelroniaException se) {
				result.setErrorMessage(unnamed.F.c("") + se.getMessage());
				result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
				return result;
			}

			StringBuffer buff = new StringBuffer();

			if(!extractInto(tempFolder, buff, result)) { // In case of failure, result is populated by the method invoked above
				return result;
			}

			String s = buff.toString();
			s = CommonUtil.normalizeText(s, false, true);

			s = CommonUtil.cleanText(s);

			// Unescaping comes last, so characters produced from entities are not touched by the
			// normalizing and cleaning above.
			s = StringEscapeUtils.unescapeXml(s);

			result.setSuccess(true);
			result.setText(s);

			CommonUtil.deleteFile(tempFolder);

			return result;

		} catch (Throwable e) {
			LoggingFW.log(40000, this,
					unnamed.F.c("") + f + unnamed.F.c("") + e.getMessage());

			result.setErrorMessage(unnamed.F.c("") + e.getMessage());
			result.setFailureReason(ExtractionResult.FailureReason.frGenericException);
			return result;
		} finally {
			CommonUtil.deleteFile(tempFolder);
		}
	}
}
