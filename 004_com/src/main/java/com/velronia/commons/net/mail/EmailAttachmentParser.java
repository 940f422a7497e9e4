package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.fileio.FileCopier;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.KmpMatcher;
import com.velronia.commons.util.Base64FileUtils;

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

public class EmailAttachmentParser {

	private static final String EMPTY = "";
	private static final String LOG_TAG = "EmailAttachmentParser";

	private static Session cachedSession = null;

	public EmailAttachmentParser() {
	}

	private void rebuildMessageWithAttachment(File mailMessageFile, String content, String charset, boolean convertToAttachment, boolean at) throws IOException, MessagingException {
		if( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ){
			try{
				if( insertTextIntoMessageFile(mailMessageFile, content, charset, at) )
					return;
			}catch (VelroniaException se) {
				LoggingFW.log(40000, this, se.getMessage(), se);
				throw new IOException(se.getMessage());
			}
		}
		FileInputStream fis = new FileInputStream(mailMessageFile);
		MimeMessage msg = parseMessage(fis);

		// MimeMessage handles line folding. So, stop messing around and use
		// this.
		// 
		MimeMessage rebuiltMsg = new MimeMessage(getMailSession());

		// Add the content back
		// 
		MimeBodyPart msgBP = new MimeBodyPart();
		msgBP.setContent(msg.getContent(), msg.getContentType());


		// Create the attachment
		//
		MimeBodyPart attachmentBP = new MimeBodyPart();
		File tempAttachmentFile = null;
		if (convertToAttachment) {
			tempAttachmentFile = File.createTempFile(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
			TGlob.saveToFile(tempAttachmentFile, content);
			attachmentBP.attachFile(tempAttachmentFile);

			// The disposition is set to "inline" only when the property asks for it
			//
			if(System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))){
				attachmentBP.setDisposition("inline");
			}

			attachmentBP.setHeader("Content-Type", new StringBuilder(StringDecoder.decode("")).append(tempAttachmentFile.getName()).toString());
		}else {
			attachmentBP.setContent(content, "text/html");
			attachmentBP.setHeader("Content-Disposition", System.getProperty(StringDecoder.decode(""), "inline"));
		}

		// Add both Mime body parts
		//
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(msgBP);
		multipart.addBodyPart(attachmentBP);

		for (Enumeration<?> e = msg.getAllHeaderLines(); e.hasMoreElements();) {
			String nextLine = (String) e.nextElement();
			rebuiltMsg.addHeaderLine(nextLine);
		}
		rebuiltMsg.setContent(multipart);
		rebuiltMsg.saveChanges();

		// Write reconstructed message file
		//
		File temp = new File(mailMessageFile + StringDecoder.decode(""));
		FileOutputStream fos = new FileOutputStream(temp);
		rebuiltMsg.writeTo(fos);
		fos.close();
		fis.close();

		// Delete original msg file and copy the temp. one into it
		//
		mailMessageFile.delete();
		if (tempAttachmentFile != null)
			tempAttachmentFile.delete();
		temp.renameTo(mailMessageFile);

	}

	/**
	 * We don't know if this part should be considered extra attachment or is
	 * part of the message itself. Suppose a message contains jpg, gif, etc.
	 * images. They most likely will have "CID" header as well as regular
	 * attachments. However, regular attachments will not have this header. To
	 * make this decision, we base our decision on this header.
	 */
	private boolean isRegularAttachment(String name, MIMEPart mimePart) {
		if (name == null)
			return false;

		String type = mimePart.getContentType();
		List<String> cids = mimePart.getHeader("Content-ID");
		boolean ignoreCIDs = System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""));
		if (ignoreCIDs)// When set, parts with a Content-ID are treated as regular attachments
			cids = null;
		if (cids != null && cids.size() > 0 && cids.get(0).trim().length() > 0 && type.toLowerCase().startsWith(StringDecoder.decode(""))) {
			// cids exist --> neither an attachment nor text given by the user
			return false;
		}
		return true;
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

				}else if (contentType.indexOf(StringDecoder.decode("")) >= 0) {

					return applyFilterToParts(content, contentType, escaper);
				}
			}

			if( flag > 0)
				return true;

		}catch (MessagingException e) {
			LoggingFW.log(40000, LOG_TAG, e.getMessage(), e);
		}catch (IOException e) {
			LoggingFW.log(40000, LOG_TAG, e.getMessage(), e);
		}catch (Exception e) {
			LoggingFW.log(40000, LOG_TAG, e.getMessage(), e);
		}
		return false;
	}
	private boolean insertTextIntoMessageFile(File file, String content, String contentType, boolean atLast) throws VelroniaException, FileNotFoundException {
		FileInputStream fis = new FileInputStream(file);
		MimeMessage mm = parseMessage(fis);

		boolean flag = insertTextIntoMessage(mm, content, contentType, atLast);
		try {
			fis.close();
		}catch (IOException e1) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(file).append(StringDecoder.decode("")).append(e1.getMessage()).toString());
		}
		if( flag == false)
			return flag;

		// Write reconstructed message file
		// 
		try{
			File temp = File.createTempFile(StringDecoder.decode(""), null);
			MimeParser.writeMessageTo(mm, temp);

			// Delete original msg file and copy the temp. one into it
			//
			if(file.exists() )
				file.delete();
			return temp.renameTo(file);

		}catch (IOException ioe) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(ioe.getMessage()).toString());
		}catch (MessagingException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return false;
	}
	public boolean insertTextIntoMessage(MimeMessage msg, String content, String contentType, boolean atLast) {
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

					if (subType2.indexOf("multipart/alternative") >= 0) {
						if (insertTextIntoParts(content2, subType2, content, contentType, atLast) == true) {
							msg.saveChanges();
							return true;
						}

					}else if (subType2.indexOf("text/html") >= 0) {

						String newBody = content2.toString();
						newBody = insertTextAtMarker(atLast, newBody, content);
						bodyPart.setContent(newBody, subType2);
						flag = true;

					}else if (subType2.indexOf("text/plain") >= 0) {

						// Add the text after or before the existing body
						//
						String newBody;
						if (atLast)
							newBody = content2.toString() + StringDecoder.decode("") + contentType;
						else
							newBody = contentType + StringDecoder.decode("") + content2.toString();
						bodyPart.setContent(newBody, subType2);

						flag = true;
					}
				}

				if (flag == true) {
					msg.saveChanges();
					return true;
				}

			}else if (subType.toLowerCase().indexOf("text/html") >= 0) {

				String newBody = msgObject.toString();
				newBody = insertTextAtMarker(atLast, newBody, content);
				msg.setContent(newBody, subType);
				msg.saveChanges();
				return true;

			}else if (subType.toLowerCase().indexOf("text/plain") >= 0) {

				// Add the text after or before the existing body
				//
				String newBody = "";
				if (atLast)
					newBody = msgObject.toString() + StringDecoder.decode("") + contentType;
				else
					newBody = contentType + StringDecoder.decode("") + msgObject.toString();
				msg.setContent(newBody, subType);
				msg.saveChanges();
				return true;
			}

		}catch (MessagingException e) {
			LoggingFW.log(40000, LOG_TAG, e.getMessage(), e);
		}catch (IOException e) {
			LoggingFW.log(40000, LOG_TAG, e.getMessage(), e);
		}catch (Exception e) {
			LoggingFW.log(40000, LOG_TAG, e.getMessage(), e);
		}
		return false;
	}
	/**
	 * A file may contain several messages OR it may simply contain a
	 * concatenation of binary files. This method scans the file for the
	 * first boundary line and reads the section that follows it into the
	 * given list.
	 */
	private boolean scanFileForSections(File file, List<MailPart> mailParts) {

		try {

			FileReader fr = new FileReader(file);
			LineNumberReader lnr = new LineNumberReader(fr);

			// Search file for the first boundary
			//
			String line;
			while ((line = lnr.readLine()) != null) {
				if (isBoundaryLine(line)) {
					boolean success = readSectionIntoList(mailParts, lnr, line);
					lnr.close();
					return success;
				}
			}
			lnr.close();

		}catch (IOException ioe) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(ioe.getMessage()).toString());
			return false;
		}

		return false;
	}
	private File copyUntilBoundaryAndAppend(File msgFile, String aContent) throws FileNotFoundException, IOException {
		FileReader fr = new FileReader(msgFile);
		LineNumberReader lnr = new LineNumberReader(fr);
		String line;

		File result = File.createTempFile(EMPTY, null);
		PrintWriter pw = new PrintWriter(result);

		boolean emptyLineFound = true;
		while ((line = lnr.readLine()) != null) {
			if (isBoundaryLine(line))
				break;

			// Before the first blank line, write one extra line
			//
			if (line.trim().length() == 0 && emptyLineFound) {
				emptyLineFound = false;
				pw.println(StringDecoder.decode(""));
			}

			pw.println(line);
		}
		pw.println(aContent);
		lnr.close();
		pw.close();

		return result;
	}
	private boolean isBoundaryLine(String line) {
		return RegexUtil.containsPattern(line, StringDecoder.decode(""));
	}
	public File extractAttachments(File mailMessageFile, File tempDestDir, List<File> tempDestFileList, String aContent, String aCharset, boolean convertToAttachment, boolean append) throws IOException, MessagingException {

		// Regular (non-attachment) parts are never saved separately
		//
		boolean saveRegularParts = false;

		// Get the list of attachment objects
		//
		List<String> boundaries = new ArrayList<String>();
		List<MailPart> mailParts = parseAttachments(mailMessageFile, boundaries);

		// Found no attachment
		//
		if (boundaries.size() == 0)
			return null;

		for(Iterator<MailPart> i = mailParts.iterator();i.hasNext();){
			MailPart filePart = i.next();

			if (filePart.charsetName != null) {
				File destFile = resolveInDir(tempDestDir, filePart.charsetName);
				filePart.mimePart.moveTo(destFile);// include writing

				filePart.mimePart.close();

				// Decode the transfer encoding so the file is saved in its
				// original format
				//
				List<String> encodedList = filePart.mimePart.getHeader("Content-Transfer-Encoding");
				if (encodedList != null && encodedList.size() > 0 && encodedList.get(0) != null)
					decodeTransferEncoding(destFile, encodedList.get(0));

				tempDestFileList.add(destFile);
				continue;
			}else {
				if (saveRegularParts && !filePart.modified) {
					File f = new File(tempDestDir, new StringBuilder(StringDecoder.decode("")).append(filePart.label).append(StringDecoder.decode("")).toString());
					filePart.mimePart.moveTo(f);
				}


			}
			filePart.mimePart.close();
		}

		// Finally, combine it all
		// 
		File mergedFile = writeMergedFile(mailMessageFile, mailParts, boundaries);
		if (aContent != null && aContent.length() > 0)
			rebuildMessageWithAttachment(mergedFile, aContent, aCharset, convertToAttachment, append);
		return mergedFile;
	}
	private boolean insertTextIntoParts(Object msgObject, String contentType, String content, String subType, boolean atLast) {
		try {

			Multipart mp = (Multipart) msgObject;
			int flag = 0;
			for (int i = 0; i < mp.getCount(); i++) {

				// Retrieve parts
				//
				final BodyPart bodyPart = mp.getBodyPart(i);
				final Object content2 = bodyPart.getContent();
				final String subType2 = bodyPart.getContentType().toLowerCase();

				if (subType2.indexOf("text/html") >= 0) {

					String newBody = content2.toString();
					newBody = insertTextAtMarker(atLast, newBody, content);
					bodyPart.setContent(newBody, subType2);
					flag = 1;
				}else if( subType2.indexOf("text/plain") >= 0 ){

					// Plain text is always added after the existing body
					//
					String newBody = content2.toString() + StringDecoder.decode("") + subType;
					bodyPart.setContent(newBody, subType2);
					flag = 2;
				}else if (subType2.indexOf(StringDecoder.decode("")) >= 0) {

					return insertTextIntoParts(content2, subType2, content, subType, atLast);
				}
			}

			if( flag > 0){
				return true;
			}
		}catch (MessagingException e) {
			LoggingFW.log(40000, LOG_TAG, e.getMessage(), e);
		}catch (IOException e) {
			LoggingFW.log(40000, LOG_TAG, e.getMessage(), e);
		}catch (Exception e) {
			LoggingFW.log(40000, LOG_TAG, e.getMessage(), e);
		}

		return false;
	}
	private String getAttachmentFileName(MIMEPart filePart, boolean decode) {

		List<String> headers = filePart.getHeader("Content-Disposition");
		String fileName = null;		
		try {

			if (headers == null || headers.size() == 0) {
			// The bodies of embedded mail messages don't have a
			// Content-Disposition header but they may have a name parameter
			// in the Content-Type header
				fileName = null;
			}else {
				ContentDisposition disposition = new ContentDisposition(headers.get(0));
				fileName = disposition.getParameter("filename");
			}

			// Since the email bodies dont have a content disposition associated
			// with them.. deal with them as follows
			//
			if (fileName == null) {
				headers = filePart.getHeader("Content-Type");
				if (headers == null || headers.size() == 0) {
					fileName = null;// we've tried enough
				}else {
					ContentType ct = new ContentType(headers.get(0));
					fileName = ct.getParameter("name");

					// Embedded messages without a name get a random one
					//
					if (fileName == null) {
						if (ct.match("message/rfc822"))
							fileName = new StringBuilder(StringDecoder.decode("")).append(TGlob.getARandomCharsOnly(8)).append(StringDecoder.decode("")).toString();
					}
				}
			}

			// Decode encoded file names
			// 
			if (fileName != null && decode)
				fileName = MimeUtility.decodeText(fileName);

			return fileName;

		}catch (ParseException pe) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(pe.getMessage()).toString());
		}catch (UnsupportedEncodingException uee) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(uee.getMessage()).toString());
		}
		return null;
	}
	/**
	 * Resolves the given file name against the given directory and makes sure
	 * the result lies within that directory.
	 */
	private File resolveInDir(File dir, String name) throws IOException {
		File file = new File(dir, name);
		java.nio.file.Path basePath = new File(dir, EMPTY).getCanonicalFile().toPath();
		java.nio.file.Path filePath = file.getCanonicalFile().toPath();
		if (!filePath.startsWith(basePath) || filePath.equals(basePath))
			throw new IOException("File name resolves outside of the directory: " + name);
		return file;
	}
	private boolean listContains(List<String> list, String aString) {
		for (Iterator<String> i = list.iterator();i.hasNext();) {
			String s = i.next();
			if( aString.equals(EMPTY + s) == true)
				return true;
		}
		return false;
	}
	/**
	 * Inserts the given text into the file at the first position found by the
	 * matcher.
	 */
	boolean insertStringIntoFile(File inputHtmlPageFile, String htmlText) throws VelroniaException {
		if (!inputHtmlPageFile.exists())
			return false;

		if (inputHtmlPageFile.length() > 1024 * 1024)// Mega bytes :)
			return false;

		htmlText = stripEnclosingMarkers(htmlText);
		try {
			byte[] desiredFileContent = TGlob.readFileToBytes(inputHtmlPageFile);
			KmpMatcher kmpMatcher = new KmpMatcher();
			int pos = -1;

			pos = kmpMatcher.indexOf(desiredFileContent, StringDecoder.decode("").getBytes());

			if (pos == -1)
				pos = kmpMatcher.indexOf(desiredFileContent, StringDecoder.decode("").getBytes());

			if (pos == -1)
				pos = kmpMatcher.indexOf(desiredFileContent, StringDecoder.decode("").getBytes());

			if (pos <= -1)
				return false;

			// Add to the byte array, then we can write to the new file
			// 
			byte[] newFileContent = new byte[desiredFileContent.length + htmlText.getBytes().length];
			{
				byte[] contentBytes = htmlText.getBytes();
				System.arraycopy(desiredFileContent, 0, newFileContent, 0, pos + 1);
				System.arraycopy(contentBytes, 0, newFileContent, pos, contentBytes.length);
				System.arraycopy(desiredFileContent, pos, newFileContent, pos + contentBytes.length, desiredFileContent.length - pos);
			}
			boolean deleted = inputHtmlPageFile.delete();
			if (!deleted)
				return false;

			boolean success = TGlob.saveBytesToFile(inputHtmlPageFile, newFileContent);
			if (!success)
				throw new VelroniaException(StringDecoder.decode(""));

			return success;

		}catch (IOException e) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(inputHtmlPageFile.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			return false;
		}
	}
	public static void main(String[] args) {
		try {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			processDirectory();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies the message up to the first boundary line, appends the given
	 * content and copies the collected attachment entries into the destination
	 * directory.
	 */
	public File extractAttachmentsToDir(File mailMessageFile, File tempDestDir, List<File> tempDestFileList, String aContent, boolean convertToAttachment, ContentType2 aContentType) {
		try {
			mailMessageFile = copyUntilBoundaryAndAppend(mailMessageFile, aContent);
			List<?> entries = aContentType.getEntries();
			for (int i = 0; i < entries.size(); i++) {
				AttachmentEntry entry = (AttachmentEntry) entries.get(i);
				File destFile = resolveInDir(tempDestDir, entry.getFileName());
				if (!FileCopier.getInstance().copy(entry.getFile(), destFile)) {
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(entry.getFile()).append(StringDecoder.decode("")).append(destFile).toString());
					return null;
				}
			}
			return mailMessageFile;
		}catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			return null;
		}
	}
	private void renameDuplicateNames(List<MailPart> mailParts) {
		// Prefix repeated file names with the part's 1-based index
		//
		Set<String> set = new HashSet<String>();
		for( int i = 0 ; i < mailParts.size() ; i++ ) {
			if( mailParts.get(i).charsetName != null ) {
				if( set.contains(mailParts.get(i).charsetName) ){
					mailParts.get(i).charsetName = new StringBuilder().append(i + 1).append(EMPTY).append(mailParts.get(i).charsetName).toString();
				}
				set.add(mailParts.get(i).charsetName);
			}
		}
	}
	private void decodeBase64File(File aFile) throws IOException {
		FileReader fr = new FileReader(aFile);
		LineNumberReader lnr = new LineNumberReader(fr);
		File temp = File.createTempFile("base64", null);
		FileOutputStream fos = new FileOutputStream(temp);
		String line;
		while ((line = lnr.readLine()) != null) {
			byte[] decodedBytes = Base64FileUtils.decode(line.toCharArray());
			fos.write(decodedBytes);
		}
		fos.close();
		fr.close();
		if (!aFile.delete())
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(aFile.getAbsolutePath()).toString());

		if (!temp.renameTo(aFile))
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(temp.getAbsolutePath()).append(StringDecoder.decode("")).append(aFile.getAbsolutePath()).toString());
	}
	/**
	 * Parses the given mail message file and builds objects that can be used
	 * later for either merging the parts into a larger file, or extracting each
	 * part separately. Every boundary found is added to the given list.
	 */
	public List<MailPart> parseAttachments(File mailMessageFile, List<String> boundaries) throws IOException, MessagingException {

		final List<MailPart> mailParts = new ArrayList<MailPart>();

		BoundaryLocator boundaryLocator = new BoundaryLocator();
		String boundary = boundaryLocator.extractBoundary(mailMessageFile);

		// This particular method should be called AFTER all calls to 
		// BoundaryLocator have been invoked.
		// 
		if( boundaryLocator.isContentTypeHeaderMissing() &&
				scanFileForSections(mailMessageFile, mailParts) )
			return mailParts;

		if (boundary == null || boundary.length() == 0)// found nothing
			return mailParts;

		boundaries.add(boundary);

		// Get the list of attachments
		// 
		InputStream is = new FileInputStream(mailMessageFile);
		MIMEConfig config = new MIMEConfig();
		MIMEMessage message = new MIMEMessage(is, boundary, config);

		List<MIMEPart> attList = message.getAttachments();
		for (int i = 0; i < attList.size(); i++) {

			// Add each MIMEPart into its MailPart counterpart
			// 
			MailPart mailPart = new MailPart();
			mailPart.mimePart = attList.get(i);
			mailPart.label = new StringBuilder().append(i+1).toString();// 1-based index

			String fileName = getAttachmentFileName(attList.get(i), true);

			// Some mail messages contain inline images. These images should NOT
			// be considered as attachment since they are part of the mail message.
			//
			if (isRegularAttachment(fileName, attList.get(i)))
				mailPart.charsetName = fileName;
			else {
				mailPart.charsetName = null;// not a true attachment
			}

			mailParts.add(mailPart);

			mailPart.modified = parseNestedParts( 
					mailMessageFile, boundaries, config, 
					attList.get(i).getContentType(), 
					mailParts, mailPart.label);

		}

		is.close();

		renameDuplicateNames(mailParts);
		return mailParts;
	}
	/**
	 * Gets a list of attachments inside the given message. The names of the
	 * attachments are added to the given list.
	 */
	public String listAttachmentNames(File mailMessageFile, List<String> boundaries, ContentType2 aContentType) throws IOException, MessagingException {

		// To get parts
		// 
		final List<MailPart> mailParts = parseAttachments(mailMessageFile, new ArrayList<String>());

		StringBuffer sb = new StringBuffer();
		aContentType.setMode(1);
		for(Iterator<MailPart> i = mailParts.iterator();i.hasNext();){

			MailPart mailPart = i.next();
			sb.append(mailPart.label).append(StringDecoder.decode("")).append((mailPart.charsetName == null) ? StringDecoder.decode("") : mailPart.charsetName);
			if( mailPart.charsetName != null )
				boundaries.add(mailPart.charsetName);

			if( mailPart.mimePart != null )
				mailPart.mimePart.close();

			if( mailPart.holder != null ){
				aContentType.setMode(2);
				aContentType.addEntry(mailPart.holder.getFile(), mailPart.charsetName);
			}
		}

		return sb.toString();
	}
	/**
	 * Ask for the singleton session instance. If one doesn't exist, it's created
	 */
	private Session getMailSession() {
		if (cachedSession == null)
			cachedSession = Session.getInstance(new Properties());
		return cachedSession;
	}
	/**
	 * Reads the section that starts at the given boundary line into a temporary
	 * file. Only if the closing line is found is the section decoded and added
	 * to the list.
	 */
	private boolean readSectionIntoList(List<MailPart> mailParts, LineNumberReader lnr, String currentBoundary) throws IOException, FileNotFoundException {

		String line;
		String sectionName = currentBoundary.substring(StringDecoder.decode("").length());

		// Read till the next Boundary Marker
		// 
		File temp = File.createTempFile(EMPTY, null);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(temp));
		os.write(new StringBuilder(String.valueOf(currentBoundary)).append("\r\n").toString().getBytes());

		boolean boundaryFound = false;
		while ((line = lnr.readLine()) != null) {
			os.write(new StringBuilder(String.valueOf(line)).append("\r\n").toString().getBytes());
			if (line.trim().equals(StringDecoder.decode(""))) {
				os.write("\r\n".getBytes());
				boundaryFound = true;
				break;
			}
		}
		os.close();
		if (!boundaryFound) {
			temp.delete();
			return false;
		}

		// Decode the file, so when it's later extracted into the proper file
		// name, it's in plain form
		// 
		if (decodeTransferEncoding(temp, StringDecoder.decode(""))) {

			// Add the file part for later processing
			//
			Attachment holder = new Attachment();
			holder.setFile(temp);
			holder.setName(sectionName);

			MailPart mailPart = new MailPart();
			mailPart.charsetName = sectionName;
			mailPart.holder = holder;
			mailParts.add(mailPart);

			return true;
		}
		return false;
	}
	/**
	 * This is called when the boundary header exists in a string of the form
	 * 
	 * Content-Type: multipart/related;
	 * boundary="----=_NextPart_000_00EF_01C71477.28727AB0"
	 * 
	 * and there's no certainty that it is enclosed in quotes or anything
	 */
	private String extractBoundary(String boundaryPattern) {
		String result = RegexUtil.extractWithParam(boundaryPattern, StringDecoder.decode(""), 1, 2);
		if (result == null || result.trim().length() == 0)
			result = RegexUtil.extractWithParam(boundaryPattern, StringDecoder.decode(""), 1, 2);
		return stripQuotes(result);
	}
	/**
	 * This method updates the file given based on the encoding specified
	 */
	private boolean decodeTransferEncoding(File destFile, String encoding) throws IOException {
		if (!destFile.exists())
			return false;
		// Decode the content (attachment/subpart) before writing it
		// We don't want base64 stuff to be there.
		//
		File temp = File.createTempFile("base64", null);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(temp));
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(destFile));
		try {
			InputStream decodedBis = MimeUtility.decode(bis, encoding);// decode the content first
			byte[] data = new byte[4096];
			for (int size = decodedBis.read(data); size != -1; size = decodedBis.read(data))
				os.write(data, 0, size);
			decodedBis.close();
			os.close();

			if (!destFile.delete())
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(destFile.getAbsolutePath()).toString());

			if (!temp.renameTo(destFile))
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(temp.getAbsolutePath()).append(StringDecoder.decode("")).append(destFile.getAbsolutePath()).toString());
			return true;

		}catch (MessagingException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(destFile.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			os.close();
		}

		return false;
	}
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
							subType2.indexOf(StringDecoder.decode("")) >= 0) {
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
			LoggingFW.log(30000, LOG_TAG, e.getMessage(), e);
		}catch (IOException e) {
			LoggingFW.log(40000, LOG_TAG, e.getMessage(), e);
		}catch (Exception e) {
			LoggingFW.log(40000, LOG_TAG, e.getMessage(), e);
		}
		return false;
	}
	private static void processDirectory() throws IOException, VelroniaException, MessagingException {

		EmailAttachmentParser emailAttachmentParser = new EmailAttachmentParser();

		File inputDir = new File(StringDecoder.decode(""));
		
		File tempDestDir = new File(StringDecoder.decode(""));
		FileUtil.deleteDirectory(tempDestDir);
		tempDestDir.mkdirs();

		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(StringDecoder.decode(""));
		File[] files = inputDir.listFiles(filter);

		String content = StringDecoder.decode("");
		for (int i = 0; i < files.length; i++) {
			List<File> tempDestFileList = new ArrayList<File>();
			List<String> boundaryLabels = new ArrayList<String>();
			ContentType2 aContentType = new ContentType2();
			emailAttachmentParser.listAttachmentNames(files[i], boundaryLabels, aContentType);
			if( boundaryLabels.size() == 0 ) {
				System.out.println(new StringBuilder(files[i].getName()).append(StringDecoder.decode("")).toString());
				continue;
			}
			
			File mergedFile = null;
			if( aContentType.getMode() == 1 ){
				mergedFile = emailAttachmentParser.extractAttachments(files[i], tempDestDir, tempDestFileList, content, content, false, true);
			}else{
				mergedFile = emailAttachmentParser.extractAttachmentsToDir(files[i], tempDestDir, tempDestFileList, content, true, aContentType);
			}
			if( mergedFile == null ){
				System.out.println(new StringBuilder(files[i].getName()).append(StringDecoder.decode("")).toString());
				continue;
			}
			
			File mergedFileToKeep = new File(tempDestDir, files[i].getName());
			if( mergedFileToKeep.exists() ) mergedFileToKeep.delete();
			mergedFile.renameTo( mergedFileToKeep );// new mail message
		}
		TGlob.printMemoryUsage(StringDecoder.decode(""));
	}
	/**
	 * Removes the enclosing head and tail markers from the given text when
	 * both are present.
	 */
	private String stripEnclosingMarkers(String htmlText) {
		if (htmlText == null)
			return null;
		final String headMarker = StringDecoder.decode("");
		final String tailMarker = StringDecoder.decode("");
		String tempTrimmed = htmlText.trim();
		htmlText = tempTrimmed;
		int headMarkerPos = tempTrimmed.indexOf(StringDecoder.decode(""));
		int tailMarkerPos = tempTrimmed.indexOf(StringDecoder.decode(""));
		if (headMarkerPos >= 0 && tailMarkerPos >= 0 && tailMarkerPos > headMarkerPos) {
			htmlText = htmlText.substring(StringDecoder.decode("").length(), (htmlText.length() - StringDecoder.decode("").length()));
		}
		return htmlText;
	}
	/**
	 * Writes the message without the parts that were extracted as attachments
	 * into a new temporary file.
	 */
	private File writeMergedFile(File mailMessageFile, List<MailPart> mailParts, List<String> boundaries) throws IOException {
		FileReader fr = new FileReader(mailMessageFile);
		LineNumberReader lnr = new LineNumberReader(fr);

		// Write the extracted part to the "full file"
		// 
		File finalFile = File.createTempFile(StringDecoder.decode(""), null);
		FileOutputStream fos = new FileOutputStream(finalFile);

		String line;
		int partIndex = -1;
		boolean saveLine = true;
		boolean appendNewLine = true;
		String EOLChars = "\r\n";
		while ((line = lnr.readLine()) != null) {

			//
			// If line == label, then we should copy its accompanying part
			//
			if (listContains(boundaries, line)) {
				partIndex++;

				if (partIndex < mailParts.size() && mailParts.get(partIndex).charsetName != null) {
					// 
					// Remove all
					// 
					saveLine = false;
					continue;
				}
				saveLine = true;

			}
			if (saveLine == false)
				continue;
			if (partIndex >= 0)
				appendNewLine = false;

			fos.write(line.getBytes());
			fos.write(EOLChars.getBytes());
		}
		fr.close();


		if (appendNewLine) {
			fos.write((StringDecoder.decode("") + boundaries.get(0) + EOLChars + StringDecoder.decode("") + EOLChars + EOLChars + EOLChars).getBytes());
		}

		fos.write((StringDecoder.decode("") + boundaries.get(0) + EMPTY + EOLChars).getBytes());
		fos.close();
		finalFile.deleteOnExit();
		return finalFile;

	}
	/**
	 * Takes the given String stream and converts it into a MiME Message
	 */
	MimeMessage parseMessage(InputStream is) {
		MimeMessage msg = null;
		try {
			msg = new MimeMessage(getMailSession(), is);
		}catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return msg;
	}
	private static void decodeFileTo(File sourceFile, File destFile) {
		try {
			TGlob.inputStreamToFile(destFile, MimeUtility.decode(new FileInputStream(sourceFile), StringDecoder.decode("")));
		}catch (IOException e) {
			e.printStackTrace();
		}catch (MessagingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Check for attachments in the body part with the given content type
	 * <br>If there are, then parse, otherwise, ignore
	 * 
	 * @return true if the content type carried a boundary and was parsed
	 */
	private boolean parseNestedParts(File mailMessageFile, List<String> boundaries, MIMEConfig config, String contentType, List<MailPart> mailParts, String label) throws IOException {
		
		contentType = extractBoundary(contentType);
		if( contentType != null && contentType.length() > 0 ){

			boundaries.add(contentType);
			InputStream is = new FileInputStream(mailMessageFile);
			MIMEMessage message = new MIMEMessage(is, contentType, config);

			// Get the list of attachments
			//
			List<MIMEPart> attList = message.getAttachments();
			for (int i = 0; i<attList.size(); i++) {

				// Add each MIMEPart into its MailPart counterpart
				//
				MailPart mailPart = new MailPart();
				mailPart.mimePart = attList.get(i);
				mailPart.label = new StringBuilder(String.valueOf(label)).append(EMPTY).append(i + 1).toString();

				String fileName = getAttachmentFileName(attList.get(i), true);

				// Some mail messages contain inline images. These images should
				// NOT be considered as independt attachment since
				// they are part of the mail message --> they are enclosed with
				// content id. So we'll ignore them.
				//
				if (isRegularAttachment(fileName, attList.get(i)))
					mailPart.charsetName = fileName;
				else
					mailPart.charsetName = null;// not a true attachment

				mailParts.add(mailPart);

				// Does this part have nested
				// parts? If so, parse & load to the list
				//
				mailPart.modified = parseNestedParts( 
						mailMessageFile, boundaries, config, 
						attList.get(i).getContentType(), 
						mailParts, mailPart.label);
			}
			is.close();
			return true;
		}
		
		return false;
	}
	private boolean decodeFileInPlace(File destFile) {

		if (!destFile.exists())
			return false;
		try {
			File temp = File.createTempFile(EMPTY,null);
			InputStream is = new FileInputStream(destFile);			
			TGlob.inputStreamToFile(temp, MimeUtility.decode(is, StringDecoder.decode("")));
			is.close();

			// ONLY if everything worked properly, shall it continue
			// 
			if( ! temp.exists() || temp.length() <= 0)
				return false;
			
			if( ! destFile.delete()) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(destFile).append(StringDecoder.decode("")).toString());
				return false;
			}

			if (!temp.renameTo(destFile))
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(destFile).append(StringDecoder.decode("")).append(temp).append(StringDecoder.decode("")).toString());
			return true;// not a fatal error

		}catch (Exception e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).append(StringDecoder.decode("")).append(destFile).toString());
		}
		return false;
	}
	/**
	 * Removes enclosing double or single quotes from the given string
	 */
	private String stripQuotes(String str) {
		if (str == null || str.length() < 3)
			return str;
		if (str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"')
			str = str.substring(1, str.length() - 1);
		if (str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'')
			str = str.substring(1, str.length() - 1);
		return str;
	}
	/**
	 * Insert the given engine's code at the marker inside the given string
	 * 
	 * @param atLast
	 * @param body
	 * @param engineCode
	 * @return the body with the code inserted
	 */
	private String insertTextAtMarker(boolean atLast, String body, String engineCode) {
		boolean append = atLast;
		if (body == null)
			return engineCode;

		if (append) {
			String marker = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			marker = marker.toLowerCase();

			String lower = body.toLowerCase();
			int pos = -1;
			pos = lower.indexOf(marker);// search for the 1st occurrence (should be only 1)
			if (pos >= 0) {
				body = new StringBuilder(body.substring(0, pos)).append(engineCode).append(body.substring(pos, body.length())).toString();
			}else 
				body += engineCode;

		}else {
			String marker = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			marker = marker.toLowerCase();

			String lower = body.toLowerCase();
			int pos = -1;
			pos = lower.indexOf(marker);// search for the 1st occurrence (should be only 1)
			if (pos >= 0) {
				// Insert after the closing '>' of the marker's tag
				pos = body.toLowerCase().indexOf('>', pos);
				body = new StringBuilder(body.substring(0, pos + 1)).append(engineCode).append(body.substring(pos + 1, body.length())).toString();
			}else 
				body = engineCode + body;
		}
		return body;
	}



}
