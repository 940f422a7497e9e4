/*
 * Splits a stored mail file into its MIME parts, saves the parts that carry a file name into an
 * output directory, and rebuilds the message file without them. It can also inject text into the
 * message body. extractPartsFromFile finds the top-level boundary and parses the parts with
 * mimepull. collectMimeParts recurses into nested multiparts and gives each part a hierarchical
 * label. splitMessageParts then moves the named parts out and rewriteAttachmentsFile copies the
 * original lines, skipping the named sections. injectIntoMessage, replaceInMessage and
 * wrapInMultipart edit parsed JavaMail messages, and one lazily created JavaMail Session is shared
 * by all instances through a static field.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteArraySearcher;
import com.velronia.commons.util.DirectoryCleaner;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64Codec;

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

public class MailPartProcessor {

	private static final String	blankPrefix	= "";
	private static final String	blankSuffix	= "";

	/**
	 * Splices toInsert into msg relative to a marker read from a system property. The marker is
	 * found case-insensitively, but the substrings come from the original msg, so its casing is
	 * kept. A null msg yields toInsert alone. Example: if the marker starts at index 3 of "abcXYZ"
	 * and after is true, the result is "abc" + toInsert + "XYZ".
	 */
	private String insertText(boolean after, String msg, String toInsert) {
		if (msg == null) {
			return toInsert;
		}
		// When after is true the text goes just before the marker, or is appended at the very end
		// when there is no marker.
		if (after) {
			String htmlBodyTag = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).toLowerCase();
			int i = msg.toLowerCase().indexOf(htmlBodyTag);
			if (i >= 0) {
				return new StringBuilder(String.valueOf(msg.substring(0, i))).append(toInsert).append(msg.substring(i, msg.length()))
						.toString();
			} else {
				return new StringBuilder(String.valueOf(msg)).append(toInsert).toString();
			}
		} else {
			String htmlBodyTag = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).toLowerCase();
			int i = msg.toLowerCase().indexOf(htmlBodyTag);
			if (i >= 0) {
				// When after is false the insertion point moves past the '>' that follows the
				// marker. If no '>' follows, i becomes -1 and the text lands at position 0, the
				// same as the no-marker branch.
				i = msg.toLowerCase().indexOf('>', i);
				return new StringBuilder(String.valueOf(msg.substring(0, i + 1))).append(toInsert).append(msg.substring(i + 1, msg.length()))
						.toString();
			} else {
				return new StringBuilder(String.valueOf(toInsert)).append(msg).toString();
			}
		}
	}

	/**
	 * Renames repeated part names so that extracted files do not overwrite each other. A repeated
	 * name gets its 1-based list position prepended, and the new name is recorded as well.
	 * Example: names "a.txt" at index 0 and index 2 leave the second one starting with "3".
	 * Holders with a null name are skipped.
	 */
	private void dedupeContentIds(List<MimePartHolder> result) {
		Set<String> knownLabels = new HashSet<String>();
		for (int i = 0; i < result.size(); i++) {
			if (result.get(i).charset != null) {
				if (knownLabels.contains(result.get(i).charset)) {
					result.get(i).charset = new StringBuilder(String.valueOf(i + 1)).append("").append(result.get(i).charset).toString();
				}
				knownLabels.add(result.get(i).charset);
			}
		}
	}

	/**
	 * Scans the file up to the first separator line and hands the same reader to
	 * collectEmbeddedPart, which continues from the next line. Returns false when no separator
	 * line exists or when an IOException is logged.
	 */
	private boolean parseEmbeddedPart(File file, List<MimePartHolder> result) {
		try {
			FileReader fr = new FileReader(file);
			LineNumberReader lnr = new LineNumberReader(fr);
			String line;
			while ((line = lnr.readLine()) != null) {
				if (isSeparatorLine(line)) {
					boolean b = collectEmbeddedPart(result, lnr, line);
					lnr.close();
					return b;
				}
			}
			lnr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return false;
	}

	/**
	 * The part name is whatever follows a fixed-length prefix on the separator line. The separator
	 * line and every following line, each ended with CRLF, are copied to a temp file until a
	 * terminating line is reached.
	 */
	private boolean collectEmbeddedPart(List<MimePartHolder> result, LineNumberReader lnr, String line) throws IOException,
			FileNotFoundException {
		String name = line.substring(StringDecoder.decode("").length());
		File tmp = File.createTempFile("", null);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));
		os.write(new StringBuilder(String.valueOf(line)).append("\r\n").toString().getBytes());
		boolean foundEmpty = false;
		while ((line = lnr.readLine()) != null) {
			os.write(new StringBuilder(String.valueOf(line)).append("\r\n").toString().getBytes());
			// Only a trimmed line equal to the fixed terminator ends the section, and an extra
			// blank line is written after it.
			if (line.trim().equals(StringDecoder.decode(""))) {
				os.write("\r\n".getBytes());
				foundEmpty = true;
				break;
			}
		}
		os.close();
		// If the file ended before the terminator, the partial temp file is discarded and the file
		// is not treated as an embedded part.
		if (foundEmpty == false) {
			tmp.delete();
			return false;
		}
		// The section is decoded in place with a fixed transfer encoding. On success the holder
		// carries the name and the decoded file, and describeParts later sees that file and
		// switches the list to mode 2.
		boolean b = decodeFileInPlace(tmp, StringDecoder.decode(""));
		if (b) {
			DownloadedFile df = new DownloadedFile();
			df.setFile(tmp);
			df.setName(name);
			MimePartHolder mph = new MimePartHolder();
			mph.charset = name;
			mph.headers = df;
			result.add(mph);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Edits the text parts of a nested multipart that injectIntoMessage found. Parts of the first
	 * text kind go through insertText with htmlHead. Parts of the second kind always get htmlTail
	 * appended after a blank line, with no modifyHEAD choice here. Changes are made with
	 * setContent only, and the caller saves the message.
	 */
	private boolean processMultipartBody(Object messagePart, String contentType, String htmlHead, String htmlTail, boolean modifyHEAD) {
		try {
			boolean flag = false;
			Multipart mp = (Multipart) messagePart;
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart bp = mp.getBodyPart(i);
				Object part = bp.getContent();
				String ct = bp.getContentType();
				ct = ct.toLowerCase();
				if (ct.toLowerCase().indexOf("") >= 0) {
					String msg = part.toString();
					msg = insertText(modifyHEAD, msg, htmlHead);
					bp.setContent(msg, ct);
					flag = true;
				} else if (ct.toLowerCase().indexOf("") >= 0) {
					String msg = part.toString();
					msg = new StringBuilder(String.valueOf(msg)).append("\r\n\r\n").append(htmlTail).toString();
					bp.setContent(msg, ct);
					flag = true;
				} else if (ct.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
					// A nested multipart ends this loop: its recursive result is returned at once,
					// so later sibling parts are not visited at this level.
					return processMultipartBody(part, ct, htmlHead, htmlTail, modifyHEAD);
				}
			}
			// Reaching the end of the loop with no edits falls through to the shared false return,
			// the same value used after an exception.
			if (flag == true) {
				return true;
			}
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
	 * Shared by every instance. getSession creates it on first use with empty Properties.
	 */
	private static Session	mailSession	= null;

	/**
	 * Inserts text into a file on disk before the first of up to three markers, tried in order.
	 * Missing files and files larger than 1 MiB (1,048,576 bytes) return false without being read.
	 */
	boolean insertIntoFile(File f, String htmlStuff) throws VelroniaException {
		if (!f.exists()) {
			return false;
		}
		if (f.length() > 1024 * 1024) {
			return false;
		}
		htmlStuff = stripWrapper(htmlStuff);
		try {
			byte[] fb = FileUtils.readBytes(f);
			ByteArraySearcher searcher = new ByteArraySearcher();
			int pos = searcher.indexOf(fb, StringDecoder.decode("").getBytes());
			if (pos == -1) {
				pos = searcher.indexOf(fb, StringDecoder.decode("").getBytes());
			}
			if (pos == -1) {
				pos = searcher.indexOf(fb, StringDecoder.decode("").getBytes());
			}
			// Example copy with fb "ABCD", pos 2 and insert "xy": the first copy writes "ABC", the
			// second overwrites index 2 onward to give "ABxy", and the third appends "CD", so the
			// result is "ABxyCD".
			if (pos > -1) {
				byte[] fb2 = htmlStuff.getBytes();
				byte[] rb = new byte[fb.length + fb2.length];

				byte[] fb3 = fb2;
				System.arraycopy(fb, 0, rb, 0, pos + 1);
				System.arraycopy(fb3, 0, rb, pos, fb2.length);
				System.arraycopy(fb, pos, rb, pos + fb2.length, fb.length - pos);
				// The original must be deleted before the rewrite. A failed delete returns false,
				// while a failed write after the delete throws, because the file is gone by then.
				if (f.delete() == false) {
					return false;
				}
				if (FileUtils.writeBytes(f, rb) == false) {
					throw new VelroniaException(StringDecoder.decode(""));
				}
				return true;
			}
		} catch (IOException e) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).append(StringDecoder.decode(""))
					.append(e.getMessage()).toString());
		}
		return false;
	}

	/**
	 * Reads a parameter value from a header string. A second pattern is tried when the first gives
	 * null or blank, and then one layer of quotes is removed. collectMimeParts uses the result as
	 * the multipart boundary.
	 */
	private String extractValue(String s) {
		String value = com.velronia.commons.util.regex.RegexMatcher.extract(s, StringDecoder.decode(""), 1, 2);
		if (value == null || value.trim().length() == 0) {
			value = com.velronia.commons.util.regex.RegexMatcher.extract(s, StringDecoder.decode(""), 1, 2);
		}
		value = stripQuotes(value);
		return value;
	}

	/**
	 * Decodes the whole file with MimeUtility into a temp file and then swaps it in.
	 */
	private boolean decodeAttachmentFile(File f) {
		if (f.exists() == false) {
			return false;
		}
		try {
			File tmpFile = File.createTempFile("", null);
			InputStream in = new FileInputStream(f);
			FileUtils.writeStream(tmpFile, MimeUtility.decode(in, StringDecoder.decode("")));
			in.close();
			// An empty decode result returns false and leaves the original file as it was.
			if (tmpFile.exists() == false || tmpFile.length() <= 0L) {
				return false;
			}
			if (f.delete() == false) {
				LoggingFW.log(40000, this,
						new StringBuilder(StringDecoder.decode("")).append(f).append(StringDecoder.decode("")).toString());
				return false;
			}
			// A failed rename is only logged and true is still returned, even though the original
			// was already deleted.
			if (tmpFile.renameTo(f) == false) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(f)
						.append(StringDecoder.decode("")).append(tmpFile).append(StringDecoder.decode("")).toString());
			}
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).append(StringDecoder.decode(""))
					.append(f).toString());
		}
		return false;
	}

	/**
	 * Decides whether a part's name is recorded, and so whether the part is extracted as a file.
	 * Without a name the part is never kept.
	 */
	private boolean shouldKeepPart(String fileName, MIMEPart part) {
		if (fileName == null) {
			return false;
		}

		String type = part.getContentType();
		List<String> suggestedNames = part.getHeader("");
		// When this system property equals the fixed value, the header check below is skipped and
		// every named part is kept.
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
			suggestedNames = null;
		}
		// A part whose header has a non-blank first value and whose type starts with the fixed
		// prefix stays inside the message.
		if (suggestedNames != null && suggestedNames.size() > 0 && suggestedNames.get(0).trim().length() > 0) {
			if (type.toLowerCase().startsWith(StringDecoder.decode(""))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Parses the file, injects the text, and replaces the file only when injectIntoMessage reports
	 * a change.
	 */
	private boolean processMessageFile(File filename, String htmlHead, String htmlTail, boolean modifyHEAD) throws VelroniaException,
			FileNotFoundException {
		FileInputStream fis = new FileInputStream(filename);
		// If parsing fails, msg is null. injectIntoMessage then catches the resulting exception
		// and returns false, so the file is left unchanged.
		MimeMessage msg = parseMessage(fis);

		boolean ok = injectIntoMessage(msg, htmlHead, htmlTail, modifyHEAD);

		try {
			fis.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(filename).append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		if (ok == false) {
			return false;
		}

		// The edited message is written to a temp file through Mailer.saveToFile, the original is
		// deleted, and the rename result becomes the return value.
		try {
			File tFile = File.createTempFile(StringDecoder.decode(""), null);
			Mailer.saveToFile(msg, tFile);
			if (filename.exists()) {
				filename.delete();
			}
			return tFile.renameTo(filename);
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return false;
	}

	/**
	 * Copies the header block, which is every line before the first separator line, to a new temp
	 * file. It emits one fixed line ahead of the first blank line and appends toAppend at the end.
	 * The caller owns the returned file.
	 */
	private File appendToHeaderBlock(File file, String toAppend) throws FileNotFoundException, IOException {
		FileReader fr = new FileReader(file);
		LineNumberReader lnr = new LineNumberReader(fr);
		File f = File.createTempFile("", null);
		PrintWriter pw = new PrintWriter(f);
		boolean firstBlank = true;
		String line;
		while ((line = lnr.readLine()) != null) {
			if (isSeparatorLine(line)) {
				break;
			}
			if (line.trim().length() == 0 && firstBlank == true) {
				firstBlank = false;
				pw.println(StringDecoder.decode(""));
			}
			pw.println(line);
		}
		pw.println(toAppend);
		lnr.close();
		pw.close();
		return f;
	}

	/**
	 * Removes a fixed opener and closer when both occur with the closer after the opener. The cut
	 * is by their lengths from the two ends of the trimmed text. Example: with a 3-char opener and
	 * a 4-char closer, a 20-char input keeps characters 3 to 15.
	 */
	private String stripWrapper(String htmlStuff) {
		if (htmlStuff == null) {
			return null;
		}
		String s = StringDecoder.decode("");
		String s2 = StringDecoder.decode("");
		String msg = htmlStuff.trim();
		int start = msg.indexOf(s);
		int end = msg.indexOf(s2);
		if (start >= 0 && end >= 0 && end > start) {
			msg = msg.substring(s.length(), msg.length() - s2.length());
		}
		return msg;
	}

	/**
	 * Finds a file name for a part. It first reads a parameter from the first value of one header
	 * parsed as a ContentDisposition. Failing that, it reads a parameter from another header
	 * parsed as a ContentType.
	 */
	private String getAttachmentName(MIMEPart part, boolean decode) {
		try {
			List<String> suggestedNames = part.getHeader("");
			String fileName = null;
			if (suggestedNames != null && suggestedNames.size() != 0) {
				ContentDisposition cd = new ContentDisposition(suggestedNames.get(0));
				fileName = cd.getParameter("");
			}
			if (fileName == null) {
				if ((suggestedNames = part.getHeader("")) != null) {
					if (suggestedNames.size() != 0) {
						ContentType type = new ContentType(suggestedNames.get(0));
						if ((fileName = type.getParameter("")) == null) {
							// Parts of a matching type that have no name get a generated name made
							// of 8 random characters between a fixed prefix and suffix.
							if (type.match("")) {
								fileName = new StringBuilder(StringDecoder.decode("")).append(FileUtils.randomString(8))
										.append(StringDecoder.decode("")).toString();
							}
						}
					}
				}
			}
			// With decode set, MIME encoded-word text in the name is turned into plain text. Parse
			// or charset errors are logged and give null.
			if (fileName != null && decode) {
				fileName = MimeUtility.decodeText(fileName);
			}
			return fileName;
		} catch (ParseException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return null;
	}

	/**
	 * Injects htmlHead and htmlTail into a parsed message and returns true when any part changed.
	 * saveChanges runs only on change, so the caller can skip rewriting an unchanged file.
	 */
	public boolean injectIntoMessage(MimeMessage msg, String htmlHead, String htmlTail, boolean modifyHEAD) {
		try {
			boolean flag = false;
			Object theContent = msg.getContent();
			String contentType = msg.getContentType();

			// Mime format
			if (theContent instanceof Multipart) {
				Multipart mp = (Multipart) theContent;
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart bp = mp.getBodyPart(i);
					Object part = bp.getContent();
					String ct = bp.getContentType();
					ct = ct.toLowerCase();
					if (ct.indexOf(StringDecoder.decode("")) >= 0) {
						// The first nested multipart that reports a change ends the loop at once,
						// with the message saved. If it reports no change, the loop continues with
						// the next part.
						if (processMultipartBody(part, ct, htmlHead, htmlTail, modifyHEAD) == true) {
							msg.saveChanges();
							return true;
						}
					} else if (ct.indexOf("") >= 0) {
						String msgBody = part.toString();
						msgBody = insertText(modifyHEAD, msgBody, htmlHead);
						bp.setContent(msgBody, ct);
						flag = true;
					} else if (ct.indexOf("") >= 0) {
						String msgBody = part.toString();
						// For this text kind, modifyHEAD chooses whether htmlTail follows or
						// precedes the body. In both cases a blank line separates the two.
						if (modifyHEAD) {
							msgBody = new StringBuilder(String.valueOf(msgBody)).append("\r\n\r\n").append(htmlTail).toString();
						} else {
							msgBody = new StringBuilder(String.valueOf(htmlTail)).append("\r\n\r\n").append(msgBody).toString();
						}
						bp.setContent(msgBody, ct);
						flag = true;
					}
				}
				if (flag == true) {
					msg.saveChanges();
				}
				return flag;
			}

			// Non MIME
			else if (contentType.toLowerCase().indexOf("") >= 0) {
				String msgBody = theContent.toString();
				msgBody = insertText(modifyHEAD, msgBody, htmlHead);
				msg.setContent(msgBody, contentType);
				msg.saveChanges();
				return true;
			} else if (contentType.toLowerCase().indexOf("") >= 0) {
				String msgBody = theContent.toString();
				if (modifyHEAD) {
					msgBody = new StringBuilder(String.valueOf(msgBody)).append("\r\n\r\n").append(htmlTail).toString();
				} else {
					msgBody = new StringBuilder(String.valueOf(htmlTail)).append("\r\n\r\n").append(msgBody).toString();
				}
				msg.setContent(msgBody, contentType);
				msg.saveChanges();
				return true;
			}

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
	 * Mode 2 path for files holding embedded parts. It writes the header block with htmlHead
	 * appended to a temp file, then copies each listed part file into outputDir under its recorded
	 * name. Any failed copy, or a name that escapes outputDir, returns null.
	 */
	public File extractAllParts(File inputFile, File outputDir, List<File> partFiles, String htmlHead, boolean modifyHEAD, MailFileList mfl) {
		try {
			File tmpHeader = appendToHeaderBlock(inputFile, htmlHead);
			List<AttachmentEntry> al = mfl.getEntries();
			for (int i = 0; i < al.size(); i++) {
				File target = resolveInDirectory(outputDir, al.get(i).getName());

				if (com.velronia.commons.util.fileio.FileInfoReport.createChecker().copyFile(al.get(i).getFile(), target) == false) {
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(al.get(i).getFile())
							.append(StringDecoder.decode("")).append(target).toString());
					return null;
				}
			}
			return tmpHeader;
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return null;
	}

	/**
	 * Returns null when JavaMail cannot parse the stream, and the error is logged. The stream
	 * stays open, and the caller closes it.
	 */
	MimeMessage parseMessage(InputStream fis) {
		MimeMessage msg = null;
		try {
			msg = new MimeMessage(getSession(), fis);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return msg;
	}

	/**
	 * Separator lines mark where an embedded part begins, and they also end the header block in
	 * appendToHeaderBlock.
	 */
	private boolean isSeparatorLine(String line) {
		return com.velronia.commons.util.regex.RegexMatcher.matches(line, StringDecoder.decode(""));
	}

	/**
	 * Recurses into a part whose content type names a boundary. A missing boundary returns false,
	 * which marks the part as a leaf. Each recorded boundary is added to distinctSeparators for
	 * rewriteAttachmentsFile.
	 */
	private boolean collectMimeParts(File inputFile, List<String> distinctSeparators, MIMEConfig config, String currentContentType,
			List<MimePartHolder> result, String rootHierarchyLabel) throws IOException {
		String separator = extractValue(currentContentType);
		if (separator == null || separator.length() <= 0) {
			return false;
		}
		distinctSeparators.add(separator);
		// The whole input file is parsed again with the nested boundary, so the nested parts are
		// found by scanning the full file for that boundary.
		FileInputStream fis = new FileInputStream(inputFile);
		MIMEMessage mimeMsg = new MIMEMessage(fis, separator, config);
		List<MIMEPart> mimeParts = mimeMsg.getAttachments();
		for (int i = 0; i < mimeParts.size(); i++) {
			MimePartHolder mph = new MimePartHolder();
			mph.mimePart = mimeParts.get(i);
			// A child label is the parent label, a fixed separator, and the child's 1-based index.
			// Holders are appended in depth-first order, each parent before its children.
			mph.contentType = new StringBuilder(String.valueOf(rootHierarchyLabel)).append(StringDecoder.decode("")).append(i + 1).toString();
			String fileName = getAttachmentName(mimeParts.get(i), true);
			if (shouldKeepPart(fileName, mimeParts.get(i))) {
				mph.charset = fileName;
			}
			result.add(mph);
			// The recursive result records whether this part is itself a multipart container.
			mph.parsed = collectMimeParts(inputFile, distinctSeparators, config, mimeParts.get(i).getContentType(), result, mph.contentType);
		}
		fis.close();
		return true;
	}

	/**
	 * Mode 1 driver. It extracts the named parts into outputDir, adds their files to partFiles,
	 * rebuilds the message without them, and optionally injects htmlHead. The rebuilt temp file is
	 * returned.
	 */
	public File splitMessageParts(File inputFile, File outputDir, List<File> partFiles, String htmlHead, String htmlTail, boolean converticIO,
			boolean modifyHEAD) throws IOException, MessagingException {

		int skip = 0;
		List<String> distinctSeparators = new ArrayList<String>();
		List<MimePartHolder> parts = extractPartsFromFile(inputFile, distinctSeparators);
		// A file handled as an embedded part returns from extractPartsFromFile before any boundary
		// is recorded, so this method gives null for it. processDirectory sends such files to
		// extractAllParts instead.
		if (distinctSeparators.size() == 0) {
			return null;
		}

		/* First of all, dump all the named parts into the output folder. */
		Iterator<MimePartHolder> it = parts.iterator();
		while (it.hasNext()) {
			MimePartHolder part = it.next();
			if (part.charset != null) {
				// The name is checked against outputDir, and a name that escapes it throws an
				// IOException out of this method.
				File target = resolveInDirectory(outputDir, part.charset);
				part.mimePart.moveTo(target);
				part.mimePart.close();

				// The part is decoded according to the first value of its encoding header. The
				// decode result is ignored, and the file is listed either way.
				List<String> contentEncodingSuggestions = part.mimePart.getHeader("");
				if (contentEncodingSuggestions != null && contentEncodingSuggestions.size() > 0 && contentEncodingSuggestions.get(0) != null) {
					decodeFileInPlace(target, contentEncodingSuggestions.get(0));
				}
				partFiles.add(target);
			} else {
				if (skip != 0 && part.parsed == false) {
					File target = new File(outputDir, new StringBuilder(StringDecoder.decode("")).append(part.contentType).append(StringDecoder.decode(""))
							.toString());
					part.mimePart.moveTo(target);
				}
				// Unnamed parts stay in the rebuilt message, and they are closed to release what
				// mimepull holds for them.
				part.mimePart.close();
			}
		}

		/* Final, recompose the message file with out attachments and deliver that file */
		File s = rewriteAttachmentsFile(inputFile, parts, distinctSeparators);

		// Injection runs only for a non-empty htmlHead. It rewrites the rebuilt file in place, so
		// the returned file already carries the text.
		if ((htmlHead != null && htmlHead.length() > 0)) {
			wrapInMultipart(s, htmlHead, htmlTail, converticIO, modifyHEAD);
		}
		return s;
	}

	/*
	 * Decodes the input file and writes the result to the output file.
	 */
	private static void decodeInto(File f, File output) {
		try {
			// Errors only print a stack trace, so the caller cannot tell whether output was
			// written.
			FileUtils.writeStream(output, MimeUtility.decode(new FileInputStream(f), StringDecoder.decode("")));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Batch driver. It empties and recreates the output folder and lists the input files that
	 * match a fixed prefix. Each file is then split in mode 1 or copied out in mode 2.
	 */
	private static void processDirectory() throws IOException, VelroniaException, MessagingException {

		MailPartProcessor mfSplitter = new MailPartProcessor();

		File folder = new File(StringDecoder.decode(""));

		File outputFolder = new File(StringDecoder.decode(""));
		DirectoryCleaner.clean(outputFolder);
		outputFolder.mkdirs();

		PrefixFilter pf = new PrefixFilter();
		pf.setPrefix(StringDecoder.decode(""));
		File al[] = folder.listFiles(pf);

		String html = StringDecoder.decode("");

		for (int i = 0; i < al.length; i++) {
			List<File> attachmentFileList = new ArrayList<File>();

			List<String> distinctSeparators = new ArrayList<String>();
			MailFileList mfl = new MailFileList();
			// Here distinctSeparators collects the part names that describeParts reports, not
			// boundaries, so a file with no named part is only reported.
			mfSplitter.describeParts(al[i], distinctSeparators, mfl);

			if (distinctSeparators.size() == 0) {
				System.out.println(new StringBuilder(String.valueOf(al[i].getName())).append(StringDecoder.decode("")).toString());
			} else {
				File resultPLAIN = null;
				File resultMIME = null;
				// describeParts sets mode 1 for ordinary MIME files and mode 2 once an embedded
				// part file was found.
				if (mfl.getMode() == 1) {
					resultPLAIN = mfSplitter.splitMessageParts(al[i], outputFolder, attachmentFileList, html, html, false, true);
					resultMIME = resultPLAIN;
				} else {
					resultPLAIN = mfSplitter.extractAllParts(al[i], outputFolder, attachmentFileList, html, true, mfl);
					resultMIME = resultPLAIN;
				}

				if (resultPLAIN == null) {
					System.out.println(new StringBuilder(String.valueOf(al[i].getName())).append(StringDecoder.decode("")).toString());
				} else {
					// The rebuilt message replaces any earlier file of the same name in the output
					// folder, next to the extracted parts.
					File dest = new File(outputFolder, al[i].getName());
					if (dest.exists()) {
						dest.delete();
					}
					resultMIME.renameTo(dest);
				}
			}
		}
		FileUtils.handle(StringDecoder.decode(""));
	}

	/*
	 * Decodes the file in place using the given transfer encoding.
	 */
	private boolean decodeFileInPlace(File f, String currentEncoding) throws IOException {
		// Streams the file through MimeUtility.decode in 4 KiB chunks into a temp file, then
		// replaces the original.
		if (f.exists() == false) {
			return false;
		}

		File tmpFile = File.createTempFile("", null);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile));
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
		try {
			InputStream is = MimeUtility.decode(bis, currentEncoding);
			byte[] buffer = new byte[4 * 1024];
			int count = is.read(buffer);
			while (count != -1) {
				os.write(buffer, 0, count);
				count = is.read(buffer);
			}
			is.close();
			os.close();

			if (f.delete() == false) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).toString());
			}
			if (tmpFile.renameTo(f) == false) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(tmpFile.getAbsolutePath())
						.append(StringDecoder.decode("")).append(f.getAbsolutePath()).toString());
			}
			// A failed delete or rename is only logged and true is still returned.
			return true;
		} catch (MessagingException e) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage())
							.toString());
			os.close();
		}
		return false;
	}

	/**
	 * Lazy creation of the shared session used by parseMessage and wrapInMultipart.
	 */
	private Session getSession() {
		if (mailSession == null) {
			mailSession = Session.getInstance(new Properties());
		}
		return mailSession;
	}

	/**
	 * Builds the flat list of part holders for a message file. If the locator reports a missing
	 * content-type header and an embedded part is found, only that holder is returned. Without a
	 * boundary the list is empty. Example order: top parts 1, 2 (multipart with two children) and
	 * 3 give 1, 2, 2·1, 2·2, 3, where · stands for the fixed label separator.
	 */
	public List<MimePartHolder> extractPartsFromFile(File inputFile, List<String> distinctSeparators) throws IOException, MessagingException {
		List<MimePartHolder> result = new ArrayList<MimePartHolder>();

		/* First check if the message is indeed a MIME or not. */
		BoundaryLocator bl = new BoundaryLocator();
		String separator = bl.extractBoundary(inputFile);
		if (bl.isContentTypeHeaderMissing() && parseEmbeddedPart(inputFile, result)) {
			return result;
		}

		if (separator == null || separator.length() == 0) {
			return result;
		}

		distinctSeparators.add(separator);
		InputStream fis = new FileInputStream(inputFile);
		MIMEConfig config = new MIMEConfig();
		MIMEMessage mimeMsg = new MIMEMessage(fis, separator, config);

		List<MIMEPart> mimeParts = mimeMsg.getAttachments();
		for (int i = 0; i < mimeParts.size(); i++) {
			MimePartHolder mph = new MimePartHolder();
			mph.mimePart = mimeParts.get(i);
			// Top-level labels are plain 1-based indexes, and collectMimeParts extends them for
			// nested parts.
			mph.contentType = new StringBuilder().append(i + 1).toString();
			String fileName = getAttachmentName(mimeParts.get(i), true);

			if (shouldKeepPart(fileName, mimeParts.get(i))) {
				mph.charset = fileName;
			}

			result.add(mph);
			mph.parsed = collectMimeParts(inputFile, distinctSeparators, config, mimeParts.get(i).getContentType(), result, mph.contentType);

		}
		fis.close();

		/*
		 * Handle attachments with duplicate names, else one could be overwriting the other
		 */
		dedupeContentIds(result);
		return result;
	}

	/**
	 * Runs the message text through a TextCodec and returns true when anything changed. In
	 * multipart messages the first text kind is decoded and the second is encoded. Single-part
	 * messages use decodeText for both kinds.
	 */
	public boolean replaceInMessage(MimeMessage msg, TextCodec decoder) {
		try {
			boolean madeChanges = false;

			Object theContent = msg.getContent();
			String contentType = msg.getContentType();

			// MULTIPART FORMAT
			if (theContent instanceof Multipart) {
				Multipart mp = (Multipart) theContent;
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart bp = mp.getBodyPart(i);
					Object part = bp.getContent();
					String ct = bp.getContentType();
					ct = ct.toLowerCase();
					// Either container marker routes to replaceInMultipart, and a true result
					// saves and returns without visiting later parts.
					if (ct.indexOf(StringDecoder.decode("")) >= 0 || ct.indexOf(StringDecoder.decode("")) >= 0) {
						if (replaceInMultipart(part, ct, decoder) == true) {
							msg.saveChanges();
							return true;
						}
					} else if (ct.indexOf("") >= 0) {
						String msgBody = part.toString();
						String newBody = decoder.decodeText(msgBody);
						// The part is rewritten only when the new text differs from its current
						// content.
						if (newBody.equals(part) == false) {
							bp.setContent(newBody, ct);
							madeChanges = true;
						}
					} else if (ct.indexOf("") >= 0) {
						String msgBody = part.toString();
						String newBody = decoder.encodeText(msgBody);
						if (newBody.equals(part) == false) {
							bp.setContent(newBody, ct);
							madeChanges = true;
						}
					}
				}
				if (madeChanges == true) {
					msg.saveChanges();
				}
				return madeChanges;
			}

			/* NON MULTIPART */
			else if (contentType.toLowerCase().indexOf("") >= 0) {
				String msgBody = theContent.toString();
				String newBody = decoder.decodeText(msgBody);
				if (newBody.equals(theContent)) {
					// no change
					return false;
				}
				msg.setContent(newBody, contentType);
				msg.saveChanges();
				return true;
			} else if (contentType.toLowerCase().indexOf("") >= 0) {
				String msgBody = theContent.toString();
				String newBody = decoder.decodeText(msgBody);
				if (newBody.equals(theContent)) {
					return false;
				}
				msg.setContent(newBody, contentType);
				msg.saveChanges();
				return true;
			}
		} catch (MessagingException e) {
			// Messaging errors are logged at the lower level 30000, other failures at 40000.
			LoggingFW.log(30000, "", e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		} catch (Exception e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Sets a system property before the batch run. Any failure is printed instead of propagated.
	 */
	public static void main(String[] args) {
		try {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			processDirectory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the original file line by line into a temp file, dropping each section that belongs
	 * to a named part. Requires at least one boundary, because distinctSeparators.get(0) is used
	 * for the closing lines.
	 */
	private File rewriteAttachmentsFile(File inputFile, List<MimePartHolder> parts, List<String> distinctSeparators) throws IOException {
		FileReader fis = new FileReader(inputFile);
		LineNumberReader lnr = new LineNumberReader(fis);

		File tFile = File.createTempFile(StringDecoder.decode(""), null);
		FileOutputStream fos = new FileOutputStream(tFile);
		String msgEncoding = "\r\n";
		int attachmentCount = -1;
		boolean ok = true;
		boolean useOriginal = true;
		String line = null;
		while ((line = lnr.readLine()) != null) {
			// Each boundary line advances the index into parts, which is in the same depth-first
			// order as the boundaries appear. Example: parts [unnamed, named] keep section 0, drop
			// section 1, and keep from the third boundary on, since index 2 is past the list.
			if (containsString(distinctSeparators, line)) {
				attachmentCount++;
				if (attachmentCount < parts.size()) {
					ok = parts.get(attachmentCount).charset == null;
				} else {
					ok = true;
				}
			}

			// Lines before the first boundary are always kept, because ok starts as true.
			if (ok == false) {
				continue;
			}
			if (attachmentCount >= 0) {
				useOriginal = false;
			}
			fos.write(line.getBytes());
			fos.write(msgEncoding.getBytes());
		}
		lnr.close();
		fis.close();

		/* Nothing was written after the first separator, so add one empty part before the closing separator. */
		if (useOriginal) {
			fos.write(new StringBuilder(StringDecoder.decode("")).append(distinctSeparators.get(0)).append(msgEncoding)
					.append(StringDecoder.decode("")).append(msgEncoding).append(msgEncoding).append(msgEncoding).toString().getBytes());
		}
		// A closing boundary built from the top-level separator is always added. Every output line
		// ends with CRLF.
		fos.write(new StringBuilder(StringDecoder.decode("")).append(distinctSeparators.get(0)).append("").append(msgEncoding).toString().getBytes());
		fos.close();
		// Marked for deletion at exit, so callers must move the file, as processDirectory does by
		// renaming it.
		tFile.deleteOnExit();
		return tFile;
	}

	/**
	 * Only strings of 3 or more characters are changed. One pair of double quotes is removed, then
	 * one pair of single quotes if the result still has them. Example: "'ab'" in double quotes
	 * becomes ab, while a two-character "" is left alone.
	 */
	private String stripQuotes(String s) {
		if (s != null && s.length() >= 3) {
			if (s.charAt(0) == '\"' && s.charAt(s.length() - 1) == '\"') {
				s = s.substring(1, s.length() - 1);
			}
			if (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'') {
				s = s.substring(1, s.length() - 1);
			}
		}
		return s;
	}

	/**
	 * Codec version of processMultipartBody. A nested multipart returns its recursive result
	 * immediately, and a part changes only when the codec output differs from its text.
	 */
	private boolean replaceInMultipart(Object messagePart, String contentType, TextCodec decoder) {
		try {
			boolean flag = false;
			Multipart mp = (Multipart) messagePart;
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart bp = mp.getBodyPart(i);
				Object part = bp.getContent();
				String ct = bp.getContentType();
				ct = ct.toLowerCase();

				if (ct.toLowerCase().indexOf("") >= 0) {
					String msgBody = part.toString();
					String newBody = decoder.decodeText(msgBody);
					if (msgBody.equals(newBody) == false) {
						bp.setContent(newBody, ct);
						flag = true;
					}
				} else if (ct.toLowerCase().indexOf("") >= 0) {
					String msgBody = part.toString();
					String newBody = decoder.encodeText(msgBody);
					if (msgBody.equals(newBody) == false) {
						bp.setContent(newBody, ct);
						flag = true;
					}
				} else if (ct.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
					return replaceInMultipart(part, ct, decoder);
				}
			}
			if (flag == true) {
				return true;
			}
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
	 * Adds htmlHead to a message file. It first tries in-place injection when a system property
	 * equals a fixed value. Otherwise it wraps the original content and the text in a new two-part
	 * message that replaces the file. htmlTail is used only by the in-place attempt.
	 */
	private void wrapInMultipart(File messageFile, String htmlHead, String htmlTail, boolean converticIO, boolean modifyHEAD)
			throws IOException, MessagingException {

		/* Try to modify the message in place first if enabled */
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			try {
				if (processMessageFile(messageFile, htmlHead, htmlTail, modifyHEAD) == true) {
					return;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				// Errors from the in-place path are rethrown as IOException so callers only handle
				// the declared exceptions.
				throw new IOException(e.getMessage());
			}
		}

		/*
		 * Build a new message that carries the original headers, with the original content as the first part and the given text as the
		 * second part.
		 */
		FileInputStream fis = new FileInputStream(messageFile);
		MimeMessage oMessage = parseMessage(fis);

		MimeMessage newMessage = new MimeMessage(getSession());

		/*
		 * First part holds the original content
		 */
		MimeBodyPart mbp1 = new MimeBodyPart();
		// Part 1 reuses the parsed content object with its original content type, so the original
		// body is carried over unchanged.
		mbp1.setContent(oMessage.getContent(), oMessage.getContentType());

		/*--------------------------------------------------------
		 * Second part holds the given text, either as an attached file or inline.
		 *--------------------------------------------------------*/
		File tmpWholeFile = null;
		MimeBodyPart mbp2 = new MimeBodyPart();
		// With converticIO the text is written to a temp file and attached, and a header names
		// that file. Otherwise the text is set inline with a header value taken from a system
		// property.
		if (converticIO) {
			String prefix = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			tmpWholeFile = File.createTempFile(prefix, StringDecoder.decode(""));
			FileUtils.writeString(tmpWholeFile, htmlHead);
			mbp2.attachFile(tmpWholeFile);
			if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
				mbp2.setDisposition("");
			}

			mbp2.setHeader("", new StringBuilder(StringDecoder.decode("")).append(tmpWholeFile.getName()).toString());
		} else {
			mbp2.setContent(htmlHead, "");
			mbp2.setHeader("", System.getProperty(StringDecoder.decode(""), ""));
		}

		/*--------------------------------------------------------
		 * Now combine those two parts so they all get wrapped in the new Mime message.
		 *--------------------------------------------------------*/
		Multipart mpart = new MimeMultipart();
		mpart.addBodyPart(mbp1);
		mpart.addBodyPart(mbp2);

		/*--------------------------------------------------------
		 * Copy the original headers
		 *--------------------------------------------------------*/
		for (Enumeration<String> e = oMessage.getAllHeaderLines(); e.hasMoreElements();) {
			String header = e.nextElement();
			newMessage.addHeaderLine(header);
		}

		newMessage.setContent(mpart);
		newMessage.saveChanges();
		/*--------------------------------------------------------
		 * Save the message and replace the original file:
		 *--------------------------------------------------------*/
		File temp = new File(messageFile + StringDecoder.decode(""));
		FileOutputStream fos = new FileOutputStream(temp);
		newMessage.writeTo(fos);
		fos.close();
		fis.close();
		messageFile.delete();
		if (tmpWholeFile != null) {
			tmpWholeFile.delete();
		}
		temp.renameTo(messageFile);
	}

	/**
	 * Resolves name inside dir and throws when the canonical path leaves it. Ending base with a
	 * separator stops a sibling such as /tmp/out2 from passing for /tmp/out. Example: with dir
	 * /tmp/out, "../x" is rejected, "a/b" is accepted, and "." is rejected.
	 */
	private File resolveInDirectory(File dir, String name) throws IOException {
		File target = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * A line counts as a boundary only when it equals the prefixed separator exactly, so trailing
	 * whitespace or added text does not match.
	 */
	private boolean containsString(List<String> vector, String line) {
		Iterator<String> it = vector.iterator();
		while (it.hasNext()) {
			String separator = it.next();
			if (line.equals(new StringBuilder("").append(separator).toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes each line on its own with Base64Codec and concatenates the bytes, with the line
	 * breaks dropped. The original is then replaced, and failures are only logged.
	 */
	private void convertFileEncoding(File f) throws IOException {
		FileReader fis = new FileReader(f);
		LineNumberReader lnr = new LineNumberReader(fis);
		File targetFile = File.createTempFile("", null);
		FileOutputStream out = new FileOutputStream(targetFile);
		String line;
		while ((line = lnr.readLine()) != null) {
			byte[] bytes = Base64Codec.decode(line.toCharArray());
			out.write(bytes);
		}
		out.close();
		fis.close();
		if (f.delete() == false) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).toString());
		}
		if (targetFile.renameTo(f) == false) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(targetFile.getAbsolutePath()).append(StringDecoder.decode("")).append(f.getAbsolutePath())
							.toString());
		}
	}

	/**
	 * Lists every part as its label, a fixed separator, and its name or a fixed placeholder. Part
	 * names go into distinctSeparators, while the real boundaries go to a throwaway list. Each
	 * mimepull part is closed here, so splitMessageParts must parse the file again.
	 */
	public String describeParts(File inputFile, List<String> distinctSeparators, MailFileList mfl) throws IOException, MessagingException {
		List<MimePartHolder> list = extractPartsFromFile(inputFile, new ArrayList<String>());
		StringBuffer sb = new StringBuffer();
		mfl.setMode(1);
		Iterator<MimePartHolder> iterator = list.iterator();
		while (iterator.hasNext()) {
			MimePartHolder mph = iterator.next();
			sb.append(mph.contentType).append(StringDecoder.decode("")).append(mph.charset == null ? StringDecoder.decode("") : mph.charset);
			if (mph.charset != null) {
				distinctSeparators.add(mph.charset);
			}
			if (mph.mimePart != null) {
				mph.mimePart.close();
			}
			if (mph.headers != null) {
				// A holder carrying an embedded file switches the list to mode 2 and registers the
				// file under its name for extractAllParts.
				mfl.setMode(2);
				mfl.addEntry(mph.headers.getFile(), mph.charset);
			}
		}
		return sb.toString();
	}

}
