/*
 * Extracts attachments from raw MIME message files, saves the named ones into a directory and
 * rebuilds the message without them, optionally adding a text note. extractAttachments finds the
 * top-level boundary, parses the parts with mimepull and descends into nested multiparts through
 * collectNestedAttachments, producing a flat depth-first list of MimePartHolder in which a
 * non-null charset field carries the attachment file name. extractAndRebuild moves the named parts
 * out, then rewriteWithSeparators copies the file while counting boundary lines against that list.
 * A second path handles files without a Content-Type header, and a separate group walks javax.mail
 * MimeMessage trees to insert or transform text. One lazily created static Session is shared by
 * all instances.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ByteSearch;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64Util;
import com.velronia.commons.util.FileSelector;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.fileio.FileSystemProbe;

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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.jvnet.mimepull.BoundaryLocator;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

import unnamed.StringDecoder;

/**
 * Instances carry no fields of their own; the only shared state is the static mail Session.
 */
public class MailAttachmentProcessor {
	/**
	 * Passed to StringDecoder.decode throughout to obtain log texts, header names, patterns and
	 * temp-file prefixes, and also used directly as a temp-file prefix.
	 */
	private static final String blankEscape                    = "";
	private static final String blankMarker    = "";

	/**
	 * Decodes the file in place: MimeUtility.decode wraps the input stream, FileUtil.writeStream
	 * drains it into a temp file, and the temp file then replaces the original through delete and
	 * rename. A missing file, an empty result, a failed delete or any exception gives false; a
	 * failed rename is only logged and still returns true.
	 */
	private boolean decodeFile(File file) {
		if (!file.exists())
			return false;
		try {
			File tmp = File.createTempFile(blankEscape, null);
			InputStream is = new FileInputStream(file);
			FileUtil.writeStream(tmp, MimeUtility.decode(is, StringDecoder.decode(blankMarker)));
			is.close();
			// An empty decoded result counts as failure, so the original file is kept.
			if (!tmp.exists() || tmp.length() <= 0)
				return false;
			// The original is deleted before the rename because File.renameTo may fail when the
			// target already exists on some platforms.
			if (!file.delete()) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(file).append(StringDecoder.decode(blankEscape)).toString());
				return false;
			}
			if (!tmp.renameTo(file)) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(file).append(StringDecoder.decode(blankEscape)).append(tmp).append(StringDecoder.decode(blankEscape)).toString());
			}
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(e.getMessage()).append(StringDecoder.decode(blankEscape)).append(file).toString());
			return false;
		} 
	}

	/**
	 * Applies the transformer to the text parts of a multipart content. This is a recursive function.
	 */
	private boolean replaceInParts(Object messageContent, String stType, Transformer2 transformer) {
		// The content is cast to Multipart, so a non-multipart argument throws ClassCastException,
		// which the generic catch turns into a logged false. Each part goes to the first branch
		// whose content-type test matches: revert, apply, or recursion into a nested multipart.
		try {
			Multipart mp = (Multipart) messageContent;
			int changeLevel = 0;
			for(int i = 0; i < mp.getCount(); i++) {
				BodyPart bp = mp.getBodyPart(i);
				Object innerContent = bp.getContent();
				// The stType parameter is overwritten for each part, so the value passed in by the
				// caller is never read.
				stType = bp.getContentType().toLowerCase();
				if (stType.toLowerCase().indexOf("") >= 0) {
					String reverted = innerContent.toString();
					String originalValue = transformer.revert(reverted);
					// setContent is called only when the transformer returned different text, so
					// unchanged parts are not touched.
					if (!reverted.equals(originalValue)) {
						bp.setContent(originalValue, stType);
						changeLevel = 1;
					}
				} else if (stType.toLowerCase().indexOf("") >= 0) {
					String reverted = innerContent.toString();
					String originalValue = transformer.apply(reverted);
					if (!reverted.equals(originalValue)) {
						bp.setContent(originalValue, stType);
						changeLevel = 2;
					}
				} else if (stType.toLowerCase().indexOf(StringDecoder.decode(blankMarker)) >= 0) {
					// The nested result is returned at once: later siblings are not visited and
					// this level's changeLevel is not consulted.
					return replaceInParts(innerContent, stType, transformer);
				}
			}
			// changeLevel only has to be non-zero; whether it holds 1 or 2 does not change the
			// result.
			if (changeLevel > 0)
				return true;
		} catch (MessagingException e) {
			// Every failure is logged at level 40000 and ends in the false below.
			LoggingFW.log(40000, "", e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		} catch (Exception e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}
		return false;
	}

		/**
		 * Shared by every instance and created on first use by getMailSession.
		 */
		private static Session mailSession = null;

	/**
	 * Returns the shared Session, building it from empty Properties on the first call;
	 * parseMessage and wrapFileAsAttachment take their sessions from here.
	 */
	private Session getMailSession() {
		if (mailSession == null) {
			mailSession = Session.getInstance(new Properties());
		}
		return mailSession;
	}

			/**
			 * The charset field of a holder carries its attachment file name here. The first
			 * occurrence of a name is kept; a later duplicate at list index i gets the prefix i +
			 * 1 plus the literal separator. For example, a second "a.txt" at index 1 gets the
			 * prefix "2". Holders with a null name are skipped. A prefixed name is added to the
			 * set but is not checked again.
			 */
			private void makeNamesUnique(List<MimePartHolder> holders) {
		// In case two attachments have same name, we will prefix a number
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < holders.size(); i++) {
			if (holders.get(i).charset != null) {
				if (names.contains(holders.get(i).charset)) {
					holders.get(i).charset = String.valueOf(i + 1) + "" + holders.get(i).charset;
				}
				names.add(holders.get(i).charset);
			}
		}
	}

		// Used for messages without a Content-Type header
		private boolean readPlainAttachments(File file, List<MimePartHolder> holders) {
		// Only the first line that containsPattern accepts starts a block, and only that one block
		// is read; the reader is then handed to readAttachmentBlock. No match gives false, and an
		// IOException is logged and also gives false.
		try {
			FileReader fr = new FileReader(file);
			LineNumberReader lnr = new LineNumberReader(fr);
			String line;
			while ((line = lnr.readLine()) != null) {
				if (containsPattern(line)) {
					boolean completed = readAttachmentBlock(holders, lnr, line);
					// readAttachmentBlock consumed the rest of the same reader, so the reader is
					// closed only after it returns.
					lnr.close();
					return completed;
				}
			}
			lnr.close();
			return false;
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(e.getMessage()).toString());
		}
		return false;
	}

	/**
	 * Copies the block starting at the given line up to its end marker into a temp file,
	 * decodes it and adds it as a holder.
	 */
	private boolean readAttachmentBlock(List<MimePartHolder> holders, LineNumberReader lnr, String line) throws IOException, FileNotFoundException {
		// Only the length of the decoded prefix is used, not its text; a start line shorter than
		// that prefix makes substring throw StringIndexOutOfBoundsException. The start line, every
		// following line and the end line are written with CRLF endings.
		String name;
		name = line.substring(StringDecoder.decode(blankEscape).length());
		File file = File.createTempFile(blankEscape, null);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		// getBytes uses the platform default charset, and so does the FileReader that produced the
		// lines.
		os.write(new StringBuilder(String.valueOf(line)).append("\r\n").toString().getBytes());
		boolean foundEnd = false;
		while ((line = lnr.readLine()) != null) {
			os.write(new StringBuilder(String.valueOf(line)).append("\r\n").toString().getBytes());
			// The end line is matched after trimming and is itself copied into the block, followed
			// by one extra CRLF.
			if (line.trim().equals(StringDecoder.decode(blankMarker))) {
				foundEnd = true;
				os.write("\r\n".getBytes());
				break;
			}
		}
		os.close();
		// Without an end marker the partial temp file is deleted and nothing is added.
		if (!foundEnd) {
			file.delete();
			return false;
		}
		// The decoded block becomes a holder whose mimePart stays null and whose headers field
		// holds the file. processAttachments uses that headers field to switch the attachment set
		// to mode 2.
		if (decodeFileWithCharset(file, StringDecoder.decode(blankMarker)) == true) {
			DownloadedFile fe = new DownloadedFile();
			fe.setFile(file);
			fe.setName(name);
			MimePartHolder holder = new MimePartHolder();
			holder.charset = name;
			holder.headers = fe;
			holders.add(holder);
			return true;
		} else
			return false;
	}

	/**
	 * Parses the file, inserts the text with insertTextInMessage, and writes the changed message
	 * back over the original. If parsing fails, parseMessage yields null; the resulting
	 * NullPointerException is caught inside insertTextInMessage and reported as false, so the file
	 * is left alone.
	 */
	private boolean replaceInFile(File msgFile, String pattern, String patternTag, boolean isInsertAfterTag) throws VelroniaException, FileNotFoundException {
		FileInputStream fis = new FileInputStream(msgFile);
		MimeMessage message = parseMessage(fis);
		boolean result = insertTextInMessage(message, pattern, patternTag, isInsertAfterTag);
		try {
			fis.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(msgFile).append(StringDecoder.decode(blankEscape)).append(e.getMessage()).toString());
		}
		// An unchanged message is not rewritten.
		if (!result) {
			return false;
		}
		try {
			File tmp = File.createTempFile(StringDecoder.decode(blankEscape), null);
			MailUtils.writeMessage(message, tmp);
			// The original is removed first so the rename can take its place; the rename result
			// becomes the method's result.
			if (msgFile.exists()) {
				msgFile.delete();
			}
			return tmp.renameTo(msgFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(e.getMessage()).toString());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(e.getMessage()).toString());
		}
		return false;
	}

	/**
	 * Insert a string in specified message.
	 */
	public boolean insertTextInMessage(MimeMessage message, String pattern, String patternEnd, boolean isInsertAfterTag) {
		// For a multipart message, each top-level part goes to the first matching branch: a nested
		// multipart is handed to insertTextInParts, pattern is placed around the tag by
		// insertAroundTag, or patternEnd is joined to the text with a blank line. A non-multipart
		// message goes through the same two text branches using its own content type. saveChanges
		// lets javax.mail update headers before the message is written.
		String safeEscape = StringDecoder.decode(blankMarker);
		try {
			Object messageContent = message.getContent();
			String st = message.getContentType();

			if (messageContent instanceof Multipart) {
				Multipart mp = (Multipart) messageContent;
				boolean modified = false;
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart bp = mp.getBodyPart(i);
					Object innerContent = bp.getContent();
					st = bp.getContentType().toLowerCase();

					// If the nested call changes nothing, the loop moves on to the next part
					// instead of returning.
					if (st.indexOf(safeEscape) >= 0) {
						if (insertTextInParts(innerContent, st, pattern, patternEnd, isInsertAfterTag)) {
							message.saveChanges();
							return true;
						}
					} else if (st.indexOf("") >= 0) {
						String textContent = innerContent.toString();
						// insertAroundTag takes the text to insert as its last argument, so
						// pattern is what gets inserted here.
						String appendedString = insertAroundTag(isInsertAfterTag, textContent, pattern);
						bp.setContent(appendedString, st);
						modified = true;
					} else if (st.indexOf("") >= 0) {
						String appendedString;
						if (isInsertAfterTag) {
							// Example: content "Hi" with patternEnd "X" gives "Hi\r\n\r\nX" when
							// inserting after, and "X\r\n\r\nHi" otherwise.
							appendedString = new StringBuilder(String.valueOf(innerContent.toString())).append("\r\n\r\n").append(patternEnd).toString();
						} else {
							appendedString = new StringBuilder(String.valueOf(patternEnd)).append("\r\n\r\n").append(innerContent.toString()).toString();
						}
						bp.setContent(appendedString, st);
						modified = true;
					}
				}
				// Returns true once any text part was rewritten; a multipart with no matching part
				// returns false.
				if (modified) {
					message.saveChanges();
					return true;
				}
				return false;
			}
			if (st.toLowerCase().indexOf("") >= 0) {
				String textContent = messageContent.toString();
				String appendedString = insertAroundTag(isInsertAfterTag, textContent, pattern);
				message.setContent(appendedString, st);
				message.saveChanges();
				return true;
			}
			if (st.toLowerCase().indexOf("") >= 0) {
				String appendedString;
				if (isInsertAfterTag) {
					appendedString = new StringBuilder(String.valueOf(messageContent.toString())).append("\r\n\r\n").append(patternEnd).toString();
				} else {
					appendedString = new StringBuilder(String.valueOf(patternEnd)).append("\r\n\r\n").append(messageContent.toString()).toString();
				}
				message.setContent(appendedString, st);
				message.saveChanges();
				return true;
			}
			return false;
		} catch (MessagingException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		} catch (Exception e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}
		return false;
	}

		/**
	 * Return the name of a given attachment.
	 */
	private String getAttachmentName(MIMEPart activationDataHandler, boolean convert) {
		// Takes the first value of one header as a Content-Disposition and reads a parameter from
		// it. If that yields no name, it falls back to the first value of another header, parsed
		// as a Content-Type. With convert set, MimeUtility.decodeText decodes RFC 2047 encoded
		// words such as "=?UTF-8?Q?...?=". Parse and charset errors are logged and return null,
		// and shouldKeepPart treats a null name as not kept.
		List disposition = activationDataHandler.getHeader("");
		String name = null;
		try {
			if ((disposition != null) && (disposition.size() != 0)) {
				ContentDisposition cd = new ContentDisposition((String) disposition.get(0));
				name = cd.getParameter("");
			}
			if (name == null) {
				List contentType = activationDataHandler.getHeader("");
				if ((contentType != null) && (contentType.size() != 0)) {
					ContentType cd = new ContentType((String) contentType.get(0));
					name = cd.getParameter("");
				}
			}
			if ((name != null) && (convert)) {
				return MimeUtility.decodeText(name);
			}
			return name;
		} catch (ParseException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(e.getMessage()).toString());
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(e.getMessage()).toString());
		}
		return null;
	}

	/**
	 * Decodes one file into another with MimeUtility and FileUtil.writeStream; failures are
	 * printed rather than thrown.
	 */
	private static void decodeInto(File in, File out) {
		try {
			InputStream is = new FileInputStream(in);
			FileUtil.writeStream(out, MimeUtility.decode(is, StringDecoder.decode(blankEscape)));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

		/**
		 * Base64-decodes the file one line at a time, so the result is the concatenation of each
		 * line's decoded bytes. It then replaces the original through delete and rename, and
		 * failures of either step are only logged.
		 */
		private void convertFileEncoding(File file) throws IOException {
		FileReader fr = new FileReader(file);
		LineNumberReader lnr = new LineNumberReader(fr);
		String line;
		File tmp = File.createTempFile(blankEscape, null);
		FileOutputStream fos = new FileOutputStream(tmp);
		while ((line = lnr.readLine()) != null) {
			byte[] bytes = Base64Util.decode(line.toCharArray());
			fos.write(bytes);
		}
		fos.close();
		fr.close();
		if (!file.delete()) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(file.getAbsolutePath()).toString());
		}
		if (!tmp.renameTo(file)) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(tmp.getAbsolutePath()).append(StringDecoder.decode(blankEscape)).append(file.getAbsolutePath()).toString());
		}
	}

	/**
	 * This is a recursive function.
	 */
	private boolean insertTextInParts(Object messageContent, String stType, String pattern, String patternEnd, boolean isInsertAfterTag) {
		// Walks a nested multipart like replaceInParts, but every matching text part is rewritten
		// whether or not its text changed. The second text branch always appends patternEnd after
		// the content, whatever isInsertAfterTag says. A nested multipart returns its result at
		// once without visiting later siblings.
		String safeEscape = StringDecoder.decode(blankMarker);

		try {
			Multipart mp = (Multipart) messageContent;
			int changeLevel = 0;
			for(int i = 0; i < mp.getCount(); i++) {
				BodyPart bp = mp.getBodyPart(i);
				Object innerContent = bp.getContent();
				stType = bp.getContentType().toLowerCase();
				if (stType.toLowerCase().indexOf("") >= 0) {
					String textContent = innerContent.toString();
					String appendedString = insertAroundTag(isInsertAfterTag, textContent, pattern);
					bp.setContent(appendedString, stType);
					changeLevel = 1;
				} else if (stType.toLowerCase().indexOf("") >= 0) {
					String appendedString = innerContent.toString() + "\r\n\r\n" + patternEnd;
					bp.setContent(appendedString, stType);
					changeLevel = 2;
				} else if (stType.toLowerCase().indexOf(safeEscape) >= 0) {
					// The recursion receives the part's own content, which must itself be a
					// Multipart or the cast at the top fails and false is returned.
					return insertTextInParts(innerContent, stType, pattern, patternEnd, isInsertAfterTag);
				}
			}
			if (changeLevel > 0)
				return true;
		} catch (MessagingException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		} catch (Exception e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}
		return false;
	}

	/** 
	 * Adds the given text to the message in the file, either by editing the message text
	 * in place or by rebuilding the message with the text as an extra part.
	 * 
	 * @param inFile the file to process
	 * @param text text to be inserted
	 * @param textTag text used when the insertion happens in a plain text part
	 * @param wrapInMessage true to add the text as an attached file
	 * @param isInsertAfterTag true if text has to be inserted after pattern 
	 */
	private void wrapFileAsAttachment(File inFile, String text, String textTag, boolean wrapInMessage, boolean isInsertAfterTag) throws IOException, MessagingException {
		// When the system property read here matches the decoded value, an in-place edit through
		// replaceInFile is tried first, and success ends the method. Otherwise the message is
		// rebuilt as a two-part multipart: the original body, followed by the text either as an
		// attached temp file or as a part of its own.
		if (System.getProperty(StringDecoder.decode(blankMarker), StringDecoder.decode(blankMarker)).equals(StringDecoder.decode(blankMarker))) {
			try {
				if (replaceInFile(inFile, text, textTag, isInsertAfterTag)) {
					return;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				// A VelroniaException is logged and rethrown as an IOException, keeping only its
				// message.
				throw new IOException(e.getMessage());
			}
		}
		FileInputStream fis = new FileInputStream(inFile);
		MimeMessage inMessage = parseMessage(fis);
		MimeMessage outMessage = new MimeMessage(getMailSession());
		MimeBodyPart bodyPart = new MimeBodyPart();
		// The first part carries the original content with the original Content-Type, so the old
		// body survives unchanged inside the new multipart.
		bodyPart.setContent(inMessage.getContent(), inMessage.getContentType());
		MimeBodyPart attachmentPart = new MimeBodyPart();
		File tmpAttachementFile = null;
		if (wrapInMessage) {
			// File.createTempFile throws IllegalArgumentException if the prefix taken from the
			// property has fewer than three characters.
			tmpAttachementFile = File.createTempFile(System.getProperty(StringDecoder.decode(blankMarker), StringDecoder.decode(blankMarker)), StringDecoder.decode(blankEscape));
			String fileName = tmpAttachementFile.getName();
			FileUtil.writeString(tmpAttachementFile, text);
			attachmentPart.attachFile(tmpAttachementFile);
			if (System.getProperty(StringDecoder.decode(blankMarker), "").equals(StringDecoder.decode(blankMarker))) {
				attachmentPart.setDisposition("");
			}
			attachmentPart.setHeader("", new StringBuilder(StringDecoder.decode(blankEscape)).append(fileName).toString());
		} else {
			attachmentPart.setContent(text, "");
			String name = System.getProperty(StringDecoder.decode(blankMarker), "");
			attachmentPart.setHeader("", name);
		}
		
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(bodyPart);
		mp.addBodyPart(attachmentPart);
		// Every header line of the original is copied. saveChanges after setContent then lets
		// javax.mail rewrite content headers to describe the new multipart.
		Enumeration allLines = inMessage.getAllHeaderLines();
		while (allLines.hasMoreElements()) {
			outMessage.addHeaderLine((String) allLines.nextElement());
		}
		outMessage.setContent(mp);
		outMessage.saveChanges();
		
		// The output is written beside the input, to the input path plus a suffix, and then
		// renamed over the deleted input; the rename result is not checked.
		File outFile = new File(inFile + StringDecoder.decode(blankEscape));
		

		FileOutputStream fos = new FileOutputStream(outFile);
		outMessage.writeTo(fos);
		fos.close();

		// The input stream is closed only after the new message has been written.
		fis.close();
		inFile.delete();
		if (tmpAttachementFile != null) {
			tmpAttachementFile.delete();
		}
		outFile.renameTo(inFile);
	}

	/**
	 * @param file
	 * @param boundaries receives the boundaries found in the file
	 * @return List of all MimePartHolder found in specified file
	 */
	public List<MimePartHolder> extractAttachments(File file, List<String> boundaries) throws IOException, MessagingException {
		// Returns holders in depth-first order: each top-level part is followed by the parts
		// nested inside it. When the Content-Type header is missing, the plain-block scan is tried
		// first, and a success returns without recording any boundary, so extractAndRebuild
		// returns null for such files. A missing or empty boundary gives an empty list.
		List<MimePartHolder> holders = new ArrayList<MimePartHolder>();
		BoundaryLocator bl = new BoundaryLocator();
		String boundary = bl.extractBoundary(file);
		if (bl.isContentTypeHeaderMissing()) {
			if (readPlainAttachments(file, holders)) {
				return holders;
			}
		}
		if ((boundary == null) || (boundary.length() == 0)) {
			return holders;
		}
		// The caller's list receives the top-level boundary first, followed by any nested ones
		// found below.
		boundaries.add(boundary);

		InputStream is = new FileInputStream(file);
		MIMEConfig config = new MIMEConfig();
		MIMEMessage message = new MIMEMessage(is, boundary, config);
		List<MIMEPart> attachments = message.getAttachments();
		for (int i = 0; i < attachments.size(); i++) {
			MimePartHolder holder = new MimePartHolder();
			holder.mimePart = attachments.get(i);
			// Ids are 1-based: the third top-level part gets "3", and its first nested child gets
			// "3" plus the decoded separator plus "1".
			holder.contentType = new StringBuilder().append(i+1).toString();
			String attachmentName = getAttachmentName(attachments.get(i), true);
			// Both branches add the holder. A null charset marks a part that stays in the message;
			// a non-null one is the file name used when the part is saved.
			if (shouldKeepPart(attachmentName, attachments.get(i))) {
				holder.charset = attachmentName;
				holders.add(holder);
			} else {
				holder.charset = null;
				holders.add(holder);
			}

			String st = attachments.get(i).getContentType();
			// The nested parse reopens the whole file, and its return value records in parsed
			// whether this part was itself a multipart.
			holder.parsed = collectNestedAttachments(file, boundaries, config, st, holders, holder.contentType);   		
		}
		// The parts are backed by the message parsed from this stream, so it is closed only after
		// every part has been visited.
		is.close();
		// Names are made unique only after all nested parts have been added, so duplicates across
		// nesting levels are caught as well.
		makeNamesUnique(holders);
		return holders;
	}

	/**
	 * Collects the parts of a nested multipart, if the content type declares a boundary.
	 * 
	 * @return true if a nested boundary was found
	 */
	private boolean collectNestedAttachments(File file, List<String> boundaries, MIMEConfig config, String st, List<MimePartHolder> holders,
			String lastAttId) throws IOException {
		// If the content type declares a boundary, the whole file is parsed again with that
		// boundary; mimepull scans the full file for it and so finds the nested parts. Each nested
		// part gets its parent's id plus the decoded separator plus its index, and its own nested
		// boundary is followed recursively. One open stream per nesting level exists while the
		// recursion runs.
		boolean isParsed = false;
		String boundary = parseBoundary(st);
		if ((boundary != null) && (boundary.length() > 0)) {

			boundaries.add(boundary);
			InputStream is = new FileInputStream(file); // collect further nested boundaries
			MIMEMessage message = new MIMEMessage(is, boundary, config);
			List<MIMEPart> attachments = message.getAttachments();
			for (int i = 0; i < attachments.size(); i++) {

				MimePartHolder mph = new MimePartHolder();
				mph.mimePart = attachments.get(i);
				mph.contentType = lastAttId + StringDecoder.decode(blankEscape) + (i + 1);
				String attachmentName = getAttachmentName(attachments.get(i), true);
				if (shouldKeepPart(attachmentName, attachments.get(i))) {
					mph.charset = attachmentName;
					holders.add(mph);
				} else {
					mph.charset = null;
					holders.add(mph);
				}
				String contentType = attachments.get(i).getContentType();
				mph.parsed = collectNestedAttachments(file, boundaries, config, contentType, holders, mph.contentType);
			}
			is.close();
			isParsed = true;
		}
		return isParsed;
	}

	/**
	 * Saves the named attachments of a message into a directory and rebuilds the message without them.
	 * 
	 * @param file the message file
	 * @param dir write attachments in this directory
	 * @param outFiles extracted files will be added to this list
	 * @param delText text added to the rebuilt message, nothing is added if empty
	 * @param extMsg text used when the insertion happens in a plain text part
	 * @return the rebuilt message, or null if the file has no boundary
	 */
	public File extractAndRebuild(File file, File dir, List<File> outFiles, String delText, String
			extMsg, boolean wrapInHtml, boolean isInsertAfterTag) throws IOException, MessagingException {

		// Runs a fresh extraction because processAttachments closes the parts it lists, after
		// which they can no longer be moved. Named parts are written into dir, and the message is
		// then copied without them.
		boolean sameName = false;

		List<String> boundaries = new ArrayList<String>();
		List<MimePartHolder> holders = extractAttachments(file, boundaries);

		// No boundary means no multipart to rewrite; this also covers files handled by the
		// plain-block path.
		if (boundaries.size() == 0) {
			return null;
		}

		Iterator<MimePartHolder> itHolders = holders.iterator();
		while(itHolders.hasNext()) {

			MimePartHolder mph = itHolders.next();
			if (mph.charset != null) {
				// resolveInDirectory throws IOException for a name that would land outside dir,
				// and that aborts the whole method.
				File out = resolveInDirectory(dir, mph.charset);
				// moveTo writes the part's content to the target file, and close then releases the
				// part.
				mph.mimePart.moveTo(out);
				mph.mimePart.close();
				// When the part carries a value for this header, the saved file is decoded in
				// place using that value as the encoding; a decode failure leaves the file as it
				// was saved.
				List charsets = mph.mimePart.getHeader(StringDecoder.decode(blankEscape));
				if ((charsets != null) && (charsets.size() > 0) && (charsets.get(0) != null)) {
					decodeFileWithCharset(out, (String)charsets.get(0)); 
				}
				outFiles.add(out);
			} else {
				if (sameName && (! mph.parsed)) {
					File out = new File(dir, new StringBuilder(StringDecoder.decode(blankEscape)).append(mph.contentType).append(StringDecoder.decode(blankEscape)).toString());
					mph.mimePart.moveTo(out);
				}
				mph.mimePart.close();
			}
		}
		// rewriteWithSeparators indexes holders by counted boundary lines, so it has to get the
		// holders and boundaries from this same extraction.
		File cleanFile = rewriteWithSeparators(file, holders, boundaries);
		// The note is added only for non-empty text, and wrapFileAsAttachment edits cleanFile in
		// place.
		if ((delText != null) && (delText.length() > 0)) {
			wrapFileAsAttachment(cleanFile, delText, extMsg, wrapInHtml, isInsertAfterTag);
		}
		return cleanFile;
	}

	/**
	 * Writes a copy of the message with the given text and copies the attachments
	 * collected in the attachment set into the directory.
	 * 
	 * @return the rewritten file, or null on failure
	 */
	public File saveAttachments(File file, File dir, List<File> outFiles, String delText, boolean
			isInsertAfterTag, AttachmentSet attachments) {
		// appendBeforeMarker builds a temp copy of the message up to the first marker line, with
		// delText added at the end. Then each file in the attachment set is copied into dir under
		// its registered name. The first failed copy, a name rejected by resolveInDirectory, or
		// any other IOException returns null.
		try {
			file = appendBeforeMarker(file, delText);
			List attList = attachments.getAttachments();
			for(int i = 0; i < attList.size(); i++) {
				File dstFile = resolveInDirectory(dir, ((FileNameHolder)attList.get(i)).getName());
				if (FileSystemProbe.createOperations().copyFile(((FileNameHolder)attList.get(i)).getFile(), dstFile) == false) {
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(((FileNameHolder)attList.get(i)).getFile()).append(StringDecoder.decode(blankEscape)).append(dstFile).toString());
					return null;
				}
			}
			return file;
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(e.getMessage()).toString());
		}
		return null;
	}
	
	/**
	 * Resolves an attachment name against the directory and makes sure the result stays inside it.
	 */
	private static File resolveInDirectory(File dir, String name) throws IOException {
		// Both paths are canonicalised, so ".." segments and symbolic links are resolved before
		// the comparison. The base gets a trailing separator, so a sibling such as "/tmp/out2"
		// does not pass as inside "/tmp/out". Example: dir "/tmp/out" with name "../x" resolves to
		// "/tmp/x", which does not start with "/tmp/out/", so IOException is thrown; "a.txt" gives
		// "/tmp/out/a.txt".
		File out = new File(dir, name);
		String base = new File(dir, "").getCanonicalPath();
		String path = out.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.startsWith(prefix)) {
			throw new IOException("Attachment name points outside the target directory: " + name);
		}
		return out;
	}

	/**
	 * A line matches only if it is exactly equal to the literal prefix followed by a collected
	 * boundary, so surrounding whitespace prevents a match.
	 */
	private boolean containsString(List<String> boundaries, String str) {
		for (Iterator<String> iter = boundaries.iterator(); iter.hasNext();) {
			String bound = iter.next();
			if (str.equals(new StringBuilder("").append(bound).toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hides the pattern identifying logic in one place.
	 * 
	 * @return true if a pattern is found - false otherwise
	 */
	private boolean containsPattern(String line) {
		// readPlainAttachments and appendBeforeMarker both use this test, so they agree on which
		// line starts a block.
		return com.velronia.commons.util.regex.RegexUtils.contains(line, StringDecoder.decode(blankMarker));
	}

	/**
	 * A null content yields just the inserted text. Both branches find the tag case-insensitively.
	 * In the first branch the text goes in front of the tag, or at the end if no tag is found. In
	 * the second it goes after the first '>' following the tag, or at the start if no tag is
	 * found. Example: content "ab<t x>cd" with tag "<t" found at 2 gives "ab"+text+"<t x>cd" in
	 * the first branch, and "ab<t x>"+text+"cd" in the second, since '>' is at 6.
	 */
	private String insertAroundTag(boolean isInsertAfterTag, String textContent, String appendedString) {
		if (textContent == null) {
			return appendedString;
		}
		if (isInsertAfterTag) {
			String tag = System.getProperty(StringDecoder.decode(blankMarker), StringDecoder.decode(blankMarker)).toLowerCase();
			int pos = textContent.toLowerCase().indexOf(tag);
			if (pos >= 0) {
				return textContent.substring(0, pos) + appendedString + textContent.substring(pos, textContent.length());
			} 
			return textContent + appendedString;
		} else {
			String tag = System.getProperty(StringDecoder.decode(blankMarker), StringDecoder.decode(blankEscape)).toLowerCase();
			int pos = textContent.toLowerCase().indexOf(tag);
			if (pos >= 0) {
				// insert after the end of the tag
				pos = textContent.toLowerCase().indexOf('>', pos);
				return textContent.substring(0, pos + 1) + appendedString + textContent.substring(pos + 1, textContent.length());
			} 
			return appendedString + textContent;
		}
	}

	private String parseBoundary(String st) {
		// Two regex extractions are tried in turn, the second only when the first finds nothing or
		// only blanks; surrounding quotes are then removed.
		String boundary = com.velronia.commons.util.regex.RegexUtils.extractGroupValue(st, StringDecoder.decode(blankEscape), 1, 2);
		if ((boundary == null) || (boundary.trim().length() == 0)) {
			boundary = com.velronia.commons.util.regex.RegexUtils.extractGroupValue(st, StringDecoder.decode(blankMarker), 1, 2);
		}
		return stripQuotes(boundary);
	}

	/**
	 * Returns null when the stream cannot be parsed, and callers receive that null.
	 */
	MimeMessage parseMessage(InputStream is) {
		MimeMessage message = null;
		try {
			message = new MimeMessage(getMailSession(), is);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return message;
	}

	/**
	 * Lists the parts of the message file and registers decoded blocks in the attachment set.
	 * 
	 * @param boundaries receives the names of the attachments found
	 * @return the part ids and names as a string
	 */
	public String processAttachments(File file, List<String> boundaries, AttachmentSet
			attachments) throws IOException, MessagingException {
		// The boundaries parameter receives the names of the attachments found, while the real
		// boundaries go to a list that is thrown away. The mode starts at 1 and switches to 2 as
		// soon as a holder from the plain-block path, one with headers set, is seen; that holder's
		// decoded file is then registered in the set. runBatch uses the mode to choose between
		// extractAndRebuild and saveAttachments.
		List<MimePartHolder> holders = extractAttachments(file, new ArrayList<String>());
		StringBuffer sb = new StringBuffer();
		attachments.setMode(1);
		for (Iterator<MimePartHolder> iter = holders.iterator(); iter.hasNext();) {
			MimePartHolder mph = iter.next();
			// Each entry is the id, the decoded separator and the name, or a placeholder for
			// unnamed parts. Example: id "2" with name "a.pdf" gives "2", the separator, then
			// "a.pdf".
			sb.append(mph.contentType).append(StringDecoder.decode(blankMarker)).append((mph.charset == null) ? StringDecoder.decode(blankEscape) : mph.charset);
			if ((mph.charset) != null) {
				boundaries.add((mph.charset));
			}
			if (mph.mimePart != null) {
				// Closing the parts here means they cannot be moved later, which is why
				// extractAndRebuild extracts again.
				mph.mimePart.close();
			}
			if (mph.headers != null) {
				attachments.setMode(2);
				attachments.addAttachment(mph.headers.getFile(), mph.charset);
			}
		}
		return sb.toString();
	}

	/**
	 * Helper API that decodes a file in place with the given transfer encoding
	 */
	private boolean decodeFileWithCharset(File file, String charset) throws IOException {
		// The charset argument is a transfer-encoding name handed to MimeUtility.decode. The file
		// is decoded into a temp file in 4096-byte chunks, and the temp file replaces the
		// original. An unknown encoding raises MessagingException, which leaves the original
		// untouched and returns false. IOExceptions while reading propagate to the caller, and
		// delete or rename failures are only logged.
		OutputStream os;
		InputStream is;

		if (!file.exists()) {
			return false;
		}
		File tmp = File.createTempFile(blankEscape, null);
		os = new BufferedOutputStream(new FileOutputStream(tmp));
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		try {
			is = MimeUtility.decode(bis, charset);

			byte buf[] = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1)
				os.write(buf, 0, len);
			is.close();
			os.close();
			if (!file.delete()) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(file.getAbsolutePath()).toString());
			}
			if (!tmp.renameTo(file)) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(tmp.getAbsolutePath()).append(StringDecoder.decode(blankEscape)).append(file.getAbsolutePath()).toString());
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(file.getAbsolutePath()).append(StringDecoder.decode(blankEscape)).append(e.getMessage()).toString());
			os.close();
			return false;
		}
		return true;
	}

		/**
		 * Strings shorter than three characters are returned unchanged. Otherwise one enclosing
		 * pair of double quotes is removed, then one enclosing pair of single quotes. Example:
		 * "\"abc\"" becomes "abc".
		 */
		private String stripQuotes(String str) {
		if ((str == null) || (str.length() < 3)) {
			return str;
		}
		if ((str.charAt(0) == '"') && (str.charAt(str.length() - 1) == '"')) {
			str = str.substring(1, str.length() - 1);
		}
		if ((str.charAt(0) == '\'') && (str.charAt(str.length() - 1) == '\'')) {
			str = str.substring(1, str.length() - 1);
		}
		return str;
	}

	// Copies the message, leaving out the parts that were saved as named attachments
	private File rewriteWithSeparators(File file, List<MimePartHolder> holders, List<String> boundaries) throws IOException {
		
		// block starts at -1, so headers and preamble before the first boundary line are always
		// copied. Each line equal to a collected boundary advances block, and if the holder at
		// that index is named, that boundary line and everything up to the next one are dropped.
		// Example: with holders [unnamed, named], the lines of part 0 are copied and those of part
		// 1 are skipped. Every copied line gets a CRLF ending.
		String safeReplace = "\r\n";
		int block = -1;
		boolean skip = false;
		boolean firstLine = true;

		FileReader fr = new FileReader(file);
		LineNumberReader lnr = new LineNumberReader(fr);
		File nf = File.createTempFile(StringDecoder.decode(blankEscape), null);
		FileOutputStream fos = new FileOutputStream(nf);
		String line;
		while ((line = lnr.readLine()) != null) {
			if (containsString(boundaries, line) == true) {
				block++;
				if ((block < holders.size()) && (holders.get(block).charset != null)) {
					skip = true;
					continue;
				}
				skip = false;
			}
			if (!skip) {
				// firstLine stays true only if nothing was copied after the first boundary, that
				// is, every part was removed.
				if (block >= 0) {
					firstLine = false;
				}
				fos.write(line.getBytes());
				fos.write(safeReplace.getBytes());
			}
		}
		fr.close();
		// When every part was removed, one filler part is written using the first boundary, so the
		// message still contains a part.
		if (firstLine) {
			fos.write(new StringBuilder(StringDecoder.decode(blankEscape)).append(boundaries.get(0)).append(safeReplace).append(StringDecoder.decode(blankEscape)).append(safeReplace).append(safeReplace).append(safeReplace).toString().getBytes());
		}
		// A closing delimiter built from the first boundary ends the file; the temp file is
		// deleted when the JVM exits.
		fos.write(new StringBuilder(StringDecoder.decode(blankEscape)).append(boundaries.get(0)).append("").append(safeReplace).toString().getBytes());
		fos.close();
		nf.deleteOnExit();
		return nf;
	}

	/**
	 * Creates a copy of the input file in a temp file, up to the first line that
	 * contains the marker, and appends the given text at the end.
	 * 
	 * @param inputFile File to read from
	 * @param textToInsert Text to insert before marker
	 * @return the temp file
	 */

	private File appendBeforeMarker(File inputFile, String textToInsert) throws FileNotFoundException, IOException {
		// Copies lines into a temp file up to, but not including, the first line that
		// containsPattern accepts; the rest of the file is dropped. An extra decoded line is
		// written just before the first blank line, which in a message file ends the header block.
		// The text is then printed last, and a null text is printed by PrintWriter as "null".
		FileReader fr = new FileReader(inputFile);
		LineNumberReader lnr = new LineNumberReader(fr);
		String line;
		File tmp = File.createTempFile(blankEscape, null);
		PrintWriter pw = new PrintWriter(tmp);
		boolean isFirst = true;
		while ((line = lnr.readLine()) != null) {
			if (containsPattern(line)) {
				break;
			}
			if (line.trim().length() == 0 && isFirst) {
				isFirst = false;
				pw.println(StringDecoder.decode(blankEscape));
			}
			pw.println(line);
		}
		pw.println(textToInsert);
		lnr.close();
		pw.close();
		return tmp;
	}

	/**
	 * Determines if the part is kept as an attachment. A part without a name is never kept.
	 *   
	 * @return boolean flag that determines if the part is kept
	 */
	private boolean shouldKeepPart(String name, MIMEPart activationDataHandler) {
		// A part without a name is never kept. The disposition header is ignored when the system
		// property matches the decoded value. The part is kept when it has no disposition, when
		// its first disposition value is blank, or when its content type does not start with the
		// decoded prefix; a part with a disposition whose type does start with that prefix is left
		// in the message.
		if (name == null) {
			return false;
		}
		String st = activationDataHandler.getContentType();
		List disps = activationDataHandler.getHeader("");
		if (System.getProperty(StringDecoder.decode(blankMarker), "").equals(StringDecoder.decode(blankMarker))) {
			disps = null;
		}
		if ((disps == null) || (disps.size() <= 0) || ((String)disps.get(0)).trim().length() == 0 || (!st.toLowerCase().startsWith(StringDecoder.decode(blankMarker)))) { 
			return true;
		}
		return false;
	}

	/**
	 * Inserts text into the file at the first marker found.
	 * 
	 * @return true if the text was inserted
	 */
	boolean insertBytesAfterMarker(File fileOrFolder, String textToInsert) throws VelroniaException {

		// Missing files and files over 1048576 bytes (1024 × 1024) are not touched and give false.
		if (!fileOrFolder.exists())
			return false;

		long upperFileSizeThreshold = 1048576L; // one MB
		if (fileOrFolder.length() > upperFileSizeThreshold) {
			return false; // skip all larger file
		}

		textToInsert = trimDelimiters(textToInsert);

		try {
			byte[] inBytes = FileUtil.readBytes(fileOrFolder);
			int indexOfEscape = -1;
			byte[] delArr = null;
			ByteSearch asc = new ByteSearch();
			// Up to three byte patterns are searched in turn, and the first hit gives the
			// insertion index.
			indexOfEscape = asc.indexOf(inBytes, StringDecoder.decode(blankEscape).getBytes());
			if (indexOfEscape == -1) {
				indexOfEscape = asc.indexOf(inBytes, StringDecoder.decode(blankEscape).getBytes());
			}
			if (indexOfEscape == -1) {
				indexOfEscape = asc.indexOf(inBytes, StringDecoder.decode(blankMarker).getBytes());
			}

			if (indexOfEscape > -1) {
				delArr = textToInsert.getBytes();
				byte outBytes[] = new byte[inBytes.length + delArr.length];
				// The three copies give inBytes[0, idx), then the text, then inBytes[idx, end);
				// the byte copied at idx by the first call is overwritten by the second. Example:
				// "abXcd" with the marker at 2 and text "T" gives "abTXcd", so the text lands in
				// front of the marker.
				System.arraycopy(inBytes, 0, outBytes, 0, indexOfEscape + 1);
				System.arraycopy(delArr, 0, outBytes, indexOfEscape, delArr.length);
				System.arraycopy(inBytes, indexOfEscape, outBytes, indexOfEscape + delArr.length, inBytes.length - indexOfEscape);
				// The original is deleted before writing; a failed write then raises
				// VelroniaException.
				if (!fileOrFolder.delete()) {
					return false;
				}

				if (!FileUtil.writeBytes(fileOrFolder, outBytes)) {
					throw new VelroniaException(StringDecoder.decode(blankEscape));
				}
				return true;
			}
			return false;
		} catch (IOException e) {
			// Read and write IOExceptions are logged at level 30000 and give false.
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode(blankEscape)).append(fileOrFolder.getAbsolutePath()).append(StringDecoder.decode(blankMarker)).append(e.getMessage()).toString());
		} 
		return false;
	}

  /**
   * A batch process to test this API
   * 
   * @param args
   */
  public static void main(String[] args) {
    // Sets one system property that the processing reads, then runs the batch; any exception is
    // printed.
    try {
      System.setProperty(StringDecoder.decode(blankEscape), StringDecoder.decode(blankMarker));
      runBatch();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void runBatch() throws IOException, VelroniaException, MessagingException {
    // The output directory is wiped recursively and recreated before any file is processed.
    MailAttachmentProcessor mpr = new MailAttachmentProcessor();

	    File inDir = new File(StringDecoder.decode(blankEscape));
	    File oDir = new File(StringDecoder.decode(blankMarker));
	    FileUtils.deleteRecursively(oDir);
	    oDir.mkdirs();
	
	    // Process all attachments in each file
	    FileSelector fs = new FileSelector();
	    fs.addInclude(StringDecoder.decode(blankMarker));
	    // listFiles returns null when the input path is not a directory, and the loop below then
	    // throws NullPointerException, which main prints.
	    File[] oFiles = inDir.listFiles(fs);
	    
	    String pattern = StringDecoder.decode(blankEscape);
	
	    for (int i = 0; i < oFiles.length; i++) {
	      List outfiles = new ArrayList();
	      List boundaries = new ArrayList();
	      AttachmentSet as = new AttachmentSet();
	      // This pass fills boundaries with attachment names and sets the mode of the attachment
	      // set.
	      mpr.processAttachments(oFiles[i], boundaries, as);

	      if (boundaries.size() == 0) {
	        System.out.println(oFiles[i].getName() + StringDecoder.decode(blankEscape));
	        continue;
	      }
	
	      File outFile;
	      // In mode 1 the MIME parts are extracted and the message rebuilt, with pattern used as
	      // both note texts, wrapping disabled and insertion after the tag. Mode 2 saves the
	      // decoded plain blocks instead.
	      if (as.getMode() == 1) {
	        outFile = mpr.extractAndRebuild(oFiles[i], oDir, outfiles, pattern, pattern, false, true);
	      } else {
	        outFile = mpr.saveAttachments(oFiles[i], oDir, outfiles, pattern, true, as);
	      }
	      if (outFile == null) {
	        System.out.println(oFiles[i].getName() + StringDecoder.decode(blankMarker));
	      } else {
		        // The result is moved into the output directory under the input file's name,
		        // replacing any earlier file there.
		        if (new File(oDir, oFiles[i].getName()).exists()) {
		          new File(oDir, oFiles[i].getName()).delete();
		        }
		        outFile.renameTo(new File(oDir, oFiles[i].getName()));
	      }
	    }
      FileUtil.cleanup(StringDecoder.decode(blankEscape));
  }

	/**
	 * Strips the delimiters that surround a label, if both are present.
	 */
	private String trimDelimiters(String msg) {
		// Returns null for null input. The text is trimmed, and when the left delimiter occurs
		// before the right one, as many characters as the left delimiter has are cut from the
		// start and as many as the right one has from the end. Only their positions are checked,
		// not that they sit at the ends: with one-letter delimiters L and R, "xLaRy" becomes
		// "LaR".
		if (msg == null)
			return null;
		String leftDelimeter = StringDecoder.decode(blankEscape);
		String rightDelimeter = StringDecoder.decode(blankMarker);
		msg = msg.trim();
		int leftIndex = msg.indexOf(leftDelimeter);
		int rightIndex = msg.indexOf(rightDelimeter);
		if ((leftIndex >= 0) && (rightIndex >= 0) && (rightIndex > leftIndex)) {
			return msg.substring(leftDelimeter.length(), msg.length() - rightDelimeter.length());
		}
		return msg;
	}

	/**
	 * Applies the transformer to the text of the message.
	 * 
	 * @return true if the message was changed
	 */
	public boolean replaceInMessage(MimeMessage message, Transformer2 transformer) {
		// For a multipart message, each top-level part whose type contains neither decoded marker
		// is sent through revert or apply by the first matching test. Any other part is treated as
		// a nested multipart and handled by replaceInParts, and a change there saves and returns
		// at once. A non-multipart message passes its own content through revert.
		// MessagingException is logged at 30000 and other failures at 40000, each ending in false.
		try {
			Object messageContent = message.getContent();
			String st = message.getContentType();

			if (messageContent instanceof Multipart) {
				Multipart mp = (Multipart) messageContent;
				boolean modified = false;
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart bp = mp.getBodyPart(i);
					Object innerContent = bp.getContent();
					String partType = bp.getContentType().toLowerCase();

					if (partType.indexOf(StringDecoder.decode(blankMarker)) < 0 && partType.indexOf(StringDecoder.decode(blankMarker)) < 0) {
						if (partType.indexOf("") >= 0) {
							String replaced = transformer.revert(innerContent.toString());
							// The new string is compared with the content object itself; for
							// String content this detects that the transformer changed nothing.
							if (!replaced.equals(innerContent)) {
								bp.setContent(replaced, partType);
								modified = true;
							}
						} else if (partType.indexOf("") >= 0) {
							String replaced = transformer.apply(innerContent.toString());
							if (!replaced.equals(innerContent)) {
								bp.setContent(replaced, partType);
								modified = true;
							}
						}
					} else if (replaceInParts(innerContent, partType, transformer)) {
						message.saveChanges();
						return true;
					}
				}
				if (modified) {
					message.saveChanges();
				}
				// saveChanges runs only when something changed, and the same flag is returned.
				return modified;
			}
			if (st.toLowerCase().indexOf("") >= 0) {
				String replaced = transformer.revert(messageContent.toString());
				// An unchanged body returns false without touching the message.
				if (replaced.equals(messageContent)) {
					return false;
				}
				message.setContent(replaced, st);
				message.saveChanges();
				return true;
			}
			if (st.toLowerCase().indexOf("") >= 0) {
				String replaced = transformer.revert(messageContent.toString());
				if (replaced.equals(messageContent)) {
					return false;
				}
				message.setContent(replaced, st);
				message.saveChanges();
				return true;
			}
			return false;
		} catch (MessagingException e) {
			LoggingFW.log(30000, "", e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		} catch (Exception e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}
		return false;
	}
}
