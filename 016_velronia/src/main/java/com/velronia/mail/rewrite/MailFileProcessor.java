/*
 * Reads RFC822 mail files from disk, lists their MIME parts (nested multiparts included) with a
 * streaming boundary parser, saves the parts that have a file name into a folder and writes the
 * rest of the message to a temporary file. main runs processAllFiles, which first calls
 * extractMessageText on each file to classify it (type 1 for boundary parts, type 2 when a special
 * encoded block was found) and then calls processMessageWithAttachments or
 * processSpecialBlockMessage. Adding content goes through processMessageFile: it either edits the
 * text parts in place with JavaMail (rewriteMessageFile and insertIntoMessage) or wraps the old
 * content and the new content as two body parts. One JavaMail Session is created lazily and kept
 * in a static field for every parse and new message. Several markers and switches are read from
 * system properties on each call.
 */
package com.velronia.mail.rewrite;

import mime.stream.parser.BoundaryDetector;
import mime.stream.parser.MultipartParser;
import mime.stream.parser.ParsedPart;
import mime.stream.parser.ParserContext;

import com.velronia.commons.exception.VelroniaException;

import com.velronia.commons.util.ExtensionFileFilter;
import com.velronia.archive.FileUtils;
import com.velronia.archive.LineEncoder;
import com.velronia.archive.PatternSearcher;
import com.velronia.core.util.io.FileCopier;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.archive.util.text.TextMatcher;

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

import unnamed.ConstantStrings;

/**
 * Parses contents of an e-mail message file. An e-mail message file is a RFC822 compliant file. 
 * This class identifies the text and attachments in the message file.
 */ 
public class MailFileProcessor {
	
	/**
	 * Appended after the closing separator line that rewriteWithSeparators writes.
	 */
	private static final String emptyText = "";
	private static final String emptyMarker = "";
	/**
	 * Shared by all instances; getSession creates it on first use and returns the same object
	 * afterwards.
	 */
	private static Session mailSession = null;

	/**
	 * Tells whether a line starts a special block by matching it against a fixed pattern;
	 * hasSpecialBlock uses it to find the block and copyUntilSpecialBlock uses it to stop copying
	 * there.
	 */
	private boolean containsText(String txt) {
		return TextMatcher.matches(txt, ConstantStrings.decode(""));
	}

	/**
	 * Sets one system property and then runs processAllFiles; any exception is only printed.
	 */
	public static void main(String[] args) {
		try {
			System.setProperty(ConstantStrings.decode(""), ConstantStrings.decode(""));
			processAllFiles();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Copies the message, leaving out the blocks of the parts that have a file name, and closes it with a separator line.
	private File rewriteWithSeparators(File mailFile, List<MessagePart> partList, List<String> labelList) throws IOException {
		// Stays true until a line is written after the first separator has matched (keyCnt >= 0),
		// which decides whether an empty part must be added at the end.
		boolean firstTime = true;
		FileReader fr = new FileReader(mailFile);
		LineNumberReader lnr = new LineNumberReader(fr);

		File tmpFile = File.createTempFile(ConstantStrings.decode(""), null);
		FileOutputStream fos = new FileOutputStream(tmpFile);

		String currLine;
		// keyCnt indexes partList: it is -1 before the first separator line and goes up by one on
		// each separator line that containsString recognises, so the n-th separator (counting from
		// 0) selects partList.get(n). Example: with part 0 unnamed and part 1 named, the lines
		// after separator 0 are copied and the lines after separator 1 are dropped until the next
		// separator.
		int keyCnt = -1;
		boolean includeContent = true;
		String lineSeparator = "\r\n";

		while (true) {
			currLine = lnr.readLine();
			if (currLine == null) {
				break;
			}
			if (containsString(labelList, currLine)) {
				keyCnt++;
				includeContent = true;
				// Separators beyond the number of parts leave includeContent true, so whatever
				// follows them is copied.
				if (keyCnt < partList.size()) {
					if (partList.get(keyCnt).fileName != null) {
						includeContent = false;
					}
				}
			}
			// includeContent is decided before the write, so the separator line of a named part is
			// dropped together with its block.
			if (includeContent) {
				if (keyCnt >= 0) {
					firstTime = false;
				}
				// getBytes uses the platform default charset, and every line is rejoined with CRLF
				// whatever line ending it had.
				fos.write(currLine.getBytes());
				fos.write(lineSeparator.getBytes());
			}
		}

		fr.close();
		if (firstTime) {
			// No part was written yet, so an empty part is added
			fos.write((ConstantStrings.decode("") + labelList.get(0) + lineSeparator + ConstantStrings.decode("") + lineSeparator + lineSeparator + lineSeparator).getBytes());
		}

		// Builds the closing separator from the first boundary in labelList, so labelList must not
		// be empty; processMessageWithAttachments returns early when no boundary was found.
		fos.write((ConstantStrings.decode("") + labelList.get(0) + emptyText + lineSeparator).getBytes());

		fos.close();
		// The temporary file is only removed when the JVM exits, so callers can rename or read it
		// until then.
		tmpFile.deleteOnExit();
		return tmpFile;
	}

	/*
	 * Adds the given contents to the message file, either into the message body or as a second body part.
	 */
	private void processMessageFile(File mailFile, String contents, String tag, boolean byASCII, boolean insAtMark) throws IOException, MessagingException {
		// When a system property equals a configured value, the contents are first inserted in
		// place; on success the method returns, and otherwise it falls through to wrapping the
		// message in two parts.
		if (System.getProperty(ConstantStrings.decode(""), ConstantStrings.decode("")).equals(ConstantStrings.decode(""))) {
			try {
				if (rewriteMessageFile(mailFile, contents, tag, insAtMark))
					return;
			} catch (VelroniaException e) {
				LoggingFW.log(
						40000,
						this,
						e.getMessage(),
						e);
				// The failure is logged and rethrown as an IOException with the same message, so
				// callers only see IO and messaging exceptions.
				throw new IOException(e.getMessage());
			}
		}
		FileInputStream fis = new FileInputStream(mailFile);

		// parseMessage returns null when parsing fails, so this path expects a file that JavaMail
		// can parse.
		MimeMessage msg = parseMessage(fis);
		MimeMessage newMsg = new MimeMessage(getSession());

		// First body part is old message content
		MimeBodyPart mbp1 = new MimeBodyPart();
		// The old content object is reused with its old content type, so a multipart body becomes
		// a nested multipart inside the first part.
		mbp1.setContent(msg.getContent(), msg.getContentType());

		// Second body part carries the added contents
		MimeBodyPart mbp2 = new MimeBodyPart();
		String ast;
		File astFile = null;
		// byASCII chooses between attaching the contents as a temporary file and putting them
		// inline as the second part's content.
		if (byASCII) {
			astFile = File.createTempFile(System.getProperty(ConstantStrings.decode(""), ConstantStrings.decode("")), ConstantStrings.decode(""));
			FileUtils.writeString(astFile, contents);
			mbp2.attachFile(astFile);
			if (System.getProperty(ConstantStrings.decode(""), "").equals(ConstantStrings.decode(""))) {
				mbp2.setDisposition("");
			}
			// The header value is built from the temporary file's name.
			ast = new StringBuilder(ConstantStrings.decode("")).append(astFile.getName()).toString();
			mbp2.setHeader("", ast);
		} else {
			mbp2.setContent(contents, "");
			ast = System.getProperty(ConstantStrings.decode(""), "");
			mbp2.setHeader("", ast);
		}

        // Create a multipart container for the two body parts
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp1);
        mp.addBodyPart(mbp2);
        // The body reads each old header line into ast and the update step adds it, so every old
        // header line is added once and in order; the value ast held before the loop is never
        // added.
        for (Enumeration e1 = msg.getAllHeaderLines(); e1.hasMoreElements(); newMsg.addHeaderLine(ast))
        	ast = (String)e1.nextElement();
        // saveChanges refreshes the headers for the new multipart content before it is written.
        newMsg.setContent(mp);
        newMsg.saveChanges();
		// The new message is written beside the original under a suffixed name and then moved over
		// it.
		File newMailFile = new File(mailFile + ConstantStrings.decode(""));
		FileOutputStream fos = new FileOutputStream(newMailFile);
		newMsg.writeTo(fos);
		fos.close();
		fis.close();

		// The original is deleted before the rename because File.renameTo onto an existing file
		// does not work on every platform.
		mailFile.delete();
		if (astFile != null)
			astFile.delete();
		newMailFile.renameTo(mailFile);
	}

	/**
	 * Returns one line per message part with its label and file name, and collects the file names of the parts.
	 */
	public String extractMessageText(File mailFile, List<String> ml, ProcessingStats stats) throws IOException, MessagingException {
		// Part boundaries go into a list that is thrown away; stats starts as type 1 and becomes
		// type 2 when any part came from a special block.
		List capableAttachments = parseMessageParts(mailFile, new ArrayList<String>());
		StringBuffer origContent = new StringBuffer();
		stats.setType(1);

		MessagePart mp;

		// The update step appends the part's label, a separator and its file name (or a
		// placeholder) after the body has run for that part.
		for (Iterator i = capableAttachments.iterator(); i.hasNext(); origContent.append(mp.label).append(ConstantStrings.decode("")).append(mp.fileName == null ? ConstantStrings.decode("") : mp.fileName)) {
			mp = (MessagePart)i.next();
			if (mp.fileName != null)
				ml.add(mp.fileName);
			if (mp.part != null) {
				mp.part.release(); // Release the temporary file
			}
			// Only collectSpecialBlock sets block, so these entries hold a decoded temporary file
			// that processSpecialBlockMessage later copies into the target folder.
			if (mp.block != null) {
				stats.setType(2);
				stats.addEntry(mp.block.getFile(), mp.fileName);
			}
		}

		return origContent.toString();
	}

	/**
	 * Finds the file name of a part, from its content disposition or else its content type.
	 */
	private String getPartFilename(ParsedPart part, boolean shouldDecode) {
		// The disposition parameter is tried first and the content type parameter only when that
		// gave nothing; if the type matches a fixed type and still has no name, a name is made
		// from 8 random alphanumeric characters between a fixed prefix and suffix, so such parts
		// count as named.
		String cd = null;
		List ahs = part.getHeader("");

		try {
			if (ahs != null && ahs.size() != 0) {
				ContentDisposition ct = new ContentDisposition((String)ahs.get(0));
				cd = ct.getParameter("");
			}
			List il;
			if (cd == null && (il = part.getHeader("")) != null && il.size() != 0) {
				ContentType ct = new ContentType((String)il.get(0));
				cd = ct.getParameter("");
				if (cd == null && ct.match(""))
					cd = new StringBuilder(ConstantStrings.decode("")).append(FileUtils.randomAlphanumeric(8)).append(ConstantStrings.decode("")).toString();
			}
			// decodeText turns RFC 2047 encoded words in the name into plain text.
			if (cd != null && shouldDecode)
				cd = javax.mail.internet.MimeUtility.decodeText(cd);
			return cd;
		} catch (ParseException ex) {
			LoggingFW.log(40000,
					this,
					new StringBuilder(ConstantStrings.decode("")).append(
					ex.getMessage()).toString());
		} catch (UnsupportedEncodingException ex) {
			LoggingFW.log(40000,
					this,
					new StringBuilder(ConstantStrings.decode("")).append(
					ex.getMessage()).toString());
		}

		return null;
	}

    /**
     * Pulls a parameter value, used by processNestedParts as a nested boundary, out of a content
     * type string; a second pattern is tried when the first gives null or blank, and the result is
     * unquoted.
     */
    private String extractValue(String s) {
        String s1 = TextMatcher.extractToken(s, ConstantStrings.decode(""), 1, 2);
        if(s1 == null || s1.trim().length() == 0)
            s1 = TextMatcher.extractToken(s, ConstantStrings.decode(""), 1, 2);
        return unquote(s1);
    }

    private boolean shouldProcessPart(String mpTag, ParsedPart mp) {
        // A part counts as named only when a file name was found and the check below does not
        // exclude it.
        if(mpTag == null)
            return false;
        String disposition = mp.getContentType();
        List ahs = mp.getHeader("");
        // When this system property equals a configured value the header is ignored, so every part
        // with a name is kept.
        if (System.getProperty(ConstantStrings.decode(""), "").equals(ConstantStrings.decode("")))
            ahs = null;
        // Excludes a part whose first header value is present and not blank and whose content type
        // starts with a fixed prefix.
        if(ahs != null && ahs.size() > 0 && ((String)ahs.get(0)).trim().length() > 0 && disposition.toLowerCase().startsWith(ConstantStrings.decode("")))
            return false;
        return true;
    }

	/**
	 * Cuts by marker lengths once both markers occur with the middle one after the header one,
	 * which assumes the header marker starts the text and the middle marker ends it. Example:
	 * markers of length 3 and 4 and trimmed text of length 20 give characters 3 to 15. Otherwise
	 * the trimmed text is returned, and null gives null.
	 */
	private String stripDelimiters(final String content) {
		if (content == null)
			return null;
		String middleMarker = ConstantStrings.decode("");
		String headerMarker = ConstantStrings.decode("");
		String start = content.trim();

		int loc1 = start.indexOf(headerMarker);
		int loc2 = start.indexOf(middleMarker);
		if (loc1 < 0 || loc2 < 0 || loc2 <= loc1)
			return start;

		return start.substring(headerMarker.length(), start.length() - middleMarker.length());
	}

	/**
	 * Detects if the message has special block markers or not
	 */
	private boolean hasSpecialBlock(File mailFile, List<MessagePart> candidates) {
		// Reads lines until the first one that starts a special block and lets collectSpecialBlock
		// copy it from there; only that first block is examined.
		boolean detectedSpecialBlock = false;
		try {
			FileReader fr = new FileReader(mailFile);
			LineNumberReader lnr;
			String currLine;
			lnr = new LineNumberReader(fr);
			while (true) {
				currLine = lnr.readLine();
				if (currLine == null) {
					break;
				}
				if (containsText(currLine)) {
					detectedSpecialBlock = collectSpecialBlock(candidates, lnr, currLine);
					break;
				}
			}
			lnr.close();
		} catch (IOException e) {
			LoggingFW.log(
					40000,
					this,
					new StringBuilder(ConstantStrings.decode("")).append(e.getMessage())
							.toString());
			return false;
		}
		return detectedSpecialBlock;
	}

	/**
	 * Inserts the given contents into the text parts of the message.
	 * @return true if inserted
	 */
	public boolean insertIntoMessage(MimeMessage mailMsg, final String oldContents, final String emailMsgTag, final boolean insAtMark) {
		try {
			Object msgContent = mailMsg.getContent();
			String contentType = mailMsg.getContentType();
			// At top level, a nested multipart goes to insertIntoMultipart and its first success
			// saves and returns at once; matching text parts are edited in place, and the changes
			// are saved once after the loop.
			if (msgContent instanceof Multipart) {
				boolean modded = false;
				Multipart mp = (Multipart)msgContent;
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart origContents = mp.getBodyPart(i);
					Object msgContent2 = origContents.getContent();
					contentType = origContents.getContentType().toLowerCase();
					if (contentType.indexOf(ConstantStrings.decode("")) >= 0)
					{
						if (insertIntoMultipart(msgContent2, contentType, oldContents, emailMsgTag, insAtMark)) {
							mailMsg.saveChanges();
							return true;
						}
					} else if (contentType.indexOf("") >= 0) {
						// oldContents goes in at the body marker; emailMsgTag is not used for this
						// type.
						String row = insertAtBodyMarker(insAtMark, msgContent2.toString(), oldContents);
						origContents.setContent(row, contentType);
						modded = true;
					} else if (contentType.indexOf("") >= 0) {
						String row;
						// For the other text type, insAtMark appends the tag after a separator and
						// otherwise puts it in front.
						if (insAtMark)
							row = new StringBuilder(String.valueOf(msgContent2.toString())).append(ConstantStrings.decode("")).append(emailMsgTag).toString();
						else
							row = new StringBuilder(String.valueOf(emailMsgTag)).append(ConstantStrings.decode("")).append(msgContent2.toString()).toString();
						origContents.setContent(row, contentType);
						modded = true;
					}
				} // End of each sub part

				if (modded) {
					mailMsg.saveChanges();
					return true;
				} else {
					return false;
				}
			}
			// A single-part message is edited directly, chosen by its top-level content type.
			if (contentType.toLowerCase().indexOf("") >= 0) {
				String row = insertAtBodyMarker(insAtMark, msgContent.toString(), oldContents);
				mailMsg.setContent(row, contentType);
				mailMsg.saveChanges();
				return true;
			} else if (contentType.toLowerCase().indexOf("") >= 0) {
				String row;
				if (insAtMark)
					row = new StringBuilder(String.valueOf(msgContent.toString())).append(ConstantStrings.decode("")).append(emailMsgTag).toString();
				else
					row = new StringBuilder(String.valueOf(emailMsgTag)).append(ConstantStrings.decode("")).append(msgContent.toString()).toString();
				mailMsg.setContent(row, contentType);
				mailMsg.saveChanges();
				return true;
			}
		} catch (MessagingException e) {
			// Every failure is logged and reported as false, so rewriteMessageFile leaves the file
			// alone and processMessageFile goes on to wrap the message.
			LoggingFW.log(40000, "", e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		} catch (Exception e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Makes the same edits as insertIntoMessage one level down, except that the second text type
	 * always gets the tag appended, whatever insAtMark is. A nested multipart returns its own
	 * result at once, so later siblings are not visited.
	 */
	private boolean insertIntoMultipart(Object content, String contentType, String oldContents, String emailMsgTag, boolean insAtMark) {
		try {
			boolean modded = false;
			Multipart deepmp = (Multipart)content;
			for (int j = 0; j < deepmp.getCount(); j++) {
				BodyPart p2 = deepmp.getBodyPart(j);

				Object c2 = p2.getContent();
				contentType = p2.getContentType().toLowerCase();
				if (contentType.toLowerCase().indexOf("") >= 0) {
					String row = insertAtBodyMarker(insAtMark, c2.toString(), oldContents);
					p2.setContent(row, contentType);
					modded = true;
				} else if (contentType.toLowerCase().indexOf("") >= 0) {
					String row = new StringBuilder(String.valueOf(c2.toString())).append(ConstantStrings.decode("")).append(emailMsgTag).toString();
					p2.setContent(row, contentType);
					modded = true;
				} else if (contentType.toLowerCase().indexOf(ConstantStrings.decode("")) >= 0) {
					return insertIntoMultipart(c2, contentType, oldContents, emailMsgTag, insAtMark);
				}
			} // End of each sub part

			if (modded)
				return true;
			else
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
	 * Recursive helper of transformMessage: a part is only reset when the transformer returned a
	 * different string, and the contentType argument is overwritten for each part.
	 */
	private boolean transformMultipart(Object content, String contentType, ContentTransformer transformer) {
		try {
			boolean modded = false;
			Multipart deepmp = (Multipart)content;
			for (int j = 0; j < deepmp.getCount(); j++) {
				BodyPart p2 = deepmp.getBodyPart(j);

				Object c2 = p2.getContent();
				contentType = p2.getContentType().toLowerCase();
				if (contentType.toLowerCase().indexOf("") >= 0) {
					String original = c2.toString();
					String row = transformer.processHtml(original);
					if (!original.equals(row)) {
						p2.setContent(row, contentType);
						modded = true;
					}
				} else if (contentType.toLowerCase().indexOf("") >= 0) {
					String original = c2.toString();
					String row = transformer.processText(original);
					if (!original.equals(row)) {
						p2.setContent(row, contentType);
						modded = true;
					}
				} else if (contentType.toLowerCase().indexOf(ConstantStrings.decode("")) >= 0) {
					return transformMultipart(c2, contentType, transformer);
				}
			}

			if (modded)
				return true;
			else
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
	 * Inserts the content into the file at the first of the searched markers. Works on bytes, so no character conversion happens.
	 */
	boolean insertAtMarker(File aFile, String content) throws VelroniaException {
		if (!aFile.exists())
			return false;
		// Only files up to 1048576 bytes are handled, since the whole file is read into memory.
		if (aFile.length() > 1048576L)
			return false;
		content = stripDelimiters(content);

		int offset = -1;
		try {
			byte allBytes[] = FileUtils.readFileBytes(aFile);
			PatternSearcher ps = new PatternSearcher();
			// Three markers are tried in order and the first one found sets offset.
			offset = ps.indexOf(allBytes, ConstantStrings.decode("").getBytes());
			if (offset == -1) {
				offset = ps.indexOf(allBytes, ConstantStrings.decode("").getBytes());
			}
			if (offset == -1) {
				offset = ps.indexOf(allBytes, ConstantStrings.decode("").getBytes());
			}
			if (offset > -1) {
				// The new array is the old length plus the content length, and the content goes in
				// at offset so the marker bytes follow it. Example: bytes abXcd with the marker at
				// offset 2 and content 12 give ab12Xcd; the byte the first copy puts at offset is
				// overwritten by the content.
				byte newBytes[] = new byte[allBytes.length + content.getBytes().length];
				byte contentBytes[] = content.getBytes();
				System.arraycopy(allBytes, 0, newBytes, 0, offset + 1);
				System.arraycopy(contentBytes, 0, newBytes, offset, contentBytes.length);
				System.arraycopy(allBytes, offset, newBytes, offset + contentBytes.length, allBytes.length - offset);
				// The file is deleted before it is rewritten; if the delete fails nothing is
				// written and false is returned.
				if (aFile.delete()) {
					if (!FileUtils.writeBytes(aFile, newBytes)) {
						// A failed write throws because the original file is already gone.
						throw new VelroniaException(ConstantStrings.decode(""));
					}
				} else {
					return false; // Can't delete the file
				}

				return true;
			} else {
				return false; // No marker found
			}
		} catch (IOException ioex1)
		{
			LoggingFW.log(30000,
					this,
					new StringBuilder(ConstantStrings.decode("")).append(aFile.getAbsolutePath()).append(ConstantStrings.decode("")).append(ioex1.getMessage()).toString());
			return false;
		}
	}

	/**
	 * Passes each line through LineEncoder into a temporary file and then puts that file in place
	 * of the target; readLine drops the line terminators and this method writes none itself.
	 */
	private void reencodeFile(File target) throws IOException {
		FileReader fr = new FileReader(target);
		LineNumberReader lnr = new LineNumberReader(fr);
		File tf = File.createTempFile("", null);
		FileOutputStream fos = new FileOutputStream(tf);
		String row;
		byte ba[];
		while ((row = lnr.readLine()) != null) {
			ba = LineEncoder.encode(row.toCharArray());
			fos.write(ba);
		}
		fos.close();
		fr.close();
		// Delete and rename failures are only logged.
		if (!target.delete())
			LoggingFW.log(
					40000,
					this,
					new StringBuilder(ConstantStrings.decode(""))
							.append(target.getAbsolutePath()).toString());
		if (!tf.renameTo(target))
			LoggingFW.log(
					40000,
					this,
					new StringBuilder(ConstantStrings.decode("")).append(
							tf.getAbsolutePath()).append(ConstantStrings.decode("")).append(
							target.getAbsolutePath()).toString());
	}

	/**
	 * Decodes the file in place.
	 */
	private boolean decodeAttachmentFile(File g2) {
		// Decodes g2 with a fixed transfer encoding into a temporary file and puts that file in
		// its place; an empty decoded result counts as failure and leaves g2 as it was.
		if (!g2.exists())
			return false;
		try {
			File tmp = File.createTempFile("", null);
			InputStream is = new FileInputStream(g2);
			FileUtils.writeStream(tmp, javax.mail.internet.MimeUtility.decode(is, ConstantStrings.decode("")));
			is.close();
			if (tmp.exists() && tmp.length() > 0)
			{
				if (g2.delete()) {
					// A failed rename is only logged, and true is still returned.
					if (!tmp.renameTo(g2)) {
						LoggingFW.log(40000, this, new StringBuilder(ConstantStrings.decode("")).append(g2).append(ConstantStrings.decode("")).append(tmp).append(ConstantStrings.decode("")).toString());
					}
				} else {
					LoggingFW.log(40000, this, new StringBuilder(ConstantStrings.decode("")).append(g2).append(ConstantStrings.decode("")).toString());
					return false;
				}
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			LoggingFW.log(
					40000,
					this,
					new StringBuilder(ConstantStrings.decode("")).append(e.getMessage()).append(ConstantStrings.decode("")).append(g2).toString());

		}
		return false;
	}

	/**
	 * Lists the parts of the message, including nested ones.
	 *
	 * @param mailFile
	 *            - The file on which the parsing needs to be done. This is a RFC822 compliant e-mail file written on disk
	 * @param ms
	 *            - receives the boundaries that were found
	 * @return the parts found in the message
	 */
	public List<MessagePart> parseMessageParts(File mailFile, List<String> ms) throws IOException, MessagingException {
		List<MessagePart> ms2;
		ms2 = new ArrayList<MessagePart>();
		BoundaryDetector mailManager = new BoundaryDetector();
		// The detector reads the file to find the outer boundary and reports whether a special
		// block may be present.
		String streamType = mailManager.detectBoundary(mailFile);

		if (mailManager.mayHaveSpecialBlock()) {
			// When a special block is found, only its part is returned and ms stays empty, which
			// makes processMessageWithAttachments return null.
			if (hasSpecialBlock(mailFile, ms2))
			{
				return ms2;
			}
		}
		// With no outer boundary an empty list is returned.
		if (streamType != null && streamType.length() != 0 ) {
			ms.add(streamType);

			final FileInputStream fis1 = new FileInputStream(mailFile);
			ParserContext session = new ParserContext();
			
			MultipartParser xx = new MultipartParser(fis1, streamType, session); 

			final List bodies = xx.parse();

			MessagePart mp;
			// Top-level parts get labels 1, 2, 3 and so on; each part is added before its nested
			// parts, so the list is in depth-first order: 1, then the children of 1 labelled 1
			// plus a separator plus their index, then 2.
			for (int index = 0; index < bodies.size(); index++) {
				mp = new MessagePart();
				mp.part = (ParsedPart) bodies.get(index);
				mp.label = new StringBuilder().append(index + 1).toString();

				String ast = getPartFilename((ParsedPart) bodies.get(index), true);
				if (shouldProcessPart(ast, (ParsedPart) bodies.get(index)))
				{
					mp.fileName = ast;
					ms2.add(mp);
				} else {
					mp.fileName = null;
					ms2.add(mp);
				}

				// Each part's content type is checked for a boundary of its own, and the same
				// ParserContext is given to every nested parser.
				mp.hasNestedParts = processNestedParts(mailFile, ms, session, ((ParsedPart) bodies.get(index)).getContentType(), ms2, mp.label);
			}

			fis1.close();

			// Runs after the whole tree is collected, so names that repeat across nesting levels
			// are caught too.
			makeLabelsUnique(ms2);
		}
	
		return ms2;
	}

	private boolean processNestedParts(File mailFile, List<String> ms, ParserContext session, String contentType, List<MessagePart> ms2, String parentLabel) throws IOException {
		// Reads the whole file again from the start with the nested boundary and recurses until a
		// content type yields no boundary; the return value tells whether this content type had
		// one.
		String boundary = extractValue(contentType);
		if (boundary != null && boundary.length() > 0) {
			// Each nested boundary is also added to ms, and rewriteWithSeparators later treats
			// lines matching it as separators.
			ms.add(boundary);

			InputStream is = new FileInputStream(mailFile);
			List bodies = new MultipartParser(is, boundary, session).parse();

			MessagePart mp;
			for (int index = 0; index < bodies.size(); index++) {
				mp = new MessagePart();
				mp.part = (ParsedPart) bodies.get(index);
				mp.label = new StringBuilder(String.valueOf(parentLabel)).append(ConstantStrings.decode("")).append(index + 1).toString();

				String ast = getPartFilename((ParsedPart) bodies.get(index), true);
				if (shouldProcessPart(ast, (ParsedPart) bodies.get(index))) {
					mp.fileName = ast;
					ms2.add(mp);
				} else {
					mp.fileName = null;
					ms2.add(mp);
				}

				mp.hasNestedParts = processNestedParts(mailFile, ms, session, ((ParsedPart) bodies.get(index)).getContentType(), ms2, mp.label);
			}

			is.close();
			return true;
		}
		return false;
	}

	// Prefixes repeated file names with the part's position
	private void makeLabelsUnique(List<MessagePart> parts) {
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < parts.size(); i++) {
			if (parts.get(i).fileName != null) {
				// Example: names a.txt, b.txt, a.txt at indexes 0, 1 and 2 keep the first two, and
				// the third gets a name that starts with 3 and ends with a.txt.
				if (seen.contains(parts.get(i).fileName)) {
					parts.get(i).fileName = new StringBuilder(String.valueOf(i + 1)).append("").append(parts.get(i).fileName).toString();
				}
				// The new name is recorded as well, so a later part with exactly that name is
				// prefixed too.
				seen.add(parts.get(i).fileName);
			}
		}
	}

	/**
	 * Inserts the contents into the body, either before the configured marker or after the end of the tag that starts with it.
	 * The marker is read from the system properties on every call.
	 */
	private String insertAtBodyMarker(final boolean insAtMark, final String asciiBody, final String strippedContents) {
		String insAt;
		String newBody;
		// A null body gives just the contents.
		if (asciiBody == null)
			return strippedContents;
		// With insAtMark the contents go before the first case-insensitive match of the marker, or
		// at the end when there is no match. Example: a body of ab followed by the marker and cd,
		// with the match at 2, gives ab, then the contents, then the marker and cd.
		if (insAtMark) {
			insAt = System.getProperty(ConstantStrings.decode(""), ConstantStrings.decode(""));
			insAt = insAt.toLowerCase();
			int pos = asciiBody.toLowerCase().indexOf(insAt);
			if (pos >= 0) {
				newBody = asciiBody.substring(0, pos);
				newBody = new StringBuilder(String.valueOf(newBody)).append(strippedContents).toString();
				newBody = new StringBuilder(String.valueOf(newBody)).append(asciiBody.substring(pos, asciiBody.length())).toString();
			} else {
				newBody = new StringBuilder(String.valueOf(asciiBody)).append(strippedContents).toString();
			}
		} else // Insert the block after following marker.
		{
			// Otherwise the contents go after the first '>' at or after the match, or in front of
			// the body when there is no match. Example: body x<tag a>y with the match at 1 finds
			// '>' at 7 and gives x<tag a>, then the contents, then y.
			insAt = System.getProperty(ConstantStrings.decode(""), ConstantStrings.decode("")).toLowerCase();
			int pos = asciiBody.toLowerCase().indexOf(insAt);
			if (pos >= 0) {
				// If no '>' follows, pos is -1, so the contents go before the whole body.
				pos = asciiBody.toLowerCase().indexOf('>', pos);
				newBody = asciiBody.substring(0, pos + 1);
				newBody = new StringBuilder(String.valueOf(newBody)).append(strippedContents).toString();
				newBody = new StringBuilder(String.valueOf(newBody)).append(asciiBody.substring(pos + 1, asciiBody.length())).toString();
			} else {
				newBody = new StringBuilder(String.valueOf(strippedContents)).append(asciiBody).toString();
			}
		}
		return newBody;
	}

	/**
	 * Inserts the contents into the message body and writes the message back to the file.
	 *
	 * @return true if the file was rewritten
	 */
	private boolean rewriteMessageFile(File mailFile, final String contentToAdd, final String emailMarker, final boolean insAtPos) throws VelroniaException, FileNotFoundException {

		FileInputStream fis = new FileInputStream(mailFile);
		MimeMessage mm = parseMessage(fis);

		// The stream is closed whether or not the insertion worked, and a close failure is only
		// logged.
		boolean wOk = insertIntoMessage(mm, contentToAdd, emailMarker, insAtPos);

		try {
			fis.close();
		} catch (IOException e3) {
			LoggingFW.log(40000,
					this,
					new StringBuilder(ConstantStrings.decode("")).append(mailFile).append(ConstantStrings.decode("")).append(e3.getMessage()).toString());
		}
		if (wOk) // The file is only rewritten when the message changed
		{
			try {
				File tmp = File.createTempFile(ConstantStrings.decode(""), null);
				// The message is saved to a temporary file first, and the original is replaced
				// only after that worked; the rename result is returned.
				MessageSaver.save(mm, tmp);
				if (mailFile.exists()) {
					mailFile.delete();
				}
				return tmp.renameTo(mailFile);
			} catch (IOException e) {
				LoggingFW.log(
						40000,
						this,
						new StringBuilder(ConstantStrings.decode("")).append(e.getMessage()).toString());
			} catch (MessagingException e1) {
				LoggingFW.log(
						40000,
						this,
						new StringBuilder(ConstantStrings.decode("")).append(e1.getMessage()).toString());
			}
		}
		return false;
	}

	/**
	 * Streams the file through MimeUtility.decode with encTy in 4096-byte chunks into a temporary
	 * file and then puts that in place of the original. It returns false only when the file is
	 * missing or decode rejects the encoding with a MessagingException; delete and rename failures
	 * are logged yet still give true.
	 */
	private boolean decodeFileContent(File destFile, String encTy) throws IOException {
		final int buffSize = 4096;
		byte[] bytes = new byte[buffSize];
		if (!destFile.exists())
			return false;

		File tmp = File.createTempFile("", null);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(destFile));

		try {
			InputStream is = javax.mail.internet.MimeUtility.decode(bis, encTy);
			int lastRead;
			lastRead = is.read(bytes);
			while (lastRead != -1) {
				out.write(bytes, 0, lastRead);
				lastRead = is.read(bytes);
			}
			is.close();
			out.close();

			if (!destFile.delete())
				LoggingFW.log(
						40000,
						this,
						new StringBuilder(ConstantStrings.decode("")).append(
								destFile.getAbsolutePath()).toString());
			if (!tmp.renameTo(destFile))
				LoggingFW.log(
						40000,
						this,
						new StringBuilder(ConstantStrings.decode("")).append(
								tmp.getAbsolutePath()).append(ConstantStrings.decode("")).append(
								destFile.getAbsolutePath()).toString());
			return true;
		} catch (MessagingException e) {

			LoggingFW.log(
					40000,
					this,
					new StringBuilder(ConstantStrings.decode("")).append(
					destFile.getAbsolutePath()).append(ConstantStrings.decode("")).append(
					e.getMessage()).toString());
			out.close();
			return false;
		}

	}

	/**
	 * Copies the message up to its special block, adds the given line and copies the collected block files into the target folder.
	 *
	 * @return the new message file, or null if a block could not be copied
	 */
	public File processSpecialBlockMessage(File mailFile, File targetFolder, List<File> decodable, String trailer, boolean insAtMark, ProcessingStats stats) {
		// Builds the shortened message first, then copies each block entry that extractMessageText
		// recorded into the target folder under the last component of its name; the first failed
		// copy gives null.
		try {
			mailFile = copyUntilSpecialBlock(mailFile, trailer);
			List entries = stats.getEntries();
			for (int i = 0; i < entries.size(); i++) {
				File target = fileInFolder(targetFolder, ((BlockEntry) entries.get(i)).getName());
				if (!FileCopier.getInstance().copy(((BlockEntry) entries.get(i)).getSource(), target)) {
					LoggingFW.log(
							40000,
							this,
							new StringBuilder(ConstantStrings.decode("")).append(((BlockEntry) entries.get(i)).getSource())
									.append(ConstantStrings.decode("")).append(target).toString());
					return null;
				}
			}
			return mailFile;
		} catch (IOException e) {
			LoggingFW.log(
					40000,
					this,
					new StringBuilder(ConstantStrings.decode("")).append(e.getMessage()).toString());
			return null;
		}
	}

	private Session getSession() {
		if (mailSession == null) {
			mailSession = Session.getInstance(new Properties());
		}
		return mailSession;
	}

	/**
	 * Decodes source into target with a fixed encoding; failures are only printed.
	 */
	private static void decodeToFile(File source, File target) {
		try {
			FileUtils.writeStream(target, MimeUtility.decode(new FileInputStream(source), ConstantStrings.decode("")));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the special block that starts at the given line into a temporary file, decodes it and adds it to the candidates.
	 */
	private boolean collectSpecialBlock(List<MessagePart> candidates, LineNumberReader lnr, String firstLine) throws IOException, FileNotFoundException {
		// The block name is the rest of the first line after a fixed prefix, so the first line
		// must be at least as long as that prefix.
		String blockName = firstLine.substring(ConstantStrings.decode("").length());
		File tmpFile = File.createTempFile("", null);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
		// Lines are copied with CRLF until one whose trimmed text equals a fixed end line; that
		// line is copied too, followed by an extra CRLF.
		out.write(new StringBuilder(String.valueOf(firstLine)).append("\r\n").toString().getBytes());
		boolean complete = false;
		String currLine;
		while ((currLine = lnr.readLine()) != null) {
			out.write(new StringBuilder(String.valueOf(currLine)).append("\r\n").toString().getBytes());
			if (currLine.trim().equals(ConstantStrings.decode(""))) {
				out.write("\r\n".getBytes());
				complete = true;
				break;
			}
		}
		out.close();
		// Without an end line the temporary file is deleted and no part is added.
		if (!complete) {
			tmpFile.delete();
			return false;
		}
		// The copied block, first and last lines included, is decoded in place with a fixed
		// encoding; on success it becomes a named part that holds only this block.
		if (decodeFileContent(tmpFile, ConstantStrings.decode(""))) {
			EncodedBlock block = new EncodedBlock();
			block.setFile(tmpFile);
			block.setName(blockName);
			MessagePart mp = new MessagePart();
			mp.fileName = blockName;
			mp.block = block;
			candidates.add(mp);
			return true;
		}
		return false;
	}

	/**
	 * Copies the message up to the start of its special block and appends the given line.
	 */
	private File copyUntilSpecialBlock(File mailFile, String trailer) throws FileNotFoundException, IOException {
		FileReader fr = new FileReader(mailFile);
		LineNumberReader lnr = new LineNumberReader(fr);
		File tmpFile = File.createTempFile("", null);
		PrintWriter pw = new PrintWriter(tmpFile);
		// A fixed extra line is printed before the first blank line, which in an RFC822 file ends
		// the headers; the trailer then closes the copy, and PrintWriter ends lines with the
		// platform line separator.
		boolean beforeFirstBlank = true;
		String currLine;
		while ((currLine = lnr.readLine()) != null) {
			if (containsText(currLine)) {
				break;
			}
			// An extra line goes in before the first blank line
			if (currLine.trim().length() == 0 && beforeFirstBlank) {
				beforeFirstBlank = false;
				pw.println(ConstantStrings.decode(""));
			}
			pw.println(currLine);
		}
		pw.println(trailer);
		lnr.close();
		pw.close();
		return tmpFile;
	}

	/**
	 * Runs the text parts of the message through the transformer.
	 * @return true if the message changed
	 */
	public boolean transformMessage(MimeMessage mailMsg, ContentTransformer transformer) {
		try {
			Object msgContent = mailMsg.getContent();
			String contentType = mailMsg.getContentType();
			// Parts whose type contains neither of two fixed texts are edited in place; any other
			// part goes to transformMultipart, and its first success saves and returns.
			if (msgContent instanceof Multipart) {
				boolean modded = false;
				Multipart mp = (Multipart)msgContent;
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart bodyPart = mp.getBodyPart(i);
					Object partContent = bodyPart.getContent();
					String partType = bodyPart.getContentType().toLowerCase();
					if (partType.indexOf(ConstantStrings.decode("")) < 0
							&& partType.indexOf(ConstantStrings.decode("")) < 0) {
						if (partType.indexOf("") >= 0) {
							String row = transformer.processHtml(partContent.toString());
							// row is a String and partContent is the content object, so they are
							// only equal when the content was a String with the same text.
							if (!row.equals(partContent)) {
								bodyPart.setContent(row, partType);
								modded = true;
							}
						} else if (partType.indexOf("") >= 0) {
							String row = transformer.processText(partContent.toString());
							if (!row.equals(partContent)) {
								bodyPart.setContent(row, partType);
								modded = true;
							}
						}
					} else if (transformMultipart(partContent, partType, transformer)) {
						mailMsg.saveChanges();
						return true;
					}
				}

				if (modded) {
					mailMsg.saveChanges();
				}
				return modded;
			}
			// A single-part message is passed through processHtml in each of the two type checks
			// below.
			if (contentType.toLowerCase().indexOf("") >= 0) {
				String row = transformer.processHtml(msgContent.toString());
				if (row.equals(msgContent)) {
					return false;
				}
				mailMsg.setContent(row, contentType);
				mailMsg.saveChanges();
				return true;
			}
			if (contentType.toLowerCase().indexOf("") >= 0) {
				String row = transformer.processHtml(msgContent.toString());
				if (row.equals(msgContent)) {
					return false;
				}
				mailMsg.setContent(row, contentType);
				mailMsg.saveChanges();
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

	/**
	 * Returns null when JavaMail cannot parse the stream; the error is logged, so callers have to
	 * handle null.
	 */
	MimeMessage parseMessage(InputStream is) {
		MimeMessage message = null;
		try {
			message = new MimeMessage(getSession(), is);
			return message;
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return message;
		}
	}

	private static void processAllFiles() throws IOException, VelroniaException, MessagingException {
		MailFileProcessor processor = new MailFileProcessor();
		File sourceFolder = new File(ConstantStrings.decode(""));
		File targetFolder = new File(ConstantStrings.decode(""));
		// The target folder is emptied and created again on every run.
		FileUtils.deleteRecursively(targetFolder);
		targetFolder.mkdirs();
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addExtension(ConstantStrings.decode(""));
		File[] files = sourceFolder.listFiles(filter);
		String contentToAdd = ConstantStrings.decode("");
		// Each file is classified by extractMessageText and sent to the matching processor; files
		// with no named parts or a null result are only reported on standard output.
		for (int i = 0; i < files.length; i++) {
			List<File> decodable = new ArrayList<File>();
			List<String> names = new ArrayList<String>();
			ProcessingStats stats = new ProcessingStats();
			processor.extractMessageText(files[i], names, stats);
			if (names.size() == 0) {
				System.out.println(new StringBuilder(String.valueOf(files[i].getName())).append(ConstantStrings.decode("")).toString());
			} else {
				File result;
				// Type 1 means ordinary boundary parts; otherwise extractMessageText found a
				// special block.
				if (stats.getType() == 1) {
					// contentToAdd is passed as both the contents and the tag, with byASCII false
					// and insAtMark true.
					result = processor.processMessageWithAttachments(files[i], targetFolder, decodable, contentToAdd, contentToAdd, false, true);
				} else {
					result = processor.processSpecialBlockMessage(files[i], targetFolder, decodable, contentToAdd, true, stats);
				}
				if (result == null) {
					System.out.println(new StringBuilder(String.valueOf(files[i].getName())).append(ConstantStrings.decode("")).toString());
				} else {
					// The result takes the place of any file with the same name in the target
					// folder.
					File dest = new File(targetFolder, files[i].getName());
					if (dest.exists()) {
						dest.delete();
					}
					result.renameTo(dest);
				}
			}
		}
		FileUtils.openPath(ConstantStrings.decode(""));
	}

	/**
	 * Saves the parts that have a file name into the given folder and writes the rest of the message to a new file.
	 *
	 * @param mailFile
	 *            the file to be processed
	 * @param mainBodyFolder
	 *            where the extracted parts are written to
	 * @param decodable
	 *            receives the extracted files
	 * @param contentToAdd
	 *            contents added to the remaining message; nothing is added when it is empty
	 * @return the file that holds the remaining message, or null if the message has no parts
	 * @throws IOException
	 * @throws MessagingException
	 */
	public File processMessageWithAttachments(File mailFile, File mainBodyFolder, List<File> decodable,
			String contentToAdd, final String tag, final boolean byASCII, final boolean insAtMark) throws IOException, MessagingException {
		List<String> ml = new ArrayList<String>();
		List<MessagePart> ms = parseMessageParts(mailFile, ml);
		// ml collects the boundaries; with none the message is not multipart, or it went down the
		// special block path, and null is returned.
		if (ml.size() == 0) {
			return null;
		}
		boolean inBlock = false;
		MessagePart mp;
		for (Iterator i = ms.iterator(); i.hasNext();) {
			mp = (MessagePart)i.next();
			if (mp.fileName != null) {
				// The part is saved under the last component of its name inside the folder, and
				// then its temporary storage is released.
				File tempFile = fileInFolder(mainBodyFolder, mp.fileName);
				mp.part.saveTo(tempFile);
				mp.part.release();
				List ahs;
				// The first value of a header is used as the transfer encoding for
				// decodeFileContent; an encoding it does not recognise leaves the saved file as it
				// is.
				if ((ahs = mp.part.getHeader("")) != null && ahs.size() > 0 && ahs.get(0) != null) {
					decodeFileContent(tempFile, (String)ahs.get(0));
				}
				decodable.add(tempFile);
			} else
			{
				if (inBlock && !mp.hasNestedParts) {
					String fname = new StringBuilder(ConstantStrings.decode("")).append(mp.label).append(ConstantStrings.decode("")).toString();
					File f0 = new File(mainBodyFolder, fname);
					mp.part.saveTo(f0);
				}
				mp.part.release();
			}
		}
		// The stripped copy leaves out the blocks of the named parts, and content is then added to
		// that copy, not to the original file.
		File strippedMessageFile = rewriteWithSeparators(mailFile, ms, ml);
		if (contentToAdd != null && contentToAdd.length() > 0)
		{
			processMessageFile(strippedMessageFile, contentToAdd, tag, byASCII, insAtMark);
		}

		return strippedMessageFile;
	}

	// Resolves the last component of the given name inside the folder
	private File fileInFolder(File folder, String name) throws IOException {
		// Keeps only what follows the last '/' or '\\'; for example dir\\sub/a.txt gives a.txt.
		// Empty, "." and ".." throw IOException, which processSpecialBlockMessage turns into null
		// and processMessageWithAttachments passes on.
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.length() == 0 || base.equals(".") || base.equals("..")) {
			throw new IOException("Invalid file name: " + name);
		}
		return new File(folder, base);
	}

	/**
	 * True when the line equals one of the components as built below, compared exactly and without
	 * trimming.
	 */
	private boolean containsString(List<String> components, String strippedLine) {
		for (Iterator i = components.iterator(); i.hasNext();) {
			String component = (String)i.next();
			if (strippedLine.equals(new StringBuilder("").append(component).toString()))
			{
				return true;
			}
		}
		return false;
	}

	// Removes one pair of surrounding double quotes and then one pair of single quotes
	private String unquote(String que) {
		// Strings shorter than 3 characters are returned as they are, so a value made of just two
		// quote characters keeps them.
		if (que == null || que.length() < 3) {
			return que;
		}
		if (que.charAt(0) == '"' && que.charAt(que.length() - 1) == '"')
			que = que.substring(1, que.length() - 1);
		// Example: 'abc' wrapped in double quotes becomes 'abc' and then abc.
		if (que.charAt(0) == '\'' && que.charAt(que.length() - 1) == '\'')
			que = que.substring(1, que.length() - 1);
		return que;
	}
}
