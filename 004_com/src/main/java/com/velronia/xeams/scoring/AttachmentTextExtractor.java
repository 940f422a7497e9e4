/*
 * Turns an attachment's raw bytes into plain text, choosing a parser from the attachment's file
 * name. extractText asks AttachedFileBean which type the name belongs to and hands the bytes to
 * one private method per format. Each of these methods builds and returns its own ExtractionResult
 * carrying a success flag, the text or an error, and for Office files an embedded-object or macro
 * marker. The 7-Zip, winmail.dat, RAR and external-JVM PDF paths go through temporary files under
 * AppPaths. Two static flags, filled by the first constructor call and shared by all instances,
 * cache whether the configured JVM path and the helper file are present; RAR extraction needs that
 * helper file, which installHelperInBackground can download.
 */
package com.velronia.xeams.scoring;

import com.velronia.commons.net.httpclient.HttpFetchClient;
import com.velronia.commons.textextractor.ExtractionResult;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ProcessExecutor;
import com.velronia.commons.util.ArchiveEntry2;
import com.velronia.commons.util.fileio.FileCopier;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.AppPaths;
import com.velronia.commons.util.ByteEncoder;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.fileio.FileHelper;
import com.velronia.xeams.bean.AttachedFileBean;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.htmlpdf.PdfLibraryManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.hmef.HMEFMessage;
import org.apache.poi.hmef.extractor.HMEFContentsExtractor;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.hssf.extractor.OldExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.POIXMLException;
import org.apache.poi.ooxml.extractor.ExtractorFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.macros.VBAMacroReader;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlException;

import unnamed.StringDecoder;

public class AttachmentTextExtractor {
	public static final String EMPTY_VALUE = "";
	public static final String EMPTY_TEXT  = "";
	/**
	 * Three-state cache: -1 means not checked yet, 1 means isJvmPathValid returned true, 0 means
	 * it returned false. It is static, so every instance shares one value.
	 */
	public static int jvmAvailable    = -1; // Is the JVM path valid?
	/**
	 * Same three-state cache for the helper file. installHelper also sets it to 1 after a
	 * successful download. Nothing in this class sets either flag back to -1.
	 */
	public static int helperInstalled = -1;


	// --------------------------------------------------------------------------------------------------------
	/**
	 * Checks the JVM path and the helper file once and caches the outcome
	 */
	// --------------------------------------------------------------------------------------------------------
	public AttachmentTextExtractor() {
		// Only the first instance pays for the check. Later instances reuse the cached value, even
		// if the configured JVM path changes afterwards.
		if (jvmAvailable == -1) {
			jvmAvailable = isJvmPathValid() ? 1 : 0;
		}

		if (helperInstalled == -1) {
			helperInstalled = isHelperInstalled() ? 1 : 0;
		}
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Tries to determine whether or not the helper file has been
	 * installed
	 */
	// --------------------------------------------------------------------------------------------------------
	public boolean isHelperInstalled() {
		// getHelperFile returns null on any OS other than Windows, Linux or Mac, which gives false
		// here. Calling it also creates the helper directory and may set the execute bit.
		File f = getHelperFile();

		if (f != null && f.exists()) {
			return true;
		}

		return false;
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Figures out if there are any embedded objects in the document.
	 * 
	 * @param result     the extraction result object
	 * @param extractor  the POI text extractor of the document
	 */
	// --------------------------------------------------------------------------------------------------------
	private void detectEmbeddedObjects(ExtractionResult result, POITextExtractor extractor) {

		// Only OOXML Word documents (XWPFDocument) are inspected. For any other document type the
		// embedded-object type on the result stays as it was.
		Object o = extractor.getDocument();

		if (o instanceof XWPFDocument) {
			XWPFDocument doc = (XWPFDocument) o;
			try {
				List<?> parts = doc.getAllEmbeddedParts();
				// Any embedded part, of whatever kind, is enough to mark the result; the parts
				// themselves are not examined.
				if (parts != null && parts.size() > 0) {
					result.setEmbeddedObjectType(ExtractionResult.EmbeddedObjectTypes.omt_EmbeddedObject);
				}
			} catch (InvalidFormatException e) {
				// Possibly including foreign object.
				if (e.getMessage() != null && e.getMessage().startsWith(StringDecoder.decode(""))) {
					// An InvalidFormatException whose message starts with the decoded prefix is
					// classed as a foreign embedded object. Any other message, or a null one, is
					// classed as a parsing error.
					result.setEmbeddedObjectType(ExtractionResult.EmbeddedObjectTypes.omt_ForeignEmbeddedObject);
				} else {
					result.setEmbeddedObjectType(ExtractionResult.EmbeddedObjectTypes.omt_ParsingError);
				}
			} catch (OpenXML4JException e) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
				// Other OpenXML4J failures are logged at level 10000 and counted as parsing
				// errors.
				result.setEmbeddedObjectType(ExtractionResult.EmbeddedObjectTypes.omt_ParsingError);
			} catch (Throwable t) {
				// Any other failure is only logged. The embedded type is left unchanged, and the
				// text already set by extractOfficeText stays successful.
				LoggingFW.log(10000, this, StringDecoder.decode("") + t.getMessage());
			}
		}
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Pull contents in from given byte array. This will be straight text, with no
	 * pre-processing
	 */
	// --------------------------------------------------------------------------------------------------------
	private ExtractionResult extractPlainText(byte[] byContent) {
		ExtractionResult result = new ExtractionResult();

		// Success is set first because both the charset path and the fallback path produce text,
		// so this method never reports a failure.
		result.setSuccess(true);

		try {
			// If the JVM rejects the charset name with UnsupportedEncodingException, the catch
			// below decodes again with the platform default charset.
			result.setText(new String(byContent, ""));

			return result;
		} catch (UnsupportedEncodingException e) {
			// Fall back to the platform default charset
			result.setText(new String(byContent));
		}

		return result;
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Saves the 7-Zip archive to a temporary file and returns a list of its entries
	 */
	// --------------------------------------------------------------------------------------------------------
	private ExtractionResult extractSevenZip(byte[] byContent) {
		// The 7-Zip listing reads from a file rather than a stream, so the bytes are first written
		// to a temporary file.
		ExtractionResult result = new ExtractionResult();

		try {
			// Write byContent to a temporary file and list its entries
			File f = AppPaths.getInstance().createTempFile(StringDecoder.decode(""), true);
			TGlob.saveBytesToFile(f, byContent);

			List<?> contents = ZipArchiver.listSevenZipEntries(f);
			StringBuffer buf = new StringBuffer();
			// Each entry's string form goes on its own line ending in CRLF. For example, entries a
			// and b give "a\r\nb\r\n".
			for (ArchiveEntry2 entry : (List<ArchiveEntry2>) contents) {
				buf.append(entry).append("\r\n");
			}

			result.setText(buf.toString());
			result.setSuccess(true);

			f.delete();
		} catch (Throwable t) {
			// Any Throwable, including Errors, is turned into an error message. Success is not set
			// on this path.
			result.setError(StringDecoder.decode("") + t.getMessage());
		}

		return result;
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Parses the given winmail.dat content and returns its message body along with the names of the
	 * attached files.
	 */
	// --------------------------------------------------------------------------------------------------------
	private ExtractionResult extractWinmailDat(byte[] byContent) {
		ExtractionResult result = new ExtractionResult();

		try {
			InputStream is = new ByteArrayInputStream(byContent);
			// HMEFMessage parses the TNEF stream held in memory. An IOException from parsing or
			// from file handling is caught at the end of the method.
			HMEFMessage msg = new HMEFMessage(is);
			// -----------------------------------------------------------------------------
			// Extract message body and attachments
			// -----------------------------------------------------------------------------
			HMEFContentsExtractor extractor = new HMEFContentsExtractor(msg);
			File fBody = AppPaths.getInstance().getTempFile();
			// The attachments go into a subdirectory with a random 8-character name under the temp
			// directory, so each call lists only its own files.
			File dirAttachments = new File(AppPaths.getInstance().getTempDirectory(), TGlob.getARandomString(8));
			dirAttachments.mkdirs();
			// Extract contents
			extractor.extractMessageBody(fBody);
			// The body must be extracted before it is read below, and the attachments before their
			// directory is listed.
			extractor.extractAttachments(dirAttachments);

			// Read message body
			if (fBody.exists() && fBody.length() > 0) {
				// The message body is read as RTF
				result = extractRtfText(TGlob.readFileToBytes(fBody));
			} else {
				// With no body file, or an empty one, the result still counts as a success and
				// carries fixed text.
				result.setSuccess(true);
				result.setText(StringDecoder.decode(""));
			}

			StringBuffer bufAttachment = new StringBuffer();
			// listFiles returns null when the path is not a readable directory, so the loop is
			// guarded.
			File[] dataFiles = dirAttachments.listFiles();
			if (dataFiles != null) {
				for (File f : dataFiles) {
					// Only attachment file names reach the text; their contents are not parsed.
					bufAttachment.append(f.getName()).append("\r\n");
				}
			}

			// Add attachment names to the message body
			String txtResult;
			// Which separator text is appended depends on whether any attachment names were
			// collected.
			if (bufAttachment.length() > 0) {
				txtResult = result.getText() + StringDecoder.decode("") + bufAttachment.toString();
				result.setText(txtResult);
			} else {
				txtResult = result.getText() + StringDecoder.decode("");
				result.setText(txtResult);
			}

			// Delete file
			fBody.delete();
			TGlob.deleteDirectory(dirAttachments);
		} catch (IOException e) {
			// Only IOException is caught here. It is logged at level 40000, and its message
			// becomes the result's error.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			result.setError(e.getMessage());
		}

		return result;
	}



	// --------------------------------------------------------------------------------------------------------
	private File getHelperFile() {
		// The helper directory is created whenever it is missing. This makes the constructor and
		// isHelperInstalled create it as a side effect.
		File fDir = new File(StringDecoder.decode(""));
		if (!fDir.exists()) {
			fDir.mkdirs();
		}

		if (OsDetector.isWindows()) {
			// On Windows the file is returned as it is, without any permission change.
			return new File(fDir, StringDecoder.decode(""));
		} else if (OsDetector.isLinux() || OsDetector.isMac()) {
			File f = new File(fDir, StringDecoder.decode(""));

			// Grant execute permission if missing
			FileHelper fh = FileCopier.getInstance();
			// On Linux and Mac the execute permission is checked on every call and granted when it
			// is missing.
			if (!fh.canExecute(f)) {
				fh.makeExecutable(f);
			}

			return f;
		} else {
			// On any other OS the method returns null. extractRar then returns an empty result,
			// and isHelperInstalled reports false.
			return null;
		}
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Pull in contents from given byte array of pdf
	 */
	// --------------------------------------------------------------------------------------------------------
	private ExtractionResult extractPdfText(byte[] byContent) {
		ExtractionResult result = new ExtractionResult();

		try {

			// A hex digest of the input is logged at level 20000, so a failing PDF can be matched
			// to its bytes without logging the bytes themselves.
			LoggingFW.log(20000, this, StringDecoder.decode("") + ByteEncoder.toHex(ByteEncoder.digest(byContent)));

			StringBuffer buf = new StringBuffer();
			// The shared PdfLibraryManager converter parses the PDF in-process and appends its
			// text to buf.
			PdfLibraryManager.getInstance().getTextConverter().convertToText(new ByteArrayInputStream(byContent), buf, false);

			result.setSuccess(true);
			result.setText(buf.toString());
		} catch (Throwable t) {
			LoggingFW.log(20000, this, TGlob.getStackTrace(t));
			// Any Throwable is caught. The full stack trace is logged, and the error is built from
			// the exception's class name and message.
			result.setError(StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
		}

		return result;
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Reads in text from given doc. Checks whether or not Document has been
	 * encrypted with default password or not
	 */
	// --------------------------------------------------------------------------------------------------------
	private ExtractionResult extractOfficeText(byte[] byContent, String filename) {
		POITextExtractor extractor;
		ExtractionResult result = new ExtractionResult();

		// The password check runs only when the file name is non-null, ends with one of two
		// decoded extensions, and isPasswordProtected returns true. In that case parsing is
		// skipped and the result is marked omt_EncWithDefaultPass with success false.
		if (filename != null && (filename.toLowerCase().endsWith(StringDecoder.decode("")) || filename.toLowerCase().endsWith(StringDecoder.decode(""))) && isPasswordProtected(byContent, filename)) {
			result.setEmbeddedObjectType(ExtractionResult.EmbeddedObjectTypes.omt_EncWithDefaultPass);
			result.setSuccess(false);
			result.setText(StringDecoder.decode(""));
		} else {
			try {
				InputStream bytes = new ByteArrayInputStream(byContent);

				try {
					// ExtractorFactory picks the POI extractor by inspecting the stream contents,
					// not the file name.
					extractor = ExtractorFactory.createExtractor(bytes);

					result.setSuccess(true);
					// The text is stored before the embedded-object and macro checks run. Both
					// checks catch their own failures, so the text is kept even if they fail.
					result.setText(extractor.getText());

					// -------------------------------------------------------------------------------------------
					// Detect Embedded Objects
					// -------------------------------------------------------------------------------------------
					detectEmbeddedObjects(result, extractor);

					// -------------------------------------------------------------------------------------------
					// Detect VBA Macros
					// -------------------------------------------------------------------------------------------
					detectVbaMacros(byContent, result);
				} catch (OldExcelFormatException e) {
					// POI reports old BIFF Excel files with OldExcelFormatException. A fresh
					// stream is needed here because the first one was consumed by
					// ExtractorFactory.
					InputStream is = new ByteArrayInputStream(byContent);
					OldExcelExtractor oleExtractor = new OldExcelExtractor(is);

					String text = oleExtractor.getText();
					result.setSuccess(true);
					result.setText(text);

					is.close();
					oleExtractor.close();
				}
			} catch (IOException e) {
				// Failures are mapped to a FailureReason. IOException gives frIOException and is
				// logged at level 40000; the XML-related exceptions give frInvalidFormat.
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				result.setError(e.getMessage());
				result.setFailureReason(ExtractionResult.FailureReason.frIOException);
			} catch (OpenXML4JException xml4j) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + xml4j.getMessage());
				result.setError(xml4j.getMessage());
				result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			} catch (XmlException e) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
				result.setError(e.getMessage());
				result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			} catch (POIXMLException e) {
				// Log exception
				LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
				result.setError(e.getMessage() + StringDecoder.decode("") + StringDecoder.decode(""));
				// For POIXMLException the error text is the exception message followed by two
				// decoded strings.
				result.setFailureReason(ExtractionResult.FailureReason.frInvalidFormat);
			} catch (EncryptedDocumentException e) {
				// Document is encrypted with different password
				LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + filename);
				result.setError(StringDecoder.decode(""));
				// EncryptedDocumentException means POI could not open the file with its default
				// password. The result gets a fixed error text and frEncrypted.
				result.setFailureReason(ExtractionResult.FailureReason.frEncrypted);
			} catch (Throwable t) {
				// Any other failure
				LoggingFW.log(20000, this, StringDecoder.decode("") + t.getMessage());
				result.setError(t.getMessage());
				// Any other Throwable, including runtime exceptions from POI, becomes
				// frGenericException with the raw message.
				result.setFailureReason(ExtractionResult.FailureReason.frGenericException);
			}
		}

		return result;
	}



	/**
	 * Returns true only for OLE2 content that opens as a workbook and passes one of the two checks
	 * below. OOXML magic, any other magic, and every caught failure all end in false.
	 */
	boolean isPasswordProtected(byte[] byContent, String filename) {
		try {
			InputStream is = new ByteArrayInputStream(byContent);
			// prepareToCheckMagic wraps the stream so the header can be peeked. The stream is then
			// discarded, and the checks below use new ones.
			FileMagic magic = FileMagic.valueOf(FileMagic.prepareToCheckMagic(is));

			switch (magic) {
			case OLE2: {
				// Could be encrypted with the default password or with a different one
				try {
					InputStream bytes = new ByteArrayInputStream(byContent);

					Workbook wb = WorkbookFactory.create(bytes);
					if (wb instanceof XSSFWorkbook) {
						// POI's WorkbookFactory decrypts an OLE2-wrapped OOXML package with its
						// default password. An XSSFWorkbook coming from OLE2 bytes therefore means
						// that decryption succeeded.
						return true;
					} else if (wb instanceof HSSFWorkbook) {
						// For an older HSSF workbook, null encryption info means it is not
						// encrypted, so control falls through to false.
						EncryptionInfo info = ((HSSFWorkbook) wb).getEncryptionInfo();
						if (info != null) {
							Decryptor dec = Decryptor.getInstance(info);
							// The workbook counts as protected only if the decoded password
							// verifies against its encryption info.
							if (dec.verifyPassword(StringDecoder.decode(""))) {
								return true;
							}
						}
					}
				} catch (EncryptedDocumentException e) {
					// Encrypted with unknown password
					LoggingFW.log(10000, EMPTY_VALUE, StringDecoder.decode("") + e.getMessage());
				} catch (Throwable t) {
					// Failures to open the workbook are logged with EMPTY_VALUE as the log source
					// and fall through to the break.
					LoggingFW.log(10000, EMPTY_VALUE, StringDecoder.decode("") + t.getMessage());
				}
			}
				// Leaving the OLE2 case without a match reaches the final return false.
				break;

			case OOXML: {
				// OOXML documents are not checked
				LoggingFW.log(10000, EMPTY_VALUE, StringDecoder.decode(""));
				// OOXML content is reported as not protected without any check.
				return false;
			}

			default: {
				return false;
			}
			}
		} catch (Throwable t) {
			// Failures in magic detection, such as an unreadable header, are logged and give
			// false.
			LoggingFW.log(10000, this, StringDecoder.decode("") + t.getMessage());
		}

		return false;
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Runs the helper on the given RAR archive and returns its output.
	 */
	// --------------------------------------------------------------------------------------------------------
	public ExtractionResult extractRar(byte[] byContent) {
		ExtractionResult result = new ExtractionResult();
		File f = getHelperFile();

		// With no helper path for this OS, the result is returned untouched, with no text and no
		// error.
		if (f == null) {
			return result;
		}

		// The archive goes to a temp file with a random 12-character name plus a decoded suffix.
		// It is deleted after the helper exits.
		File out = new File(
				AppPaths.getInstance().getTempDirectory(),
				TGlob.getARandomString(12) + StringDecoder.decode("")
		);

		boolean ok = TGlob.saveBytesToFile(out, byContent);
		if (!ok) {
			result.setError(StringDecoder.decode(""));
			return result;
		}

		ProcessExecutor proc = new ProcessExecutor();

		// The command is the helper's absolute path, two fixed decoded arguments, and then the
		// archive path.
		String[] cmd = new String[] {
				f.getAbsolutePath(),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				out.getAbsolutePath()
		};

		StringBuffer sbOut = new StringBuffer();
		StringBuffer sbErr = new StringBuffer();

		// Run the helper with a time-out
		int rc = proc.executeWithTimeout(cmd, sbOut, sbErr, 10000);
		// Exit code 0 means the helper's standard output becomes the text.
		if (rc == 0) {
			result.setText(sbOut.toString());
			result.setSuccess(true);
		} else if (rc == 3 || rc == 11) {
			// These exit codes are treated as success without text
			result.setText(EMPTY_VALUE);
			result.setSuccess(true);
		} else {
			// Any other exit code produces an error combining stdout, stderr, the exit code and
			// the command joined with EMPTY_VALUE.
			result.setError(StringDecoder.decode("") + sbOut.toString() + StringDecoder.decode("") + sbErr.toString() + StringDecoder.decode("") + rc + StringDecoder.decode("") + TGlob.arrayToStr(cmd, EMPTY_VALUE));
		}

		// Remove temporary file and exit
		out.delete();

		return result;
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Reads in HTML content and extracts plain text out of it
	 */
	// --------------------------------------------------------------------------------------------------------
	private ExtractionResult extractHtmlText(byte[] byContent) {
		ExtractionResult result = new ExtractionResult();
		String html;

		try {
			// The bytes are decoded with the named charset and reduced to text by
			// TGlob.htmlToText. If the charset is rejected, the catch below decodes with the
			// platform default.
			html = TGlob.htmlToText(new String(byContent, ""));

			result.setSuccess(true);
			result.setText(html);
		} catch (UnsupportedEncodingException uee) {
			html = TGlob.htmlToText(new String(byContent));
			result.setSuccess(true);
			result.setText(html);
		} catch (Throwable t) {
			// Any other failure sets success false and puts the same message in both the text and
			// the error.
			html = StringDecoder.decode("") + t.getMessage();
			result.setSuccess(false);
			result.setText(html);
			result.setError(html);
		}

		return result;
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Reads in RTF content and extracts plain text out of it
	 */
	// --------------------------------------------------------------------------------------------------------
	private ExtractionResult extractRtfText(byte[] byContent) {
		ExtractionResult result = new ExtractionResult();

		try {
			// The Swing RTF kit parses into an in-memory Document. The text is then read over the
			// whole range 0 to getLength(), which drops formatting.
			RTFEditorKit rtf = new RTFEditorKit();
			Document d = rtf.createDefaultDocument();
			InputStream is = new ByteArrayInputStream(byContent);

			rtf.read(new InputStreamReader(is, ""), d, 0);

			result.setText(d.getText(0, d.getLength()));
			result.setSuccess(true);
		} catch (Throwable t) {
			// On any failure only the error is set. extractWinmailDat then appends attachment
			// names to whatever text this leaves.
			result.setError(StringDecoder.decode("") + t.getMessage());
		}

		return result;
	}



	/**
	 * Looks for VBA macros in the raw bytes, independently of the extractor. It runs after
	 * detectEmbeddedObjects, so finding any macro replaces an embedded-object marker with
	 * omt_Macro.
	 */
	private void detectVbaMacros(byte[] byContent, ExtractionResult result) {
		try {
			InputStream is = new ByteArrayInputStream(byContent);
			VBAMacroReader rdr = new VBAMacroReader(is);

			Map<?, ?> macros = rdr.readMacros();
			// readMacros returns the macro modules found, keyed by module name. A single module is
			// enough to mark the result.
			if (macros.size() > 0) {
				result.setEmbeddedObjectType(ExtractionResult.EmbeddedObjectTypes.omt_Macro);
			}

			// The reader is closed only when reading succeeds.
			rdr.close();
		} catch (IllegalArgumentException e) {
			// Failures are only logged at level 10000. The result keeps its text and success flag.
			LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage());
		} catch (Throwable t) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + t.getMessage() + StringDecoder.decode("") + t.getClass().getName());
		}
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Tests if the JVM path is valid
	 */
	// --------------------------------------------------------------------------------------------------------
	public boolean isJvmPathValid() {
		String pathExe = null;
		String pathJvm = AppConfig.getInstance().getJvmPath();

		// A missing or empty configured JVM path fails at once and is logged at level 40000.
		if (pathJvm == null || pathJvm.isEmpty()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		} else if (!new File("", "").exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		} else if (pathJvm.trim().equalsIgnoreCase(StringDecoder.decode(""))) {
			// No further check for this value
		} else {
			// On Windows, when the configured path lacks the decoded ending, that suffix is
			// appended before the existence check. Elsewhere the path is checked as it stands.
			if (OsDetector.isWindows() && !pathJvm.endsWith(StringDecoder.decode(""))) {
				pathExe = StringDecoder.decode("");
			} else {
				pathExe = EMPTY_VALUE;
			}

			File f = new File(pathJvm + pathExe);
			if (!f.exists()) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + pathJvm);
				return false;
			}
		}

		// Reached either after the existence check passes or when the path equals the special
		// decoded value, which skips that check.
		return true;
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Extracts text from a PDF by running an external JVM process
	 */
	// --------------------------------------------------------------------------------------------------------
	private ExtractionResult extractPdfViaJvm(byte[] byContent) {
		ExtractionResult result = new ExtractionResult();

		String pathJvm = AppConfig.getInstance().getJvmPath();
		// These checks match isJvmPathValid, but here a failure becomes the result's error instead
		// of a log entry.
		if (pathJvm == null || pathJvm.isEmpty()) {
			result.setError(StringDecoder.decode(""));
			return result;
		}

		File f = new File("", "");

		if (!f.exists()) {
			result.setError(StringDecoder.decode(""));
			return result;
		} else {
			if (pathJvm.trim().equalsIgnoreCase(StringDecoder.decode(""))) {
				// No further check for this value
			} else {
				String pathExe;
				// Here the Windows suffix is appended whenever the OS is Windows, with no check of
				// the path's ending.
				if (OsDetector.isWindows()) {
					pathExe = StringDecoder.decode("");
				} else {
					pathExe = EMPTY_VALUE;
				}

				File fJvm = new File(pathJvm + pathExe);
				if (!fJvm.exists()) {
					result.setError(StringDecoder.decode(""));
					return result;
				}
			}
		}

		// At this point, we know the following stuff is OK:
		// - A JVM path has been set
		// - The required file exists

		// Have the PDF library manager write into a temp-file
		File fPdf = AppPaths.getInstance().createTempFile(StringDecoder.decode(""), true);
		// PdfLibraryManager writes its library into fPdf, which the external JVM receives as its
		// last argument. If no file appears, the run is abandoned.
		PdfLibraryManager.getInstance().extractLibrary(fPdf);

		if (!fPdf.exists()) {
			result.setError(StringDecoder.decode(""));
			fPdf.delete();
			return result;
		}

		// Create two temp-files, one for incoming content which is saved to disk and one for the result
		File fContent = new File(AppPaths.getInstance().getTempDirectory(), TGlob.getARandomString(12) + StringDecoder.decode(""));
		// Two random 12-character names in the temp directory: one holds the input PDF, and the
		// child process writes the text to the other.
		File fOut = new File(AppPaths.getInstance().getTempDirectory(), TGlob.getARandomString(12) + StringDecoder.decode(""));

		// If the input cannot be saved, the library file and any partial content file are removed
		// before returning.
		boolean ok = TGlob.saveBytesToFile(fContent, byContent);
		if (!ok) {
			result.setError(StringDecoder.decode(""));
			fPdf.delete();
			fContent.delete();
			return result;
		}

		// Run the JVM with the input, output and library files
		String[] cmd = new String[] {
				pathJvm,
				StringDecoder.decode(""),
				f.getAbsolutePath(),
				StringDecoder.decode(""),
				fContent.getAbsolutePath(),
				StringDecoder.decode(""),
				fOut.getAbsolutePath(),
				StringDecoder.decode(""),
				fPdf.getAbsolutePath()
		};

		StringBuffer sbOut = new StringBuffer();
		StringBuffer sbErr = new StringBuffer();

		ProcessExecutor proc = new ProcessExecutor();
		// No time-out is passed here, unlike extractRar.
		int rc = proc.execute(cmd, sbOut, sbErr);
		// Exit code 0 is not enough on its own; the output file must also exist before its
		// contents are read.
		if (rc == 0) {
			// All is well. Check for the temp-file now
			if (!fOut.exists()) {
				// Something is seriously wrong
				result.setError(StringDecoder.decode("") + sbOut.toString());
			} else {
				try {
					// The whole output file is read in as the result text.
					result.setText(TGlob.getFileContents(fOut));
					result.setSuccess(true);
				} catch (IOException ioe) {
					// Something went wrong
					result.setError(StringDecoder.decode("") + ioe.getMessage());
				}
			}
		} else {
			// On a non-zero exit code the error uses the same layout as in extractRar: stdout,
			// stderr, exit code, and the joined command.
			result.setError(StringDecoder.decode("") + sbOut.toString() + StringDecoder.decode("") + sbErr.toString() + StringDecoder.decode("") + rc + StringDecoder.decode("") + TGlob.arrayToStr(cmd, EMPTY_VALUE));
		}

		// Every path that reaches this point deletes all three temp files, whether the run
		// succeeded or failed.
		fPdf.delete();
		fContent.delete();
		fOut.delete();

		return result;
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Installs necessary files onto the disk
	 */
	// --------------------------------------------------------------------------------------------------------
	private void installHelper() {
		File f = getHelperFile();
		// A download is attempted only when no helper file is present.
		if (f == null || !f.exists()) {
			String platform = null;

			// The platform name depends on the OS and on 64-bit versus 32-bit. Any OS other than
			// Windows or Linux is treated as "mac".
			if (OsDetector.isWindows()) {
				if (OsDetector.is64Bit()) {
					platform = StringDecoder.decode("");
				} else {
					platform = StringDecoder.decode("");
				}
			} else if (OsDetector.isLinux()) {
				if (OsDetector.is64Bit()) {
					platform = StringDecoder.decode("");
				} else {
					platform = StringDecoder.decode("");
				}
			} else {
				platform = "mac";
			}

			// Both strings passed to the download embed the platform name. On success the shared
			// static flag becomes 1 for all instances; on failure it is only logged and the flag
			// stays unchanged.
			if (HttpFetchClient.downloadFile(f, StringDecoder.decode("") + platform + StringDecoder.decode(""), StringDecoder.decode("") + platform + StringDecoder.decode(""))) {
				helperInstalled = 1; // true
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Lists the entries of a compressed or archived file.
	 */
	// --------------------------------------------------------------------------------------------------------
	private ExtractionResult extractArchive(byte[] byContent, boolean compressed) {
		ExtractionResult result = new ExtractionResult();

		try {
			InputStream is = new ByteArrayInputStream(byContent);
			BufferedInputStream bis = new BufferedInputStream(is);

			// The flag selects listing a compressed stream or an archive. Both read from memory,
			// so unlike the 7-Zip path no temp file is needed.
			List<?> contents = compressed ? ZipArchiver.listCompressedEntries(bis) : ZipArchiver.listArchiveEntries(bis);
			StringBuffer buf = new StringBuffer();
			// Each entry's string form is written on its own CRLF-terminated line, as in
			// extractSevenZip.
			for (ArchiveEntry2 entry : (List<ArchiveEntry2>) contents) {
				buf.append(entry).append("\r\n");
			}

			result.setText(buf.toString());
			result.setSuccess(true);
		} catch (Throwable t) {
			// Any Throwable, including a failed cast or a corrupt archive, becomes the error.
			// Success is not set on this path.
			result.setError(StringDecoder.decode("") + t.getMessage());
		}

		return result;
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Base function for pulling in content from a PDF. Depending on a system property, the text is extracted
	 * either by an external JVM process or in-process.
	 */
	// --------------------------------------------------------------------------------------------------------
	private ExtractionResult extractPdf(byte[] byContent) {

		// The system property is read on every call, with a decoded default. Only an exact match
		// sends the PDF to the external JVM; any other value uses the in-process converter.
		String version = System.getProperty("", StringDecoder.decode(""));
		if (version.equals(StringDecoder.decode(""))) {
			return extractPdfViaJvm(byContent);
		} else {
			return extractPdfText(byContent);
		}

	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Interface to extract contents. Appropriate parser is created and invoked
	 * 
	 * @param byContent the content of the attachment
	 * @param filename  the name of the attachment
	 * @return the extraction result
	 */
	// --------------------------------------------------------------------------------------------------------
	public ExtractionResult extractText(byte[] byContent, String filename) {
		// The bean is built only to classify the file name; the size and the third argument are
		// passed as 0. The tests run in order, and the first match decides the parser.
		AttachedFileBean afb = new AttachedFileBean(filename, 0L, 0);

		if (afb.isMsOffice()) {
			return extractOfficeText(byContent, filename);
		} else if (afb.isHtml()) {
			return extractHtmlText(byContent);
		} else if (afb.isText()) {
			return extractPlainText(byContent);
		} else if (afb.isPdf()) {
			return extractPdf(byContent);
		} else if (afb.isRTF()) {
			return extractRtfText(byContent);
		} else if (afb.isCompressed()) {
			return extractArchive(byContent, true);
		} else if (afb.isArchived()) {
			return extractArchive(byContent, false);
		} else if (afb.isSevenZ()) {
			return extractSevenZip(byContent);
		} else if (afb.isRar()) {
			return extractRar(byContent);
		} else if (afb.isWinmailDat()) {
			return extractWinmailDat(byContent);
		} else {
			ExtractionResult result = new ExtractionResult();
			// A file name that matches no known type gets only an error; success and text are not
			// set.
			result.setError(StringDecoder.decode(""));

			return result;
		}
	}



	// --------------------------------------------------------------------------------------------------------
	/**
	 * Spawns off a thread which installs the helper component.
	 */
	// --------------------------------------------------------------------------------------------------------
	public void installHelperInBackground() {
		// installHelper runs on a new thread, and this method returns immediately. helperInstalled
		// may change only after that thread finishes its download.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				installHelper();
			}
		};

		new Thread(r).start();
	}
}
