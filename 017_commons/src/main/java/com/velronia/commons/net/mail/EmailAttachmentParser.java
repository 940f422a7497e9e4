package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64;
import com.velronia.commons.util.ByteSearch;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.FilenameFilterAdapter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.fileio.FileIOFactory;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchingEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

import org.jvnet.mimepull.BoundaryLocator;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

/**
 * This class is used for loading an EML file and parsing the file with the ability to find/remove attachments
 */
public class EmailAttachmentParser {

	private static final String UUE_TEMP_PREFIX = "uue";
	private static Session mailSession = null;
	private static final String LOG_STR = "EmailAttachmentParser";


	private static void lookForUUEncodedMessage(File input, File output) {

		InputStream fInput;
		try {
			fInput = new FileInputStream(input);
			InputStream modified = javax.mail.internet.MimeUtility.decode(fInput, "uuencode");
			TGlob.inputStreamToFile(output, modified);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
		try {

			// Set before any temp file is created, because the JDK reads this property only once.
			System.setProperty("java.io.tmpdir", "C:\\temp\\Attachments\\source");

			startTesting();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void startTesting() throws IOException, VelroniaException, MessagingException {
		EmailAttachmentParser parser = new EmailAttachmentParser();

		File sourceFolder = new File("C:\\temp\\Attachments\\source");
		File targetFolder = new File("C:\\temp\\Attachments\\target");
		DirectoryIO.delete(targetFolder);
		targetFolder.mkdirs();
		FilenameFilterAdapter filter = new FilenameFilterAdapter();
		filter.acceptExtension(".eml");

		File testFiles[] = sourceFolder.listFiles(filter);
		String htmlFooter = "<html><body><h1>Hello world</h1><a href='http://yahoo.com'>Click here to Yahoo!</a></body></html>";
		for (int i=0; i < testFiles.length; i++) {
			List<File> detachedFiles = new ArrayList<File>();
			List<String> attachedFileNames = new ArrayList<String>();
			AnalysisResults aResults = new AnalysisResults();
			parser.analize(testFiles[i], attachedFileNames, aResults);
			if (attachedFileNames.size() == 0) {
				System.out.println(testFiles[i].getName() + " did not have any attachments");
			} else {
				File outputFile = null;
				// Type 1 means MIME parts. Any other value takes the uuencoded path.
				if (aResults.getMessageType() == 1) {
					outputFile = parser.detachMimeAttachments(testFiles[i], targetFolder, detachedFiles, htmlFooter, htmlFooter, false, true);
				} else {
					outputFile = parser.detachUucpAttachments(testFiles[i], targetFolder, detachedFiles, htmlFooter, true, aResults);
				}
				if (outputFile == null) {
					System.out.println(testFiles[i].getName() + " did not have any attachments - SHOULD HAVE CAUGHT THIS EARLIER");
				} else {
					// The old target is removed first, because renameTo does not replace an
					// existing file on every platform.
					File targetFile = new File(targetFolder, testFiles[i].getName());
					if (targetFile.exists()) {
						targetFile.delete();
					}
					outputFile.renameTo(targetFile);
				}
			}

		}


		TGlob.printMemoryUsage("Memory usage after reading");
	}

	/**
	 * This method will go through the parts of the given email message and add the disclaimer text
	 * to the body text and/or html text.  The case where the email has html alternative
	 * text is also handled.  The calling application must check the return value of this method
	 * and rewrite the entire email message if needed.
	 */
	public boolean addDisclaimer(MimeMessage orgMimeMessage, String disclaimerInHtml, String disclaimerInText, boolean atTheEndOfMessage) {

		try {
			Object body = orgMimeMessage.getContent();
			String cType = orgMimeMessage.getContentType();

			if (body instanceof Multipart) {
				Multipart onePart = (Multipart) body;
				boolean success = false;
				for (int i=0; i < onePart.getCount(); i++) {
					BodyPart bp = onePart.getBodyPart(i);
					Object embeddedBody = bp.getContent();
					String embeddedContentType = bp.getContentType().toLowerCase();

					if (embeddedContentType.indexOf("multipart/alternative") >= 0) {
						// The first alternative part that accepts the disclaimer ends the loop at
						// once, and later parts are not visited.
						if (addDisclaimerToAMultipartAlternative(embeddedBody, embeddedContentType, disclaimerInHtml, disclaimerInText, atTheEndOfMessage)) {
							orgMimeMessage.saveChanges();
							return true;
						}
					} else if (embeddedContentType.indexOf("text/html") >= 0) { //it is html body
						String finalBody = insertFooterBeforeEndingBody(atTheEndOfMessage, embeddedBody.toString(), disclaimerInHtml);
						bp.setContent(finalBody, embeddedContentType);
						success = true;
					} else if (embeddedContentType.indexOf("text/plain") >= 0) {
						String finalBody;
						if (atTheEndOfMessage) {
							finalBody = embeddedBody.toString() + "\r\n\r\n" + disclaimerInText;
						} else {
							finalBody = disclaimerInText + "\r\n\r\n" + embeddedBody.toString();
						}
						bp.setContent(finalBody, embeddedContentType);
						success = true;
					}

				}
				if (success) {
					orgMimeMessage.saveChanges();
				}
				return success;
			} else if (cType.toLowerCase().indexOf("text/html") >= 0) {
				String finalBody = insertFooterBeforeEndingBody(atTheEndOfMessage, body.toString(), disclaimerInHtml);
				orgMimeMessage.setContent(finalBody, cType);
				orgMimeMessage.saveChanges();
				return true;
			} else if (cType.toLowerCase().indexOf("text/plain") >= 0) {
				String finalBody;
				if (atTheEndOfMessage) {
					finalBody = body.toString() + "\r\n\r\n" + disclaimerInText;
				} else {
					finalBody = disclaimerInText + "\r\n\r\n" + body.toString();
				}
				orgMimeMessage.setContent(finalBody, cType);
				orgMimeMessage.saveChanges();
				return true;
			}
		} catch (MessagingException ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
		} catch (IOException ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
		} catch (Exception ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * This method is used for adding disclaimers to multi-part/alterative email message.  The parts can be
	 * text/plain, text/html, or a nested multipart/related, which is processed recursively.
	 */
	private boolean addDisclaimerToAMultipartAlternative(Object body, String cType, String disclaimerTextInHtml,
			String disclaimerTextInPlain, boolean atTheEndOfMessage) {

		try {
			Multipart onePart = (Multipart) body;
			int textAndOrHtml = 0;

			for (int i=0; i < onePart.getCount(); i++) {
				BodyPart bp = onePart.getBodyPart(i);
				Object embeddedBody = bp.getContent();
				String embeddedContentType = bp.getContentType().toLowerCase();

				if (embeddedContentType.toLowerCase().indexOf("text/html") >= 0) {
					String finalString = insertFooterBeforeEndingBody(atTheEndOfMessage, embeddedBody.toString(), disclaimerTextInHtml);
					bp.setContent(finalString, embeddedContentType);
					textAndOrHtml = 1;
				} else if (embeddedContentType.toLowerCase().indexOf("text/plain") >= 0) {
					// Inside an alternative, plain text is always appended, whatever
					// atTheEndOfMessage is.
					String finalBody = embeddedBody.toString() + "\r\n\r\n" + disclaimerTextInPlain;
					bp.setContent(finalBody, embeddedContentType);
					textAndOrHtml = 2;
				} else if (embeddedContentType.toLowerCase().indexOf("multipart/related") >= 0) {
					// Returns the nested result at once. Parts after it are not visited, and a
					// change already made to an earlier part does not count toward the result.
					boolean answer = addDisclaimerToAMultipartAlternative(embeddedBody, embeddedContentType, disclaimerTextInHtml, disclaimerTextInPlain, atTheEndOfMessage);
					return answer;
				}
			}
			// Only zero versus non-zero matters. The values 1 and 2 are not told apart.
			if (textAndOrHtml > 0) {
				return true;
			}
			return false;
		} catch (MessagingException ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
		} catch (IOException ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
		} catch (Exception ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Adds the footer to the email file.  It first tries to insert the footer into the body; if that does not
	 * succeed, the footer is added as a second part of a new multipart message.
	 */
	private void addFooterToMessage(File outputFile, String htmlFooter, String textFooter, boolean saveFooterAsAttachment, boolean atTheEndOfMessage)
	throws IOException, MessagingException {


		// In-body insertion is tried only when the property is exactly "true", which is the
		// default.
		if (System.getProperty("insert.footer.inBody", "true").equals("true")) {
			try {
				// On success the file has already been rewritten, and no multipart wrapper is
				// built.
				if (tryToAddFooterInBody(outputFile, htmlFooter, textFooter, atTheEndOfMessage)) {
					return;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				throw new IOException(e.getMessage());
			}
		}

		FileInputStream input = new FileInputStream(outputFile);
		MimeMessage existingMessage = createMimeMessage(input);
		MimeMessage finalMessage      = new MimeMessage(this.getMailSession());


		// Step 1: Prepare the first body part
		MimeBodyPart mbp1 = new MimeBodyPart();
		// The whole existing content becomes the first part, so an existing multipart ends up
		// nested one level deeper.
		mbp1.setContent(existingMessage.getContent(), existingMessage.getContentType());

		// Step 2 : Prepare the file (a.k.a attachment) to be added
		MimeBodyPart mbp2 = new MimeBodyPart();

		File tempFile = null;
		if (saveFooterAsAttachment) {  // Save it as an attachment
			String tempFileNamePrefix = System.getProperty("att.filename.prefix", "link");
			tempFile = File.createTempFile(tempFileNamePrefix, ".htm");
			TGlob.saveToFile(tempFile, htmlFooter);
			mbp2.attachFile(tempFile);
			// Inline only when the property is exactly "true".
			if (System.getProperty("addSMTPFooterInline", "false").equals("true")) {
				mbp2.setDisposition(MimeBodyPart.INLINE);
			}
			mbp2.setHeader("Content-Type", "text/html; name=" + tempFile.getName());
		} else {  // Save it as part of the body
			mbp2.setContent(htmlFooter, "text/html");
			String dispositionType = System.getProperty("attachment.disposition.type", "inline");
			mbp2.setHeader("Content-Disposition", dispositionType);
		}

		// Step 3 : Combine body parts in to a multipart object
		Multipart mp = new javax.mail.internet.MimeMultipart();
		mp.addBodyPart(mbp1);
		mp.addBodyPart(mbp2);

		// Add all the headers
		Enumeration<String> headerLines = existingMessage.getAllHeaderLines();
		while (headerLines.hasMoreElements()) {
			String oneLine = (String) headerLines.nextElement();
			finalMessage.addHeaderLine(oneLine);
		}

		finalMessage.setContent(mp); // Set the object to the final message

		// Save the changes
		finalMessage.saveChanges();

		// Written next to outputFile, with "_tmp.eml" appended to the full path. The original is
		// deleted before the rename.
		File finalOutput = new File(outputFile + "_tmp.eml");
		FileOutputStream output = new FileOutputStream(finalOutput);
		finalMessage.writeTo(output);                // Save the message
		output.close();
		input.close();

		outputFile.delete();
		// The footer file must last until writeTo has run, because the attached file is read when
		// the message is written.
		if (tempFile != null) {
			tempFile.delete();
		}

		finalOutput.renameTo(outputFile);

	}

	/**
	 * Adds the names of the attached files to fileNames, records the message type in aResults and
	 * returns a textual summary of the parts
	 */
	public String analize(File originalFile, List<String> fileNames, AnalysisResults aResults) throws IOException, MessagingException {
		List<String> boundaries = new ArrayList<String>();
		List<PartHolder> parts = loadFromFile(originalFile, boundaries);

		StringBuffer answer = new StringBuffer();
		// 1 means MIME parts. It changes to 2 if any uuencoded part is found, and callers pick the
		// detach path from this.
		aResults.setMessageType(1);
		Iterator<PartHolder> iterator = parts.iterator();
		while (iterator.hasNext()) {
			PartHolder partHolder = (PartHolder) iterator.next();
			answer.append(partHolder.depth).append(" - Attached file: ").append((partHolder.attachmentFileName == null ? " - " : partHolder.attachmentFileName));
			if (partHolder.attachmentFileName != null) {
				fileNames.add(partHolder.attachmentFileName);
			}
			if (partHolder.thePart != null) {
				// Parts are closed here, since only their names are read.
				partHolder.thePart.close();
			}
			if (partHolder.uuencodedFileHolder != null) {
				aResults.setMessageType(2);
				aResults.addTempFileHolder(partHolder.uuencodedFileHolder.getUuencodedTempFile(), partHolder.attachmentFileName);
			}
		}

		return answer.toString();
	}

	/**
	 * Returns true if uuencode message found
	 */
	private boolean checkLineForUUEncode(String oneLine) {
		// Matches anywhere in the line: "begin", three digits and a space, as in "begin 644
		// a.txt".
		return MatchingEngine.search(oneLine, "begin [\\d]{3} ");
	}

	@SuppressWarnings("unused")
	private void convertBase64ToNormal(File original) throws IOException {
		FileReader fReader = new FileReader(original);
		LineNumberReader reader = new LineNumberReader(fReader);
		File tmpOutput = File.createTempFile("base64", null);
		FileOutputStream output = new FileOutputStream(tmpOutput);

		// Decode the file line by line into the temp file
		while (true) {
			String oneLine = reader.readLine();
			if (oneLine == null) {
				break;
			}
			byte bHolder[] = Base64.decode(oneLine.toCharArray());
			output.write(bHolder);
		}
		output.close();
		fReader.close();

		// Remove the original file
		if (original.delete() == false) {
			LoggingFW.log(40000, this, "Unable to delete original BASE64 file. " + original.getAbsolutePath());
		}

		// Rename the newFile to the original file
		if (tmpOutput.renameTo(original) == false) {
			LoggingFW.log(40000, this, "Unable to rename " + tmpOutput.getAbsolutePath() + " to " + original.getAbsolutePath());
		}

	}

	private boolean convertEncodedFileToNormal(File original, String encoding) throws IOException {
		if (original.exists() == false) {
			return false;
		}
		File tmpOutput = File.createTempFile("base64", null);
		OutputStream output = new BufferedOutputStream(new FileOutputStream(tmpOutput));
		InputStream fInput = new BufferedInputStream(new FileInputStream(original));
		try {
			InputStream convertedInput = javax.mail.internet.MimeUtility.decode(fInput, encoding);
			byte [] buffer = new byte[4096];

			// Transfer bytes from in to out
			int len = convertedInput.read(buffer);
			while (len != -1) {
				output.write(buffer, 0, len);
				len = convertedInput.read(buffer);
			}
			convertedInput.close();
			output.close();

			if (original.delete() == false) {
				LoggingFW.log(40000, this, "Unable to delete original BASE64 file. " + original.getAbsolutePath());
			}

			// Rename the newFile to the original file
			if (tmpOutput.renameTo(original) == false) {
				LoggingFW.log(40000, this, "Unable to rename " + tmpOutput.getAbsolutePath() + " to " + original.getAbsolutePath());
			}
			// True once decoding succeeds, even when the delete or rename that follows only logs a
			// failure.
			return true;
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, "Unable to decode " + original.getAbsolutePath() + ". " + e.getMessage());
		}
		output.close();

		return false;
	}

	private boolean convertUUEncodedFileToNormal(File original) {
		if (original.exists() == false) {
			return false;
		}

		try {
			File anotherTempFile =File.createTempFile(UUE_TEMP_PREFIX, null);
			InputStream origStream = new FileInputStream(original);
			TGlob.inputStreamToFile(anotherTempFile, javax.mail.internet.MimeUtility.decode(origStream, "uuencode"));
			origStream.close();
			// An empty or missing decoded file leaves the original untouched and returns false.
			if (anotherTempFile.exists() == false || anotherTempFile.length() <= 0) {
				return false;
			}

			if (original.delete() == false) {
				LoggingFW.log(40000, this, "Could not delete " + original + ", which is UUEncoded");
				return false;
			}

			if (!anotherTempFile.renameTo(original)) {
				LoggingFW.log(40000, this, "Unable to rename " + original + " to " + anotherTempFile + ". It is uuencoded");
			}
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this,
					"Unable to convert a UUEncoded file to normal. " + e.getMessage() + ". File name: " + original);
			return false;
		}
	}

	/**
	 * Creates a MimeMessage from the given stream.  Returns null if the message cannot be parsed.
	 */
	MimeMessage createMimeMessage(InputStream input) {
		// Returns null on a parse failure, so callers must handle a null message.
		MimeMessage result = null;
		try {
			result = new MimeMessage(this.getMailSession(), input);
		} catch (MessagingException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * This method detaches attachments from an EML file and saves the target EML file without the attachment.  If a
	 * html footer is provided, then it will be added to the email message
	 */

	public File detachMimeAttachments(File originalFile, File attachmentFolder, List<File> detachedFiles, String htmlFooter, String textFooter, boolean saveFooterAsAttachment, boolean atTheEndOfMessage) throws IOException, MessagingException {

		boolean detachOtherParts = false;
		List<String> boundaries = new ArrayList<String>();
		List<PartHolder> parts = loadFromFile(originalFile, boundaries);

		// No boundary means the file is not multipart, and null tells the caller there was nothing
		// to detach.
		if (boundaries.size()==0) {
			return null;
		}
		Iterator<PartHolder> iterator = parts.iterator();
		while (iterator.hasNext()) {
			PartHolder partHolder = iterator.next();
			if (partHolder.attachmentFileName != null) {
				File detachedFile = resolveAttachmentFile(attachmentFolder, partHolder.attachmentFileName);
				// The moved file holds the part's body as it appears in the message. It is decoded
				// in place next, using the part's Content-Transfer-Encoding. A failed decode is
				// logged, and the file is kept encoded.
				partHolder.thePart.moveTo(detachedFile);
				partHolder.thePart.close();
				List<String> encodingType = partHolder.thePart.getHeader("Content-Transfer-Encoding");
				if (encodingType != null && encodingType.size() > 0 && encodingType.get(0) != null) {
					String encoding = encodingType.get(0);
					convertEncodedFileToNormal(detachedFile, encoding);
				}
				detachedFiles.add(detachedFile);
			} else {
				if (detachOtherParts) {
					if (partHolder.hasChildren == false) {
						File detachedFile = new File(attachmentFolder, "File_" + partHolder.depth + ".txt");
						partHolder.thePart.moveTo(detachedFile);
					}
				}
				partHolder.thePart.close();
			}
		}

		// recreate the email file without attachments
		File outputFile = recreateEmailFile(originalFile, parts, boundaries);
		if (htmlFooter != null && htmlFooter.length() > 0) {
			addFooterToMessage(outputFile, htmlFooter, textFooter, saveFooterAsAttachment, atTheEndOfMessage);
		}
		return outputFile;
	}

	/**
	 * This method detaches attachments from an email message.  The email message is saved with the UUEncoded contents stripped.
	 * The footer is also added.
	 */
	public File detachUucpAttachments(File file, File targetFolder, List<File> detachedFiles, String htmlFooter, boolean b, AnalysisResults aResults) {

		try {
			// First, copy the body of the email message up to the UUEncoded data and append the footer.
			File fileContainingBody = extractBodyFromUUEncodedMessage(file, htmlFooter);

			// The second step is to get the attachment names and rename the temporary UUEncoded file
			List<TempFileHolderForUUCP> tempFileList = aResults.getUuencodedFiles();
			for (int i=0; i < tempFileList.size(); i++) {
				File targetFile = resolveAttachmentFile(targetFolder, tempFileList.get(i).getOriginalFileName());
				if (!FileIOFactory.createFileIO().renameFile(tempFileList.get(i).getTempFile(), targetFile)) {
					LoggingFW.log(40000, this, "Unable to rename " + tempFileList.get(i).getTempFile() + " to " + targetFile);
					// Stops at the first failed rename. Files renamed before it stay in the target
					// folder.
					return null;
				}
			}
			return fileContainingBody;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "IO Error while detaching a UUEncoded message. " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the file for the given attachment name inside the folder.  Directory parts of the name are ignored.
	 */
	private File resolveAttachmentFile(File folder, String fileName) throws IOException {
		// Keeps only the text after the last '/' or '\'. For example, "dir\\sub/report.pdf" gives
		// "report.pdf".
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		File target = new File(folder, name);
		// An empty name, or one such as ".." whose canonical parent is not the folder, throws.
		// That aborts the whole detach.
		if (name.length() == 0 || !folder.getCanonicalFile().equals(target.getCanonicalFile().getParentFile())) {
			throw new IOException("Invalid attachment file name: " + fileName);
		}
		return target;
	}

	private String extractAttachmentFileName(MIMEPart part, boolean decodeName) {
		List<String> content = part.getHeader("Content-Disposition");

		String filename = null;
		try {
			if (content != null && content.size() != 0) {
				ContentDisposition cd = new ContentDisposition(content.get(0));
				filename = cd.getParameter("filename");
			}

			if (filename == null) {
				content = part.getHeader("Content-Type");
				if (content != null && content.size() != 0) {
					ContentType ct = new ContentType(content.get(0));
					filename = ct.getParameter("name");
					// An embedded message without a name gets a generated one
					if (filename == null && ct.match("message/rfc822")) {
						filename = "EmbeddedMessage-" + TGlob.getARandomCharsOnly(8) + ".eml";
					}
				}
			}

			if (filename != null && decodeName) {
				// Decodes encoded words in the name. A parse or charset failure returns null, so
				// the part is not treated as an attachment.
				filename = javax.mail.internet.MimeUtility.decodeText(filename);
			}
			return filename;

		} catch (ParseException e) {
			LoggingFW.log(40000, this, "Unable to parse content disposition. " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, "Unsupported encoding encountered. " + e.getMessage());
		}

		return null;
	}

	/**
	 * This method parses the email file line by line and detects the beginning of the first UUEncoded message.  It then
	 * copies the message up to that point and append the footer.  It ignores the remaining data, which is the
	 * UUEncoded data.
	 */
	private File extractBodyFromUUEncodedMessage(File originalFile, String htmlFooter) throws FileNotFoundException, IOException {
		FileReader fReader = new FileReader(originalFile);
		LineNumberReader reader     = new LineNumberReader(fReader);
		File             outputFile = File.createTempFile(UUE_TEMP_PREFIX, null);
		PrintWriter output = new PrintWriter(outputFile);

		boolean waitingForHeaderToEnd = true;
		while (true) {
			String oneLine = reader.readLine();
			// Stops at the first begin line. Everything after it, including any text following the
			// encoded block, is left out of the body.
			if (oneLine == null || checkLineForUUEncode(oneLine)) {
				break;
			} else {
				/*
				 * At the first empty line, which ends the header block, a Content-Type header is written
				 * so that the result can be loaded as an html message.
				 */
				if (oneLine.trim().length()==0 && waitingForHeaderToEnd) {
					waitingForHeaderToEnd = false;
					// println adds a line separator after the two CRLFs, so blank lines separate
					// the added header from the body.
					output.println("Content-type: text/html\r\n\r\n");
				}
				output.println(oneLine);
			}
		}

		// The footer is appended after the body as it stands, with no html wrapping.
		output.println(htmlFooter);
		reader.close();
		output.close();
		return outputFile;
	}

	/**
	 * This method is called when we know that the file contains UUEncoded data stored somewhere in the file.  This method
	 * will read the UUEncoded data, convert that to a normal binary form, and add the information to PartHolder.
	 * It returns a true if the message was recognized as UUEncoded and it added the information to the partHolder collection.
	 */
	private boolean extractUUCPEmailToFile(List<PartHolder> partHolders, LineNumberReader lineReader, String oneLine) throws IOException, FileNotFoundException {

		// "begin 666 " is ten characters long, and the mode is always three digits, so "begin 644
		// a.txt" gives "a.txt". This assumes the line starts with "begin".
		String fileName = oneLine.substring("begin 666 ".length());
		File detachedFile = File.createTempFile(UUE_TEMP_PREFIX, null);
		OutputStream output = new BufferedOutputStream(new FileOutputStream(detachedFile));
		// The begin line is written too, because the uuencode decoder starts from it.
		output.write((oneLine + "\r\n").getBytes());
		boolean endFound = false;
		while (true) {
			oneLine = lineReader.readLine();
			if (oneLine == null) {
				break;
			}
			output.write((oneLine + "\r\n").getBytes());
			// A trimmed "end" line ends the block. The lines after it stay unread.
			if (oneLine.trim().equals("end")) {
				output.write("\r\n".getBytes());
				endFound = true;
				break;
			}
		}
		output.close();

		// If the end of the file comes before "end", the partial temp file is discarded and
		// nothing is added.
		if (endFound == false) {
			detachedFile.delete();
			return false;
		}

		// Convert the encoding and Add the information to the partHolders collection
		if (convertEncodedFileToNormal(detachedFile, "uuencode")) {
			UUEncodedFileHolder uuencodedHolder = new UUEncodedFileHolder();
			uuencodedHolder.setUuencodedTempFile(detachedFile);
			uuencodedHolder.setAttachedFileName(fileName);

			PartHolder oneUUEncodedPart = new PartHolder();
			oneUUEncodedPart.attachmentFileName = fileName;
			oneUUEncodedPart.uuencodedFileHolder = uuencodedHolder;

			partHolders.add(oneUUEncodedPart);
			return true;
		}
		return false;
	}

	/**
	 * This method reads an email message file line by line and looks for UUEncoded data.  If it finds, then it extracts and adds the attachment information into the
	 * parts holders collection.  Returns true if the file is UUEncoded.
	 */
	private boolean extractUUEncodedData(File inputFile, List<PartHolder> partHolders) {
		try {
			Reader fReader = new FileReader(inputFile);
			LineNumberReader lineReader = new LineNumberReader(fReader);
			while (true) {
				String oneLine = lineReader.readLine();
				if (oneLine == null) {
					break;
				}

				// Only the first uuencoded block is extracted. The reader is handed on, so the
				// helper reads on from the line after "begin".
				if (checkLineForUUEncode(oneLine)) {
					boolean answer = extractUUCPEmailToFile(partHolders, lineReader, oneLine);
					lineReader.close();
					return answer;

				}
			}
			lineReader.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Error while searching for UUEncoded message. " + e.getMessage());
		}

		return false;
	}

	private String fetchDeeperBoundary(String contentType) {
		// Quoted form first, then unquoted up to a space or ';'. For example, boundary="abc" and
		// boundary=abc; x both give abc. No boundary gives null.
		String answer = MatchingEngine.extract(contentType, "boundary=\"(([^\"]*))", 1, 2);
		if (answer == null || answer.trim().length()==0) {
			answer = MatchingEngine.extract(contentType, "boundary=(([^ ;]*))", 1, 2);
		}
		answer = removeQuotes(answer);
		return answer;
	}

	private boolean fetchDeeperParts(File inputFile, List<String> boundaries, MIMEConfig config, String contentType, List<PartHolder> partHolders, String parentsDepth) throws IOException {
		String deeperBoundary = fetchDeeperBoundary(contentType);
		if (deeperBoundary != null && deeperBoundary.length() > 0) {
			boundaries.add(deeperBoundary);

			InputStream input = new FileInputStream(inputFile);
			// The whole file is read again from the start, and only the nested boundary is used to
			// find this level's parts.
			MIMEMessage deeperMessage = new MIMEMessage(input, deeperBoundary, config);
			List<MIMEPart> parts = deeperMessage.getAttachments();
			for (int i=0; i < parts.size(); i++) {
				PartHolder onePHolder = new PartHolder();
				onePHolder.thePart = parts.get(i);
				onePHolder.depth = parentsDepth + "." + (i+1);
				String attachedFileName = extractAttachmentFileName(parts.get(i), true);
				if (attachedFileName != null && isDetachableFile(attachedFileName, parts.get(i))) {
					onePHolder.attachmentFileName = attachedFileName;
				}
				else {
					onePHolder.attachmentFileName = null;
				}
				partHolders.add(onePHolder);
				// hasChildren is true only when the part's Content-Type has a non-empty boundary.
				onePHolder.hasChildren = fetchDeeperParts(inputFile, boundaries, config, parts.get(i).getContentType(), partHolders, onePHolder.depth);
			}
			input.close();
			return true;
		}
		return false;
	}

	private void fixDuplicateFileNames(List<PartHolder> partHolders) {
		Set<String> existingNames = new HashSet<String>();
		for (int i=0; i < partHolders.size(); i++) {
			if (partHolders.get(i).attachmentFileName != null) {
				if (existingNames.contains(partHolders.get(i).attachmentFileName)) {
					// The prefix is the 1-based list position. For example, "a.pdf" at index 0 and
					// at index 3 gives "a.pdf" and "4_a.pdf". The new name is added to the set, so
					// it can collide in turn.
					partHolders.get(i).attachmentFileName = (i+1) + "_" + partHolders.get(i).attachmentFileName;
				}
				existingNames.add(partHolders.get(i).attachmentFileName);
			}

		}
	}

	private Session getMailSession() {
		if (mailSession == null) {
			// One Session with empty properties is shared by all instances.
			mailSession = Session.getInstance(new java.util.Properties());
		}
		return mailSession;
	}

	/**
	 * This method will add the disclaimer text to the body of the email message being passed to this method. It will insert
	 * it before the ending body tag or after the opening body tag.  If the tag is not found, then it will append or prepend.
	 */
	private String insertFooterBeforeEndingBody(boolean beforeEndingBody, String body, String disclaimerText) {
		if (body == null) {
			return disclaimerText;
		}
		if (beforeEndingBody) {
			String endingTag = System.getProperty("insert.email.footer.b4", "</body>").toLowerCase();
			// The match ignores case, and the tag can be replaced by the system property.
			// "<p>Hi</BODY>" inserts before "</BODY>".
			int endingBodyPos = body.toLowerCase().indexOf(endingTag);
			if (endingBodyPos >= 0) {
				return body.substring(0, endingBodyPos) + disclaimerText + body.substring(endingBodyPos, body.length());
			} else {
				return body + disclaimerText;
			}
		} else {
			String openingBody = System.getProperty("insert.email.header.after", "<body").toLowerCase();
			int openingBodyPos = body.toLowerCase().indexOf(openingBody);
			if (openingBodyPos >= 0) {
				// If no '>' follows, indexOf gives -1, and the disclaimer goes at the very start.
				// Example: "<body class=a>Hi" with "X" gives "<body class=a>XHi".
				int endingBodyPos = body.toLowerCase().indexOf('>', openingBodyPos);
				return body.substring(0, endingBodyPos+1) + disclaimerText + body.substring(endingBodyPos+1, body.length());
			} else {
				return disclaimerText + body;
			}
		}
	}




	/**
	 * This method determines if the file is detachable or not.  Images that carry a Content-ID header (embedded
	 * in an html body) are not detached, unless IgnoreContentIDHeaderWhenDetaching is set to true.
	 */
	private boolean isDetachableFile(String attachmentFileName, MIMEPart onePart) {

		if (attachmentFileName == null) {
			return false;
		}
		String contentType = onePart.getContentType();
		List<String> contentIDList = onePart.getHeader("Content-ID");
		if (System.getProperty("IgnoreContentIDHeaderWhenDetaching", "false").equals("true")) {
			contentIDList = null;
		}
		// Only images with a non-blank Content-ID are kept in the message. Other types with a
		// Content-ID are still detachable. The property must be exactly "true" to skip this check.
		if ( 	contentIDList != null &&
				contentIDList.size() > 0 &&
				contentIDList.get(0).trim().length() > 0 &&
				contentType.toLowerCase().startsWith("image/")
				) {
			return false;
		}
		return true;
	}

	/**
	 * This method uses the MIMEPullAPI to read the given EML file and break it in to parts.  The contents of the EML file
	 * should be available in a multi-part format.  However, some EML files are not 'multi-part'.  MIME-Pull requires multi-part
	 * format to get the attachments.  In such case, this method will look for UUEncoded data in the file and extract that out
	 * of it.  If UUEncoded data is found, then the partsHolder being passed to this method will be populated.
	 */
	public List<PartHolder> loadFromFile(File inputFile, List<String> boundaries) throws IOException, MessagingException {

		List<PartHolder> partHolders = new ArrayList<PartHolder>();
		BoundaryLocator bLocator = new BoundaryLocator();
		String firstBoundary = bLocator.extractBoundary(inputFile);

		// Handle the case where Content-Type header is missing.
		if (bLocator.isContentTypeHeaderMissing()) {
			// Uuencoded data is looked for only when the Content-Type header is missing. If none
			// is found, the boundary check below still runs.
			if (extractUUEncodedData(inputFile, partHolders)) {
				return partHolders;
			}
		}

		// Without a boundary the list and boundaries stay empty, which detachMimeAttachments
		// treats as no attachments.
		if (firstBoundary == null || firstBoundary.length()==0) {
			return partHolders;
		}
		boundaries.add(firstBoundary);

		InputStream input = new FileInputStream(inputFile);
		MIMEConfig config = new MIMEConfig();
		MIMEMessage theMessage = new MIMEMessage(input, firstBoundary, config);

		List<MIMEPart> parts = theMessage.getAttachments();
		for (int i=0; i < parts.size(); i++) {
			PartHolder onePHolder = new PartHolder();
			onePHolder.thePart = parts.get(i);
			onePHolder.depth = "" + (i+1);
			String attachedFileName = extractAttachmentFileName(parts.get(i), true);
			if (attachedFileName != null && isDetachableFile(attachedFileName, parts.get(i))) {
				onePHolder.attachmentFileName = attachedFileName;
			}
			else {
				onePHolder.attachmentFileName = null;
			}
			partHolders.add(onePHolder);
			// Depth-first: the parent is added before its children, which keeps the list in the
			// order recreateEmailFile relies on.
			onePHolder.hasChildren = fetchDeeperParts(inputFile, boundaries, config, parts.get(i).getContentType(), partHolders, onePHolder.depth);
		}
		input.close();
		// Duplicate names are fixed across all depths, after the whole tree is read. The uuencoded
		// path returns before this.
		fixDuplicateFileNames(partHolders);
		return partHolders;
	}

	/**
	 * This method will return true if the passed in string matches one of the boundaries in the List
	 */
	private boolean matchesABoundary(List<String> boundaries, String oneLine) {
		Iterator<String> iterator = boundaries.iterator();
		while (iterator.hasNext()) {
			String oneBoundary = (String) iterator.next();
			// Exact match only, so closing delimiters and lines with trailing spaces do not count.
			if (oneLine.equals("--" + oneBoundary)) {
				return true;
			}
		}
		return false;
	}

	public boolean modifyMessageBody(MimeMessage orgMimeMessage, EmailAttachmentModifier modifier) {

		try {
			Object body = orgMimeMessage.getContent();
			String cType = orgMimeMessage.getContentType();


			if (body instanceof Multipart) {
				Multipart onePart = (Multipart) body;
				boolean success = false;
				for (int i=0; i < onePart.getCount(); i++) {
					BodyPart bp = onePart.getBodyPart(i);
					Object embeddedBody = bp.getContent();
					String embeddedContentType = bp.getContentType().toLowerCase();

					// Unlike addDisclaimer, multipart/related parts are also sent here.
					if (embeddedContentType.indexOf("multipart/alternative") >= 0 || embeddedContentType.indexOf("multipart/related") >= 0) {
						if (modifyHtmlBodyForMultipartAlternative(embeddedBody, embeddedContentType, modifier)) {
							orgMimeMessage.saveChanges();
							return true;
						}
					} else if (embeddedContentType.indexOf("text/html") >= 0) { //it is html body
						String finalBody = modifier.getModifiedHtmlBody(embeddedBody.toString());
						// When the modifier returns the text unchanged, the part is left untouched
						// and does not count as a change.
						if (!finalBody.equals(embeddedBody)) {
							bp.setContent(finalBody, embeddedContentType);
							success = true;
						}
					} else if (embeddedContentType.indexOf("text/plain") >= 0) {
						String finalBody = modifier.getModifiedTextBody(embeddedBody.toString());
						if (!finalBody.equals(embeddedBody)) {
							bp.setContent(finalBody, embeddedContentType);
							success = true;
						}
					}
				}
				if (success) {
					orgMimeMessage.saveChanges();
				}
				return success;
			} else if (cType.toLowerCase().indexOf("text/html") >= 0) {
				String finalBody = modifier.getModifiedHtmlBody(body.toString());
				if (finalBody.equals(body)) {
					return false;
				}
				orgMimeMessage.setContent(finalBody, cType);
				orgMimeMessage.saveChanges();
				return true;
			} else if (cType.toLowerCase().indexOf("text/plain") >= 0) {
				String finalBody = modifier.getModifiedTextBody(body.toString());
				if (finalBody.equals(body)) {
					return false;
				}
				orgMimeMessage.setContent(finalBody, cType);
				orgMimeMessage.saveChanges();
				return true;
			}
		} catch (MessagingException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage(), ex);
		} catch (IOException ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
		} catch (Exception ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
		}
		return false;
	}

	private boolean modifyHtmlBodyForMultipartAlternative(Object body, String cType, EmailAttachmentModifier modifier) {

		try {
			Multipart onePart = (Multipart) body;
			int textAndOrHtml = 0;

			for (int i=0; i < onePart.getCount(); i++) {
				BodyPart bp = onePart.getBodyPart(i);
				Object embeddedBody = bp.getContent();
				String embeddedContentType = bp.getContentType().toLowerCase();

				if (embeddedContentType.toLowerCase().indexOf("text/html") >= 0) {
					String orgString = embeddedBody.toString();
					String finalString = modifier.getModifiedHtmlBody(orgString);
					if (!orgString.equals(finalString)) {
						bp.setContent(finalString, embeddedContentType);
						textAndOrHtml = 1;
					}
				} else if (embeddedContentType.toLowerCase().indexOf("text/plain") >= 0) {
					String orgString = embeddedBody.toString();
					String finalBody = modifier.getModifiedTextBody(orgString);
					if (!orgString.equals(finalBody)) {
						bp.setContent(finalBody, embeddedContentType);
						textAndOrHtml = 2;
					}
				} else if (embeddedContentType.toLowerCase().indexOf("multipart/related") >= 0) {
					boolean answer = modifyHtmlBodyForMultipartAlternative(embeddedBody, embeddedContentType, modifier);
					return answer;
				}
			}
			if (textAndOrHtml > 0) {
				return true;
			}
			return false;
		} catch (MessagingException ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
		} catch (IOException ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
		} catch (Exception ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * This method reads the given file, searches for the ending body tag and inserts the footer just before that.
	 * If the ending body tag is not found, it returns false.
	 */
	boolean modifyHtmlBodyInFile(File outputFile, String htmlFooter) throws VelroniaException {

		if (outputFile.exists()==false) {
			return false;
		}

		// if the file is larger than 1MB then give up.
		if (outputFile.length() > (long) (1024 * 1024)) {
			return false;
		}

		htmlFooter = removeHtmlAndBodyTags(htmlFooter);

		try {

			byte input[] = TGlob.readFileToBytes(outputFile);
			ByteSearch searcher = new ByteSearch();
			// Only these three spellings are tried, in this order, so the first spelling found
			// wins even if another spelling comes earlier in the file. Both the file and the
			// footer bytes use the platform default charset.
			int pos = searcher.indexOf(input, "</body>".getBytes());
			if (pos == -1) {
				pos = searcher.indexOf(input, "</BODY>".getBytes());
			}
			if (pos == -1) {
				pos = searcher.indexOf(input, "</Body>".getBytes());
			}

			if (pos <= -1) {
				return false;
			}

			// Insert the footer at pos
			byte modifiedInput[] = new byte[ input.length + htmlFooter.getBytes().length ];
			byte footerBytes[] = htmlFooter.getBytes();
			// Builds input before pos, then the footer, then input from pos on. The byte copied at
			// pos is overwritten by the second or third copy. Example: "ab</body>" with footer
			// "XY" gives pos 2 and "abXY</body>".
			System.arraycopy(input, 0, modifiedInput, 0, pos + 1);
			System.arraycopy(footerBytes, 0, modifiedInput, pos, footerBytes.length);
			System.arraycopy(input, pos, modifiedInput, pos + footerBytes.length, input.length - pos);

			// delete the original and recreate a new one with the content.
			if (outputFile.delete()==false) {
				return false;
			}
			if (TGlob.saveBytesToFile(outputFile, modifiedInput)==false) {
				throw new VelroniaException("Unable to save modified email bytes to temp file. ");
			}
			return true;

		} catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to read temp file: " + outputFile.getAbsolutePath() + ". Will ignore modifying the ending body tag. Error: " + e.getMessage());
		}

		return false;
	}

	/**
	 * This method reads the input email file and recreates it with the attachments removed.
	 */
	private File recreateEmailFile(File emailFile, List<PartHolder> parts, List<String> boundaries) throws IOException {
		FileReader fReader = new FileReader(emailFile);
		LineNumberReader lineReader = new LineNumberReader(fReader);
		File outputFile = File.createTempFile("modi", null);
		FileOutputStream output = new FileOutputStream(outputFile);
		String NL = "\r\n";

		int boundaryIndex = -1;
		boolean addLine = true;
		boolean needToAddAnBoundaryStart = true;
		while (true) {
			String oneLine = lineReader.readLine();
			if (oneLine == null) {
				break;
			}
			// Counts every delimiter line of every boundary in file order, so the nth delimiter
			// line stands for parts[n]. This holds because loadFromFile lists each part before its
			// children, which is the order their delimiters appear. A delimiter line whose part
			// has a name is dropped, and so is every line until the next delimiter that matches.
			if (matchesABoundary(boundaries, oneLine)) {
				boundaryIndex++;
				if (boundaryIndex < parts.size() && parts.get(boundaryIndex).attachmentFileName!=null) {
					addLine = false;
					continue;
				} else {
					addLine = true;
				}
			}

			// Closing delimiters ("--b--") never match, so they and any epilogue keep whatever
			// state the last matching delimiter set.
			if (addLine==true) {
				if (boundaryIndex >= 0 ) {
					needToAddAnBoundaryStart = false;
				}
				output.write(oneLine.getBytes());
				output.write(NL.getBytes());
			}
		}
		fReader.close();

		/*
		 * Add an empty text part if no part was kept, then the end boundary
		 */
		String aManualLine;
		// Still true only if no line was written after the first delimiter, that is, when every
		// part was dropped. An empty text/plain part is then written so the message still holds
		// one part.
		if (needToAddAnBoundaryStart) {
			aManualLine = "\r\n--" + boundaries.get(0) + NL + "Content-Type: text/plain" + NL + NL + NL;
			output.write(aManualLine.getBytes());

		}
		// The closing delimiter of the first boundary is always appended here, whether or not the
		// copied lines already held one.
		aManualLine = "\r\n--" + boundaries.get(0) + "--" + NL;
		output.write(aManualLine.getBytes());
		output.close();
		// The temp file lives on only until the JVM exits, unless the caller moves it.
		outputFile.deleteOnExit();
		return outputFile;
	}

	/**
	 * This method strips off HTML and BODY tags
	 */
	private String removeHtmlAndBodyTags(String input) {
		if (input == null) {
			return null;
		}
		String start = "<html><body>";
		String end   = "</body></html>";
		input = input.trim();
		int startPos = input.indexOf("<html><body>");
		int endPos = input.indexOf("</body></html>");
		// Only checks that both tags are present, in order. It then cuts fixed lengths from both
		// ends of the trimmed text. Example: "<html><body>Hi</body></html>" gives "Hi".
		if (startPos >= 0 && endPos >= 0 && endPos > startPos) {
			String candidate = input.substring(start.length(), input.length() - end.length());
			return candidate;
		}
		return input;
	}

	private String removeQuotes(String original) {
		if (original == null) {
			return original;
		}
		if (original.length() <3) { // minimum 3 bytes are required. E.g. "x"
			return original;
		}
		// Each quote kind is stripped at most once, double quotes first. For example, "\"'a'\""
		// gives "a".
		if (original.charAt(0) == '"' && original.charAt(original.length()-1)=='"') {
			original = original.substring(1, original.length()-1);
		}
		if (original.charAt(0) =='\'' && original.charAt(original.length()-1)=='\'') {
			original = original.substring(1, original.length()-1);
		}
		return original;
	}

	private boolean tryToAddFooterInBody(File outputFile, String htmlFooter, String textFooter, boolean atTheEndOfMessage) throws VelroniaException, FileNotFoundException {
		FileInputStream input = new FileInputStream(outputFile);
		MimeMessage existingMessage = createMimeMessage(input);
		// A null message from createMimeMessage ends up in addDisclaimer's catch-all, which
		// returns false, so the caller falls back to the multipart footer.
		boolean messageModified = addDisclaimer(existingMessage, htmlFooter, textFooter, atTheEndOfMessage);
		try {
			input.close();
		} catch (IOException e1) {
			LoggingFW.log(40000, this, "Unable to close the input streap for " + outputFile + ". Error: " + e1.getMessage());
		}
		if (messageModified) {
			try {
				File anotherTempFile = File.createTempFile("xeams", null);
				JavaMailWrapper.saveMimeMessageToFile(existingMessage, anotherTempFile);
				// The target is deleted first, because renameTo does not replace an existing file
				// on every platform. The result of the rename is what the method returns.
				if (outputFile.exists()) {
					outputFile.delete();
				}
				return anotherTempFile.renameTo(outputFile);
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to save a MimeMessage to file due to an IOException. " + e.getMessage());
			} catch (MessagingException e) {
				LoggingFW.log(40000, this, "Unable to save a MimeMessage to File due to a MessagingException. " + e.getMessage());
			}
		}
		return false;
	}

	// Joined from 004's copy (its UrlFetcher filters a message's text parts through a StringEscaper).
	/**
	 * Apply a filter for escaping illegal characters in a message.
	 * 
	 * @param msg
	 * @param escaper the filter to apply
	 * @return true if the message was changed
	 */
	public boolean applyFilterToMessage(MimeMessage msg, StringEscaper escaper) {
		try {
			Object msgObject = msg.getContent();
			String subType = msg.getContentType();

			// Handle MultiPart messages
			//
			if (msgObject instanceof Multipart) {

				boolean flag = false;
				Multipart mp = (Multipart) msgObject;
				for (int i = 0; i < mp.getCount(); i++) {

					// Retrieve parts
					// 
					final BodyPart bodyPart = mp.getBodyPart(i);
					final Object content2 = bodyPart.getContent();
					final String subType2 = bodyPart.getContentType().toLowerCase();

					if (subType2.indexOf("multipart/alternative") >= 0 ||
							subType2.indexOf(unnamed.StringDecoder.decode("")) >= 0) {
						if (applyFilterToParts(content2, subType2,  escaper) ) {
							msg.saveChanges();
							return true;

						}

					}else if( subType2.indexOf("text/html") >= 0 ){

						String newBody = escaper.unescape(content2.toString());
						if( newBody.equals(content2) == false ){
							bodyPart.setContent(newBody, subType2);
							flag = true;
						}

					}else if( subType2.indexOf("text/plain") >= 0 ){

						String newBody= escaper.escape(content2.toString());
						if( newBody.equals(content2) == false ){
							bodyPart.setContent(newBody, subType2);
							flag = true;
						}

					}
				}

				if( flag ){
					msg.saveChanges();
					return true;
				}

			}else if( subType.toLowerCase().indexOf("text/html") >= 0 ){

				String newBody = escaper.unescape(msgObject.toString());
				if( newBody.equals(msgObject) == false) {
					msg.setContent(newBody, subType);
					msg.saveChanges();
					return true;
				}

			}else if( subType.toLowerCase().indexOf("text/plain") >= 0 ){

				String newBody= escaper.unescape(msgObject.toString());
				if( newBody.equals(msgObject) == false) {
					msg.setContent(newBody, subType);
					msg.saveChanges();
					return true;
				}
			}


		}catch (MessagingException e) {
			LoggingFW.log(30000, "EmailAttachmentParser", e.getMessage(), e);
		}catch (IOException e) {
			LoggingFW.log(40000, "EmailAttachmentParser", e.getMessage(), e);
		}catch (Exception e) {
			LoggingFW.log(40000, "EmailAttachmentParser", e.getMessage(), e);
		}
		return false;
	}

	private boolean applyFilterToParts(Object msgObject, String subType, StringEscaper escaper) {
		try {

			Multipart mp = (Multipart) msgObject;
			int flag = 0;
			for (int i = 0; i < mp.getCount(); i++) {

				// Retrieve parts
				//
				final BodyPart bodyPart = mp.getBodyPart(i);
				final Object content = bodyPart.getContent();
				final String contentType = bodyPart.getContentType().toLowerCase();

				if (contentType.indexOf("text/html") >= 0) {

					String body = content.toString();
					String newBody = escaper.unescape(body);
					if( body.equals(newBody) == false ){
						bodyPart.setContent(newBody, contentType);
						flag = 1;
					}

				}else if( contentType.indexOf("text/plain") >= 0 ){

					String body = content.toString();
					String newBody= escaper.escape(body);
					if( body.equals(newBody) == false ){
						bodyPart.setContent(newBody, contentType);
						flag = 2;
					}

				}else if (contentType.indexOf(unnamed.StringDecoder.decode("")) >= 0) {

					return applyFilterToParts(content, contentType, escaper);
				}
			}

			if( flag > 0)
				return true;

		}catch (MessagingException e) {
			LoggingFW.log(40000, "EmailAttachmentParser", e.getMessage(), e);
		}catch (IOException e) {
			LoggingFW.log(40000, "EmailAttachmentParser", e.getMessage(), e);
		}catch (Exception e) {
			LoggingFW.log(40000, "EmailAttachmentParser", e.getMessage(), e);
		}
		return false;
	}
}
