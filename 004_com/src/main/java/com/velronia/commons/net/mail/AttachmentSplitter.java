package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteCipher;
import com.velronia.commons.util.ByteSearcher;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.DirectoryUtils;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.fileio.FileCopier;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;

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

public class AttachmentSplitter {

	private static final String blankHeaderValue = "";
	private static final String blankBodyValue = "";

	private static Session mailSession = null;

	public AttachmentSplitter() {
		super();
	}

	/**
	 * Breaks a given source file into its individual parts. Named parts are
	 * saved in separate files inside the output directory, using the names
	 * found inside the source file.
	 * 
	 * @param sourceFile
	 *            -- source file
	 * @param outputDir
	 *            -- output directory for attachments, must exist
	 * @param destFiles
	 *            -- a place to save attachment files
	 * @param breakMarker
	 *            -- the marker written into the resulting message
	 * @param tag
	 *            -- additional text written into the resulting message
	 * @param insertAtTop
	 * @param keepOnlyMarkers
	 * @return the resulting file, or null if no boundary was found
	 * @throws IOException
	 * @throws MessagingException
	 */
	public File extractAndMergeAttachments(File sourceFile, File outputDir, List<File> destFiles, String breakMarker, String tag,
			boolean insertAtTop, boolean keepOnlyMarkers) throws IOException, MessagingException {

		// Parse out boundary markers
		List<String> boundaryMarkers = new ArrayList<String>();
		List<AttachmentPart> attachments = parseAttachments(sourceFile, boundaryMarkers);

		if (boundaryMarkers.size() == 0) {
			return null;
		}

		boolean first = true;

		for (AttachmentPart p : attachments) {

			if (p.fileName == null) { // Not named

				if (!first && !p.hasNestedParts) {
					String tempFileName = new StringBuilder(StringDecoder.decode("")).append(p.partNumber).append(StringDecoder.decode("")).toString();
					File outputFile = new File(outputDir, tempFileName);
					p.mimePart.moveTo(outputFile);
				}
				p.mimePart.close();
				continue;
			}

			File outputFile = fileInDirectory(outputDir, p.fileName);

			// Save attachment
			p.mimePart.moveTo(outputFile);
			p.mimePart.close();

			// Check for any encoding
			List<String> h = p.mimePart.getHeader("");
			if (h != null && h.size() > 0 && h.get(0) != null) { // Encoded file?
				decodeFileWithEncoding(outputFile, h.get(0));
			}
			destFiles.add(outputFile);
		}

		File tempOutputFile = insertSeparators(sourceFile, attachments, boundaryMarkers);

		if (breakMarker != null && breakMarker.length() > 0) {
			buildAndSaveMessage(tempOutputFile, breakMarker, tag, insertAtTop, keepOnlyMarkers);
		}

		return tempOutputFile;
	}

	/**
	 * Builds a new message from the given message file, with the break marker
	 * added as a separate body part, and saves it over the given file.
	 * 
	 * @param sourceFile
	 * @param breakMarker
	 * @param tag
	 * @param insertAtTop
	 * @param keepOnlyMarkers
	 * @throws IOException
	 * @throws MessagingException
	 */
	private void buildAndSaveMessage(File sourceFile, String breakMarker, String tag, boolean insertAtTop, boolean keepOnlyMarkers)
			throws IOException, MessagingException {

		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			try {
				if (processMessageFile(sourceFile, breakMarker, tag, keepOnlyMarkers)) {
					return;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				throw new IOException(e.getMessage());
			}
		}

		InputStream in = new FileInputStream(sourceFile);
		MimeMessage message = parseMessage(in);

		MimeMessage newMessage = new MimeMessage(getSession());

		// Copy message content to this new body part
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setContent(message.getContent(), message.getContentType());

		// Body part carrying the break marker
		MimeBodyPart contentPart = new MimeBodyPart();

		File contentFile = null;
		if (insertAtTop) {
			// Attach the marker as a file
			String prefix = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			contentFile = File.createTempFile(prefix, StringDecoder.decode(""));
			TGlob.saveToFile(contentFile, breakMarker);
			contentPart.attachFile(contentFile);

			if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
				contentPart.setDisposition("");
			}
			contentPart.setHeader("", new StringBuilder(StringDecoder.decode("")).append(contentFile.getName()).toString());

		} else {
			contentPart.setContent(breakMarker, "");
			contentPart.setHeader("", System.getProperty(StringDecoder.decode(""), ""));
		}

		Multipart multiPart = new MimeMultipart();
		multiPart.addBodyPart(messageBodyPart);
		multiPart.addBodyPart(contentPart);

		Enumeration<?> headerLines = message.getAllHeaderLines();
		while (headerLines.hasMoreElements()) {
			String ef = (String) headerLines.nextElement();
			newMessage.addHeaderLine(ef);
		}

		newMessage.setContent(multiPart);
		newMessage.saveChanges();

		File newMessageFile = new File(sourceFile + StringDecoder.decode(""));
		FileOutputStream fout = new FileOutputStream(newMessageFile);
		newMessage.writeTo(fout); // Save new message into the existing file
		fout.close();
		in.close();
		sourceFile.delete();
		if (contentFile != null) {
			contentFile.delete();
		}
		newMessageFile.renameTo(sourceFile);
	}

	/**
	 * Writes the break marker into a copy of the source file and copies the
	 * files recorded in the progress log into the output directory.
	 * 
	 * @param sourceFile
	 * @param outputDir
	 * @param destFiles
	 * @param breakMarker
	 * @param insertAtTop
	 * @param progressLog
	 * @return the resultant file containing the marker, a separate file from sourceFile, or null on failure
	 */
	public File copyAttachmentsTo(File sourceFile, File outputDir, List<File> destFiles, String breakMarker, boolean insertAtTop, ProgressLog progressLog) {

		try {
			File resultantFile = appendAfterMarker(sourceFile, breakMarker);

			List<?> atts = progressLog.getAttachedFiles();
			for (int i = 0; i < atts.size(); i++) {
				File dest = fileInDirectory(outputDir, ((AttachedFile) atts.get(i)).getName());
				boolean success = FileCopier.getInstance().copy(((AttachedFile) atts.get(i)).getFile(), dest);
				if (!success) {
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(((AttachedFile) atts.get(i)).getFile()).append(StringDecoder.decode("")).append(dest).toString());
					return null;
				}
			}

			return resultantFile;

		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			return null;
		}
	}

	/**
	 * Copies the source file up to the first line matching the embedded
	 * boundary pattern into a new file and writes breakMarker at its end.
	 * 
	 * @param sourceFile
	 * @param breakMarker
	 * @return a temporary file ending with breakMarker
	 * @throws IOException
	 */
	private File appendAfterMarker(File sourceFile, String breakMarker) throws FileNotFoundException, IOException {
		FileReader fin = new FileReader(sourceFile);
		LineNumberReader lr = new LineNumberReader(fin);
		String temp = null;

		File tempOutputFile = File.createTempFile("", null);

		PrintWriter pw = new PrintWriter(tempOutputFile);

		boolean robbed = false;
		while ((temp = lr.readLine()) != null) {
			if (matchesPattern(temp)) {
				break;
			}

			// Extra line written before the first blank line
			if (temp.trim().length() == 0 && !robbed) {
				pw.println(StringDecoder.decode(""));
				robbed = true;
			}

			pw.println(temp);
		}

		pw.println(breakMarker);
		lr.close();
		pw.close();

		return tempOutputFile;
	}

	/**
	 * Copies the source file into a temporary file, leaving out the parts that
	 * were saved under a file name, and closes it with the first boundary.
	 * 
	 * @param sourceFile
	 * @param parts
	 * @param boundaries
	 * @return the temporary file, deleted on exit
	 * @throws IOException
	 */
	private File insertSeparators(File sourceFile, List<AttachmentPart> parts, List<String> boundaries) throws IOException {
		FileReader fin = new FileReader(sourceFile);
		LineNumberReader lr = new LineNumberReader(fin);
		File tempOutputFile = File.createTempFile(StringDecoder.decode(""), null);
		FileOutputStream out = new FileOutputStream(tempOutputFile);
		String eol = "\r\n";

		int partIndex = -1;
		boolean writing = true;
		boolean noPartWritten = true;
		String line;
		while ((line = lr.readLine()) != null) {
			if (containsValue(boundaries, line)) {
				partIndex++;
				// Named parts were saved separately and are skipped
				writing = !(partIndex < parts.size() && parts.get(partIndex).fileName != null);
			}

			if (!writing) {
				continue;
			}

			if (partIndex >= 0) {
				noPartWritten = false;
			}
			out.write(line.getBytes());
			out.write(eol.getBytes());
		}
		fin.close();

		if (noPartWritten) {
			out.write(new StringBuilder(StringDecoder.decode("")).append(boundaries.get(0)).append(eol)
					.append(StringDecoder.decode("")).append(eol)
					.append(eol).append(eol).toString().getBytes());
		}
		out.write(new StringBuilder(StringDecoder.decode("")).append(boundaries.get(0)).append("").append(eol)
				.toString().getBytes());
		out.close();
		tempOutputFile.deleteOnExit();
		return tempOutputFile;
	}

	/**
	 * Reads the parts found under the boundary given in the content type and
	 * adds them, and their nested parts, to the parts list.
	 * 
	 * @param sourceFile
	 * @param boundaryList
	 * @param config
	 * @param contentType
	 * @param parts
	 * @param prefix
	 * @return true if the content type carried a boundary
	 * @throws IOException
	 */
	private boolean extractNestedParts(File sourceFile, List<String> boundaryList, MIMEConfig config, String contentType, List<AttachmentPart> parts, String prefix) throws IOException {

		if ((contentType = parseBoundary(contentType)) != null && contentType.length() > 0) {
			boundaryList.add(contentType);

			InputStream in = new FileInputStream(sourceFile);
			MIMEMessage mimeMessage = new MIMEMessage(in, contentType, config);

			@SuppressWarnings("unchecked")
			List<MIMEPart> attachments = mimeMessage.getAttachments();

			for (int i = 0; i < attachments.size(); i++) {
				AttachmentPart partB = new AttachmentPart();
				partB.mimePart = (attachments.get(i));
				partB.partNumber = new StringBuilder(String.valueOf(prefix)).append("").append((i + 1)).toString();

				// Process name for the part
				String ds = getPartFileName(attachments.get(i), true);
				if (isNamedAttachment(ds, attachments.get(i))) {
					partB.fileName = ds;
				} else {
					partB.fileName = null;
				}

				parts.add(partB);

				// Call with the new body part
				String newBoundary = attachments.get(i).getContentType();
				partB.hasNestedParts = extractNestedParts(sourceFile, boundaryList, config, newBoundary, parts, partB.partNumber);
			}

			in.close();
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Extracts the boundary from a content type header value.
	 * 
	 * @param header
	 *            message / body part header containing the boundary
	 * @return boundary string with surrounding quotes stripped
	 */
	private String parseBoundary(String header) {
		String b = RegexUtil.extract(header, StringDecoder.decode(""), 1, 2);

		if (b == null || b.trim().length() == 0) {
			b = RegexUtil.extract(header, StringDecoder.decode(""), 1, 2);
		}

		return stripQuotes(b);
	}

	/**
	 * Extracts and optionally decodes the file name of a Mime part.
	 * 
	 * @param part
	 * @param decodeIt
	 * @return the file name for the part, possibly null
	 */
	@SuppressWarnings("unchecked")
	private String getPartFileName(MIMEPart part, boolean decodeIt) {

		List l = part.getHeader("");
		String partFileName = null;

		try {

			if (l != null && l.size() != 0) {
				ContentDisposition cDisp;
				cDisp =	new ContentDisposition((String) l.get(0));
				partFileName = cDisp.getParameter("");
			}

			if (partFileName == null) {
				l = part.getHeader("");
				if (l != null && l.size() != 0) {
					ContentType cType = new ContentType((String) l.get(0));
					partFileName = cType.getParameter("");
				}
			}

			if (partFileName != null && decodeIt) {
				return MimeUtility.decodeText(partFileName);
			}

			return partFileName;

		} catch (ParseException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

		return null;
	}

	/**
	 * Returns true if a given value is in a given list
	 * 
	 * @param list
	 * @param value
	 * @return
	 */
	private boolean containsValue(List<String> list, String value) {
		for (String e : list) {
			if (value.equals(new StringBuilder("").append(e).toString())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Inserts the marker into the given file at the first position found by
	 * the search patterns. Files larger than 1 MB are left alone.
	 * 
	 * @param file
	 * @param marker
	 * @return true if the marker was inserted
	 * @throws VelroniaException
	 *             if the modified file cannot be saved
	 */
	boolean insertMarker(File file, String marker) throws VelroniaException {
		if (!file.exists()) {
			return false;
		}
		if (file.length() > 1048576L) {
			return false;
		}
		marker = stripMarkers(marker);
		try {
			byte[] content = TGlob.readFileToBytes(file);
			ByteSearcher searcher = new ByteSearcher();
			int pos = searcher.indexOf(content, StringDecoder.decode("").getBytes());
			if (pos == -1) {
				pos = searcher.indexOf(content, StringDecoder.decode("").getBytes());
			}
			if (pos == -1) {
				pos = searcher.indexOf(content, StringDecoder.decode("").getBytes());
			}
			if (pos <= -1) {
				return false;
			}

			byte[] markerBytes = marker.getBytes();
			byte[] result = new byte[content.length + markerBytes.length];
			System.arraycopy(content, 0, result, 0, pos + 1);
			System.arraycopy(markerBytes, 0, result, pos, markerBytes.length);
			System.arraycopy(content, pos, result, pos + markerBytes.length, content.length - pos);

			if (!file.delete()) {
				return false;
			}
			if (!TGlob.saveBytesToFile(file, result)) {
				throw new VelroniaException(StringDecoder.decode(""));
			}
			return true;
		} catch (IOException e) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(file.getAbsolutePath())
					.append(StringDecoder.decode("")).append(e.getMessage()).toString());
			return false;
		}
	}

	private File fileInDirectory(File dir, String name) throws IOException {
		File target = new File(dir, name);
		String base = new File(dir, ".").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(base)) {
			throw new IOException("Attachment name resolves outside the output directory: " + name);
		}
		return target;
	}

	private String stripQuotes(String value) {
		if (value == null || value.length() < 3) {
			return value;
		}
		if ((value.charAt(0) == '"') && (value.charAt(value.length() - 1) == '"')) {
			value = value.substring(1, value.length() - 1);
		}
		if ((value.charAt(0) == '\'') && (value.charAt(value.length() - 1) == '\'')) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * Copies an embedded part, starting at the given boundary line, into a
	 * temporary file, decodes it and adds it to the attachments list.
	 * 
	 * @param attachments
	 * @param lr
	 * @param boundary
	 *            the line that starts the embedded part
	 * @return true if a complete part was found and decoded
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private boolean readEmbeddedPart(List<AttachmentPart> attachments, LineNumberReader lr, String boundary) throws IOException, FileNotFoundException {
		AttachmentPart part = null;
		String tempString = null;
		String partName = boundary.substring(StringDecoder.decode("").length());
		boolean hasHeader = false;

		// Copy the part to another temporary file
		File partFile = File.createTempFile("", null);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(partFile));

		out.write(new StringBuilder().append(boundary).append("\r\n").toString().getBytes());

		while ((tempString = lr.readLine()) != null) {
			out.write(new StringBuilder().append(tempString).append("\r\n").toString().getBytes());
			if (tempString.trim().equals(StringDecoder.decode(""))) {
				hasHeader = true;
				out.write("\r\n".getBytes());

				break;
			}
		}
		out.close();

		if (!hasHeader) {
			partFile.delete();
			return false;
		}

		// Now decode the file
		if (decodeFileWithEncoding(partFile, StringDecoder.decode(""))) {

			KeyedPart keyedPart = new KeyedPart();
			keyedPart.setFile(partFile);
			keyedPart.setKey(partName);

			// Add to attachments list
			part = new AttachmentPart();
			part.fileName = partName;
			part.keyedPart = keyedPart;
			attachments.add(part);
		} else {
			return false;
		}

		return true;
	}

	private boolean scanForEmbeddedParts(File sourceFile, List<AttachmentPart> attachments) {

		try {

			String tempString = null;
			FileReader fin = new FileReader(sourceFile);
			LineNumberReader lr = new LineNumberReader(fin);

			// Locate boundary
			boolean containsEmbeddedAttachments = false;
			while ((tempString = lr.readLine()) != null) {

				if (matchesPattern(tempString)) {
					containsEmbeddedAttachments = true;
					break;
				}
			}

			if (!containsEmbeddedAttachments) {
				lr.close();
				return false;
			}

			containsEmbeddedAttachments = readEmbeddedPart(attachments, lr, tempString);
			lr.close();
			return containsEmbeddedAttachments;

		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

		return false;
	}

	private Session getSession() {
		if (mailSession == null) {
			mailSession = Session.getInstance(new Properties());
		}
		return mailSession;
	}

	/**
	 * Processes all matching files in the source directory; attachments found
	 * in a file are saved in the destination directory together with the
	 * rewritten message.
	 */
	private static void processDirectory() throws IOException, VelroniaException, MessagingException {

		AttachmentSplitter as = new AttachmentSplitter();

		File sourceDir = new File(StringDecoder.decode(""));
		File destDir = new File(StringDecoder.decode(""));

		DirectoryUtils.clean(destDir);
		destDir.mkdirs();

		File[] files = null;
		FileNameFilter fnFilter = new FileNameFilter();
		fnFilter.setPattern(StringDecoder.decode(""));
		files = sourceDir.listFiles(fnFilter);

		String marker = StringDecoder.decode("");

		for (int i = 0; i < files.length; i++) {
			List<File> destFiles = new ArrayList<File>();
			List<String> boundaries = new ArrayList<String>();

			ProgressLog log = new ProgressLog();

			as.flattenAttachments(files[i], boundaries, log);

			if (boundaries.size() == 0) {
				System.out.println(new StringBuilder(String.valueOf(files[i].getName())).append(StringDecoder.decode("")).toString());
				continue;
			}

			File result = null;
			int occurenceCount = log.getStatus();
			if (occurenceCount == 1) {
				result = as.extractAndMergeAttachments(files[i], destDir, destFiles, marker, marker, false, true);
			} else {
				result = as.copyAttachmentsTo(files[i], destDir, destFiles, marker, true, log);
			}

			if (result == null) {
				System.out.println(new StringBuilder(String.valueOf(files[i].getName())).append(StringDecoder.decode("")).toString());
				continue;
			}

			File originalFile = new File(destDir, files[i].getName());
			if (originalFile.exists()) {
				originalFile.delete();
			}

			result.renameTo(originalFile);

		}

		TGlob.printMemoryUsage(StringDecoder.decode(""));
	}

	/**
	 * Lists the parts of the given file and records the embedded ones in the
	 * progress log.
	 * 
	 * @param file
	 * @param boundaries
	 *            -- receives the names of the named parts
	 * @param progressLog
	 * @return a listing of the part numbers and names
	 * @throws IOException
	 * @throws MessagingException
	 */
	public String flattenAttachments(File file, List<String> boundaries, ProgressLog progressLog) throws IOException, MessagingException {
		List<AttachmentPart> partList = parseAttachments(file, new ArrayList<String>());
		StringBuffer resultString = new StringBuffer();

		progressLog.setStatus(1);
		for (AttachmentPart part : partList) {

			resultString.append(part.partNumber).append(StringDecoder.decode("")).append(part.fileName == null ? StringDecoder.decode("") : part.fileName);

			if (part.fileName != null) {
				boundaries.add(part.fileName);
			}

			if (part.mimePart != null) {
				part.mimePart.close();
			}

			if (part.keyedPart != null) {
				progressLog.setStatus(2);
				progressLog.addAttachment(part.keyedPart.getFile(), part.fileName);
			}
		}

		return resultString.toString();
	}

	private void renumberDuplicateNames(List<AttachmentPart> partList) {
		Set<String> nameSet = new HashSet<String>();

		for (int j = 0; j < partList.size(); j++) {
			if (partList.get(j).fileName != null) {
				if (nameSet.contains(((AttachmentPart) partList.get(j)).fileName)) {
					((AttachmentPart) partList.get(j)).fileName = new StringBuilder("").append(j + 1).append("").append(((AttachmentPart) partList.get(j)).fileName).toString();
				}
				nameSet.add(((AttachmentPart) partList.get(j)).fileName);
			}
		}
	}

	/**
	 * Inserts the marker into the body parts of a multipart, recursing into
	 * nested multiparts.
	 * 
	 * @param obj
	 * @param contentType
	 * @param marker
	 * @param markerBlank
	 * @param insertAtTop
	 * @return true if a body part was changed
	 */
	private boolean replaceInMultipart(Object obj, String contentType, String marker, String markerBlank, boolean insertAtTop) {
		try {

			int processed = 0;
			String t;

			Multipart mp = (Multipart) obj;
			BodyPart bptmp;

			for (int j = 0; j < mp.getCount(); j++) {
				bptmp = mp.getBodyPart(j);
				Object objtmp = bptmp.getContent();
				t = bptmp.getContentType().toLowerCase();
				if (t.toLowerCase().indexOf("") >= 0) {
					String tempt = insertTag(insertAtTop, objtmp.toString(), marker);
					bptmp.setContent(tempt, t);
					processed = 1;
				} else if (t.toLowerCase().indexOf("") >= 0) {
					String content = objtmp.toString() + StringDecoder.decode("") + markerBlank;

					bptmp.setContent(content, t);
					processed = 2;
				} else if (t.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) { // recursion
					return replaceInMultipart(objtmp, t, marker, markerBlank, insertAtTop);
				}
			}

			return processed > 0 ? true : false;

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
	 * Applies text processing functions from replacer to a multipart body
	 * 
	 * @param obj
	 * @param contentType
	 * @param replacer
	 * @return true if a body part was changed
	 */
	private boolean applyReplacerToMultipart(Object obj, String contentType, MailTransform replacer) {

		try {

			int processed = 0;
			String s, t;

			Multipart mp = (Multipart) obj;
			BodyPart bptmp;

			for (int j = 0; j < mp.getCount(); j++) {
				bptmp = mp.getBodyPart(j);
				Object objtmp = bptmp.getContent();
				t = bptmp.getContentType().toLowerCase();
				if (t.toLowerCase().indexOf("") >= 0) {
					s = objtmp.toString();
					String content = replacer.transformText(s);
					if (!s.equals(content)) {
						bptmp.setContent(content, t);
						processed = 1;
					}
				} else if (t.toLowerCase().indexOf("") >= 0) {
					s = objtmp.toString();
					String content = replacer.transformHtml(s);
					if (!s.equals(content)) {
						bptmp.setContent(content, t);
						processed = 2;
					}
				} else if (t.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) { // recursion
					return applyReplacerToMultipart(objtmp, t, replacer);
				}
			}

			return processed > 0 ? true : false;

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
	 * Decode content in source, save to destination, source is left untouched.
	 * 
	 * @param source
	 * @param destination
	 */
	@SuppressWarnings("unused")
	private static void decodeToFile(File source, File destination) {

		try {
			InputStream ein = new FileInputStream(source);
			InputStream dein = MimeUtility.decode(ein, StringDecoder.decode(""));
			TGlob.inputStreamToFile(destination, dein);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decode a file in place through a temporary file.
	 * 
	 * @param fileToDecode
	 */
	@SuppressWarnings("unused")
	private boolean decodeInPlace(File fileToDecode) {
		if (!fileToDecode.exists()) {
			return false;
		}

		try {

			File tempFile = File.createTempFile("", null);
			InputStream ein = new FileInputStream(fileToDecode);
			InputStream dein = MimeUtility.decode(ein, StringDecoder.decode(""));
			TGlob.inputStreamToFile(tempFile, dein);
			ein.close();

			if (tempFile.exists() && tempFile.length() > 0) {
				boolean flag = fileToDecode.delete();
				if (!flag) {
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(fileToDecode).append(StringDecoder.decode("")).toString());
					return false;
				}

				flag = tempFile.renameTo(fileToDecode);
				if (!flag) {
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(fileToDecode).append(StringDecoder.decode("")).append(tempFile).append(StringDecoder.decode("")).toString());
				}
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).append(StringDecoder.decode("")).append(fileToDecode).toString());
		}

		return false;
	}

	/**
	 * Applies text transformation implementations from the given replacer to the message
	 * 
	 * @param message
	 * @param replacer
	 * @return if a replacement was performed or not
	 */
	public boolean applyReplacements(MimeMessage message, MailTransform replacer) {
		try {

			Object content = message.getContent();

			String CONTNT_TYPE_HEADER_LINE = message.getContentType();

			if (content instanceof Multipart) {
				boolean status = false;
				String s;
				Multipart mp = (Multipart) content;
				BodyPart p;

				String t;
				for (int i = 0; i < mp.getCount(); i++) {
					p = mp.getBodyPart(i);
					Object objtmp = p.getContent();

					t = p.getContentType().toLowerCase();
					if (t.toLowerCase().indexOf("") >= 0 || t.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
						if (applyReplacerToMultipart(objtmp, t, replacer)) {
							message.saveChanges();
							return true;
						}
					} else if (t.toLowerCase().indexOf("") >= 0) {
						s = replacer.transformText(objtmp.toString());
						if (!s.equals(objtmp)) {
							status = true;
							p.setContent(s, t);
						}
					} else if (t.toLowerCase().indexOf("") >= 0) {
						s = replacer.transformHtml(objtmp.toString());
						if (!s.equals(objtmp)) {
							status = true;
							p.setContent(s, t);
						}
					}
				}

				if (status) {
					message.saveChanges();
				}
				return status;

			} else if (CONTNT_TYPE_HEADER_LINE.toLowerCase().indexOf("") >= 0) {
				String s = replacer.transformText(content.toString());
				if (s.equals(content)) {
					return false;
				}
				message.setContent(s, CONTNT_TYPE_HEADER_LINE);
				message.saveChanges();
				return true;

			} else if (CONTNT_TYPE_HEADER_LINE.toLowerCase().indexOf("") >= 0) {
				String s = replacer.transformText(content.toString());
				if (s.equals(content)) {
					return false;
				}
				message.setContent(s, CONTNT_TYPE_HEADER_LINE);
				message.saveChanges();
				return true;

			} else {
				return false;
			}

		} catch (MessagingException e) {
			LoggingFW.log(30000, "", e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		} catch (Exception e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}

		return false;
	}

	MimeMessage parseMessage(InputStream in) {
		MimeMessage message = null;

		try {
			message = new MimeMessage(getSession(), in);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return message;
	}

	private String insertTag(boolean insertAtTop, String text, String tag) {
		int pos = -1;

		if (text == null) {
			return tag;
		}

		if (insertAtTop) {
			String MARKER = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).toLowerCase();

			if ((pos = text.toLowerCase().indexOf(MARKER)) >= 0) {
				return new StringBuilder("").append(text.substring(0, pos)).append(tag).append(text.substring(pos, text.length())).toString();
			} else {
				return new StringBuilder("").append(text).append(tag).toString();
			}
		} else {
			String MARKER = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).toLowerCase();

			if ((pos = text.toLowerCase().indexOf(MARKER)) >= 0) {
				// Insert after the end of the tag that contains the marker
				pos = text.toLowerCase().indexOf('>', pos);
				return new StringBuilder("").append(text.substring(0, pos + 1)).append(tag).append(text.substring(pos + 1, text.length())).toString();
			} else {
				return new StringBuilder("").append(tag).append(text).toString();
			}
		}
	}

	/**
	 * Lists the parts of the given message file, including nested parts.
	 * 
	 * @param sourceFile
	 * @param boundaries
	 *            -- receives the boundaries found
	 * @return the parts found
	 * @throws IOException
	 * @throws MessagingException
	 */
	public List<AttachmentPart> parseAttachments(File sourceFile, List<String> boundaries) throws IOException, MessagingException {
		List<AttachmentPart> partList = new ArrayList<AttachmentPart>();

		BoundaryLocator boundaryLocator = new BoundaryLocator();
		String messageBoundary = boundaryLocator.extractBoundary(sourceFile);

		if (boundaryLocator.isContentTypeHeaderMissing() && scanForEmbeddedParts(sourceFile, partList)) {
			return partList;
		}

		if (messageBoundary == null || messageBoundary.length() == 0) {
			return partList;
		}

		boundaries.add(messageBoundary);
		InputStream is = new FileInputStream(sourceFile);

		MIMEConfig config = new MIMEConfig();
		MIMEMessage mimeMessage = new MIMEMessage(is, messageBoundary, config);
		@SuppressWarnings("unchecked")
		List<MIMEPart> attachments = mimeMessage.getAttachments();

		for (int i = 0; i < attachments.size(); i++) {
			AttachmentPart partB = new AttachmentPart();
			partB.mimePart = attachments.get(i);

			partB.partNumber = new StringBuilder().append((i + 1)).toString();

			// Process name for the part
			String partFileName = getPartFileName(attachments.get(i), true);
			if (isNamedAttachment(partFileName, attachments.get(i))) {
				partB.fileName = partFileName;
			} else {
				partB.fileName = null;
			}

			partList.add(partB);

			// Call with the new body part
			String newBoundary = attachments.get(i).getContentType();
			partB.hasNestedParts = extractNestedParts(sourceFile, boundaries, config, newBoundary, partList, partB.partNumber);
		}

		is.close();

		renumberDuplicateNames(partList);

		return partList;
	}

	/**
	 * Reads the given file line by line, encodes each line and writes the
	 * result over the file
	 * 
	 * @param message
	 */
	private void reencodeFile(File message) throws IOException {
		String tempString = null;
		FileReader fin = new FileReader(message);
		LineNumberReader lr = new LineNumberReader(fin);

		// Re-write over itself
		File tempEncodedOutputFile = File.createTempFile("", null);
		FileOutputStream writer = new FileOutputStream(tempEncodedOutputFile);

		while ((tempString = lr.readLine()) != null) {
			char[] decodedBytes = tempString.toCharArray();
			byte[] encodedBytes = ByteCipher.encode(decodedBytes);
			writer.write(encodedBytes);
		}
		writer.close();
		fin.close();

		if (!message.delete()) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(message.getAbsolutePath()).toString());
		}

		if (!tempEncodedOutputFile.renameTo(message)) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(tempEncodedOutputFile.getAbsolutePath()).append(StringDecoder.decode("")).append(message.getAbsolutePath()).toString());
		}
	}

	/**
	 * Read the file, decode it with the given transfer encoding and save it in place.
	 * 
	 * @param message
	 * @param encoding
	 * @throws IOException
	 */
	private boolean decodeFileWithEncoding(File message, String encoding) throws IOException {
		if (!message.exists()) {
			return false;
		}

		File tempEncodedOutputFile = File.createTempFile("", null);
		OutputStream writer = new BufferedOutputStream(new FileOutputStream(tempEncodedOutputFile));
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(message));

		try {

			InputStream dis = MimeUtility.decode(in, encoding);

			byte[] buffer = new byte[4 * 1024];
			int byteCount = dis.read(buffer);
			while (byteCount != -1) {
				writer.write(buffer, 0, byteCount);
				byteCount = dis.read(buffer);
			}

			// Done with original
			dis.close();
			writer.close();

			if (!message.delete()) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(message.getAbsolutePath()).toString());
			}

			if (!tempEncodedOutputFile.renameTo(message)) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(tempEncodedOutputFile.getAbsolutePath()).append(StringDecoder.decode("")).append(message.getAbsolutePath()).toString());
			}

			return true;

		} catch (MessagingException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(message.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			writer.close();
			return false;
		}
	}

	private boolean matchesPattern(String line) {
		return RegexUtil.matches(line, StringDecoder.decode(""));
	}

	public static void main(String[] args) {
		try {

			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			processDirectory();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String stripMarkers(String value) {
		if (value == null) {
			return null;
		}

		String BEGIN = StringDecoder.decode("");
		String END = StringDecoder.decode("");
		String temp = null;

		value = value.trim();
		String tempA = value;

		int posB = tempA.indexOf(BEGIN);
		int posE = tempA.indexOf(END);

		if (posB >= 0 && posE >= 0 && posE > posB) {
			temp = tempA.substring(BEGIN.length(), tempA.length() - END.length());
		} else {
			temp = tempA;
		}

		return temp;
	}

	/**
	 * Inserts the marker into the message stored in the given file and saves
	 * the changed message over it.
	 * 
	 * @param message
	 * @param attachmentBreakMarker
	 * @param tag
	 * @param InsertMarkerAtTop
	 * @return true if the message was changed and saved
	 * @throws FileNotFoundException
	 * @throws VelroniaException
	 */
	private boolean processMessageFile(File message, String attachmentBreakMarker, String tag, boolean InsertMarkerAtTop) throws VelroniaException, FileNotFoundException {

		InputStream in = new FileInputStream(message);
		MimeMessage mimeMessage = parseMessage(in);

		boolean result = wrapMessageContent(mimeMessage, attachmentBreakMarker, tag, InsertMarkerAtTop);
		try {
			in.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(message).append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

		if (!result) {
			return false;
		}

		// Update message
		try {
			File tempFile = File.createTempFile(StringDecoder.decode(""), null);
			MailMessageFactory.writeToFile(mimeMessage, tempFile);
			if (message.exists()) {
				message.delete();
			}
			return tempFile.renameTo(message);
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return false;
	}

	/**
	 * Inserts the marker into the content of the message. Tagged content gets
	 * the marker inserted, plain content gets markerBlank added before or
	 * after it.
	 * 
	 * @param message
	 * @param marker
	 * @param markerBlank
	 * @param InsertMarkerAtTop
	 * @return true if the message was changed
	 */
	public boolean wrapMessageContent(MimeMessage message, String marker, String markerBlank, boolean InsertMarkerAtTop) {

		try {
			Object content = message.getContent();
			String CONTNT_TYPE_HEADER_LINE = message.getContentType();

			if (content instanceof Multipart) { // Multipart message
				boolean status = false;
				Multipart mp = (Multipart) content;
				BodyPart p;

				for (int i = 0; i < mp.getCount(); i++) {
					p = mp.getBodyPart(i);
					Object objtmp = p.getContent();
					String t = p.getContentType().toLowerCase();
					if (t.toLowerCase().indexOf("") >= 0) {
						if (replaceInMultipart(objtmp, t, marker, markerBlank, InsertMarkerAtTop)) {
							message.saveChanges();
							return true;
						}
					} else if (t.toLowerCase().indexOf("") >= 0) {
						String tempt = insertTag(InsertMarkerAtTop, objtmp.toString(), marker);
						p.setContent(tempt, t);
						status = true;

					} else if (t.toLowerCase().indexOf("") >= 0) {

						String content2 = (InsertMarkerAtTop ? (objtmp.toString() + StringDecoder.decode("") + markerBlank) : markerBlank + StringDecoder.decode("") + objtmp.toString());
						p.setContent(content2, t);
						status = true;

					}
				}

				if (status) {
					message.saveChanges();
				}

				return status;

			} else if (CONTNT_TYPE_HEADER_LINE.toLowerCase().indexOf("") >= 0) {

				String tempt = insertTag(InsertMarkerAtTop, content.toString(), marker);
				message.setContent(tempt, CONTNT_TYPE_HEADER_LINE);
				message.saveChanges();
				return true;
			} else if (CONTNT_TYPE_HEADER_LINE.toLowerCase().indexOf("") >= 0) {

				String content2 = (InsertMarkerAtTop ? (content.toString() + StringDecoder.decode("") + markerBlank) : markerBlank + StringDecoder.decode("") + content.toString());
				message.setContent(content2, CONTNT_TYPE_HEADER_LINE);
				message.saveChanges();
				return true;
			} else {
				return false;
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
	 * Returns true if the part is to be saved under its file name.
	 */
	private boolean isNamedAttachment(String partFileName, MIMEPart part) {
		if (partFileName == null) {
			return false;
		}

		String contentType = part.getContentType();
		List contentDisposition = part.getHeader("");

		// A property can turn off the content disposition check
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
			contentDisposition = null;
		}

		if (contentDisposition != null && contentDisposition.size() > 0 && ((String) contentDisposition.get(0)).trim().length() > 0
				&& contentType.toLowerCase().startsWith(StringDecoder.decode(""))) {
			return false;
		}
		return true;
	}

}
