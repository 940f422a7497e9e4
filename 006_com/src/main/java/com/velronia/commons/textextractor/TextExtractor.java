package com.velronia.commons.textextractor;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Extracts text from a given file. The file is unpacked into a temporary directory, which is handed to a concrete implementation. Upon successful
 * completion of extraction, the status flag gets set to <code>true</code>; otherwise a failure reason and an error message get stored in the result.
 */
public abstract class TextExtractor {
	/**
	 * Returns an extractor object based on the file name, or null if no extractor matches.
	 * 
	 * @param p_fileName The name of the file
	 * @return
	 */
	public static TextExtractor getExtractorFor(String p_fileName) {
		if (p_fileName.toLowerCase().endsWith(unnamed.I.d("")))
		{
			return new SingleFileTextExtractor();
		} else if (p_fileName.toLowerCase().endsWith(unnamed.I.d("")))
		{
			return new MultiFileTextExtractor();
		}
		return null;
	}

	/**
	 * Delegate to a concrete implementation. All it needs is the directory containing raw content, a string buffer to populate the result with and the extract result object.
	 * 
	 * @param p_contentDir
	 * @param p_buffer
	 * @param p_result
	 * @return
	 */
	abstract protected boolean extractText(File p_contentDir, StringBuffer p_buffer, ExtractionResult p_result);

	/**
	 * Extract text from the specified file. The extraction process goes as follows:
	 * 
	 * <ul>
	 * <li>Build a temp directory name from {@link FileUtils#randomString(int)} and the current time.
	 * <li>Extract the contents of the passed-in file to this temp directory by using {@link ZipUtils#unzipArchive(String, String)} method.
	 * <li>Call the concrete implementation of text extraction passing in the temp directory.
	 * <li>Unescape the XML entities and return the status.
	 * </ul>
	 * 
	 * @param p_compressedFile
	 * @return
	 */
	public ExtractionResult extract(File p_compressedFile) {
		ExtractionResult er = new ExtractionResult();
		if (!p_compressedFile.exists()) {
			er.setFailureReason(ExtractionResult.FailureReason.frFileNotFound);
			er.setError(unnamed.I.d("") + p_compressedFile);
			return er;
		}

		File tempDir = new File(TempFileManager.getInstance().getBaseDirectory(), FileUtils.randomString(8) + "" + System.currentTimeMillis());
		StringBuffer buffer;
		try {
			try {
				int count = ZipUtils.unzipArchive(p_compressedFile.getAbsolutePath(), tempDir.getAbsolutePath());
				if (count == 0) {
					er.setError(unnamed.I.d(""));
					er.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
					return er;
				}

			} catch (VelroniaException e) {
				er.setError(unnamed.I.d("") + e.getMessage());
				er.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
				return er;
			}

			buffer = new StringBuffer();
			if (!extractText(tempDir, buffer, er)) {
				return er;
			}

			// Unescape xml entities that the extracted text may contain.
			String fromTool = FileUtils.normalizeText(FileUtils.cleanText(buffer.toString(), false, true));
			String extractedText = StringEscapeUtils.unescapeXml(fromTool);

			// Prepare the result
			er.setSuccessful(true);
			er.setText(extractedText);
			return er;

		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.I.d("") + p_compressedFile + unnamed.I.d("") + t.getMessage());
			er.setError(unnamed.I.d("") + t.getMessage());
			er.setFailureReason(ExtractionResult.FailureReason.frGenericException);
			return er;

		} finally {
			FileUtils.deleteDirectory(tempDir);
		}
	}
}
