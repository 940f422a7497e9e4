package com.velronia.v.extract;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.commons.util.FileUtil;
import com.velronia.util.FileUtils;
import com.velronia.util.TempFileManager;
import com.velronia.util.ZipArchive;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * TextExtractor takes a file of "some" format, extracts the text from the file and then concatenates the all the text
 * to create one string and returns it.
 * 
 */
public abstract class TextExtractor {
	/**
	 * Picks a TextExtractor by the extension of the given file name, or returns null if no extractor fits.
	 */
	public static TextExtractor forFileName(String wrapperZipFileName) {
		if (wrapperZipFileName.toLowerCase().endsWith(StringDecoder.decode(""))) {
			return new SingleFileExtractor();
		} else if (wrapperZipFileName.toLowerCase().endsWith(StringDecoder.decode(""))) {
			return new MultiFileExtractor();
		}
		return null;
	}

	/**
	 * Simply takes the input file, extracts the text from it and writes out the text into the supplied StringBuffer.
	 */
	protected abstract boolean extractInto(File ioFile, StringBuffer aSB, ExtractionResult result);

	/**
	 * The default implementation of the extract method extracts the text from the file into the supplied buffer. This
	 * method is called by the client of the this class.
	 */
	public ExtractionResult extract(File ioFile) {
		ExtractionResult result = new ExtractionResult();

		if (!ioFile.exists()) {
			result.setErrorKind(ErrorKind.FILE_NOT_FOUND);
			result.setErrorMessage(new StringBuilder(StringDecoder.decode("")).append(ioFile).toString());
			return result;
		}

		// Extract the content of the input file (the zipped file) into a temp directory with a random,
		// time-stamped name.
		File lDir, lBase = new File(TempFileManager.getInstance().getDirectory());
		lDir = new File(lBase, new StringBuilder(String.valueOf(FileUtils.randomString(8))).append("").append(System.currentTimeMillis()).toString());
		try {
			try {
				if(ZipArchive.extractAll(ioFile.getAbsolutePath(), lDir.getAbsolutePath()) == 0) {
					result.setErrorMessage(StringDecoder.decode(""));
					result.setErrorKind(ErrorKind.EXTRACTION_FAILED);
					return result;
				}
			} catch (ErrorCodeException e) {
				result.setErrorMessage(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				result.setErrorKind(ErrorKind.EXTRACTION_FAILED);
				return result;
			}

			// Concrete classes implement the method below. There are currently two implementations available:
			// SingleFileExtractor, MultiFileExtractor
			StringBuffer lSB = new StringBuffer();
			if (!extractInto(lDir, lSB, result)) {
				return result;
			}
			String lText = lSB.toString();

			// Unescape the special XML entities (<, >, & etc.) in the text.
			lText = StringEscapeUtils.unescapeXml(FileUtils.normalizeText(FileUtil.stripMarkup(lText, false, true)));
			result.setSuccess(true);
			result.setText(lText);
			FileUtil.deleteDirectory(lDir);
			return result;
		} catch (Throwable th) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(ioFile).append(StringDecoder.decode(""))
																			.append(th.getMessage()).toString());
			result.setErrorMessage(new StringBuilder(StringDecoder.decode("")).append(th.getMessage()).toString());
			result.setErrorKind(ErrorKind.UNEXPECTED);
			return result;
		} finally {
			FileUtil.deleteDirectory(lDir);
		}
	}
}
