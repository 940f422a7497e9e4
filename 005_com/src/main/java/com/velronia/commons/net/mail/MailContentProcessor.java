/*
 * Processes MIME mail files on disk by splitting a message into parts, writing named parts out as
 * separate files, rebuilding the message without them, and inserting text into its text parts.
 * getMailParts parses the top-level boundary with the mimepull parser and recurses into nested
 * multiparts through extractAttachments. It collects MailPartData entries in depth-first order;
 * each entry's charset field holds the attachment name, or null when the part stays inline. When
 * the Content-Type header is missing, it falls back to a line scan for one embedded section. Text
 * insertion and codec replacement work on javax.mail MimeMessage objects parsed with one lazily
 * created static Session. Most literal values come from StringDecoder.xorDecode and from system
 * properties read at call time.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteSequenceMatcher;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.fileio.FileSystemProbe;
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
 * Holds no per-instance state, so one instance can be reused for many files, as processDirectory
 * does; only the static Session is shared.
 */
public class MailContentProcessor {
	/**
	 * Created on the first getMailSession call with empty Properties and then reused by every
	 * instance for parsing and for building new messages.
	 */
	private static Session mailSession = null;
	
	/**
	 * Parses the file, lets insertTextIntoMessage change it in memory, and writes it back only if
	 * something changed. It returns the outcome of the final rename, so false covers "nothing to
	 * insert", "write failed" and "rename failed" alike. A parse failure gives a null message,
	 * which insertTextIntoMessage catches as a generic exception and reports as false.
	 */
	private boolean rewriteFile(File file, String textToInsert, String insertionPoint, boolean prepend) throws VelroniaException, FileNotFoundException{
		InputStream is = new FileInputStream(file);
		MimeMessage msg = parseMessage(is);
		boolean modified = insertTextIntoMessage(msg, textToInsert, insertionPoint, prepend);
		try{
			is.close();
		}catch (IOException ioe){
			// The message was already read by the MimeMessage constructor, so a failed close is
			// only logged and the rewrite still goes ahead.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+file+StringDecoder.xorDecode("")+ioe.getMessage());
		}
		// Returning here leaves the original file untouched on disk.
		if (!modified)
			return false;
		
		// The message is saved to a new temp file first, so the original is only deleted once a
		// complete replacement exists.
		try{
			// Write text to temp file...
			File tempFile = File.createTempFile(StringDecoder.xorDecode(""), null);
			
			EmailAddressUtil.saveMessage(msg, tempFile);
			
			// Overwrite the original file...
			if (file.exists())
				file.delete();
			
			// The result depends on File.renameTo, which can fail, for example across file
			// systems; in that case the original is already gone and false is returned.
			return tempFile.renameTo(file);
		}catch (IOException ioe){
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+ioe.getMessage());
		}catch (MessagingException me){
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+me.getMessage());
		}
		
		return false;
	}

	/**
	 * Adds text to a message file in one of two ways. If a system property equals a decoded
	 * constant, it first tries rewriteFile, which edits the text parts in place, and stops if that
	 * succeeds. Otherwise, or if the in-place edit reports false, it wraps the old body and the
	 * new text as two parts of a fresh multipart message. The original file is replaced through a
	 * sidecar file and a rename.
	 */
	private void wrapFileInMultipart(File file, String text, String insertionPoint, boolean text1IsAttachment, boolean prepend) throws IOException, MessagingException{
		if (System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode("")))
			try{
				if (rewriteFile(file, text, insertionPoint, prepend))
					return;
			}catch (VelroniaException se){
				LoggingFW.log(40000, this, se.getMessage(), se);
				// A VelroniaException from the in-place path is rethrown as IOException so the
				// method keeps its declared exception types.
				throw new IOException(se.getMessage());
			}
		
		InputStream is = new FileInputStream(file);
		MimeMessage oldMessage = parseMessage(is);
		
		// Create new message for later use and populate it with old headers...
		MimeMessage newMessage = new MimeMessage(getMailSession());
		
		// Old message body part...
		MimeBodyPart mbp1 = new MimeBodyPart();
		// Reusing the old content object together with its content type keeps the original body
		// as-is, so a multipart body ends up nested as the first part of the new multipart.
		mbp1.setContent(oldMessage.getContent(), oldMessage.getContentType());
		
		// Add the attachment...
		MimeBodyPart mbp2 = new MimeBodyPart();
		// Stays null for inline text; the deletion near the end uses this to remove only a temp
		// attachment file that was actually created.
		File newAttachment = null;
		if (text1IsAttachment){
			// The temp file's prefix comes from a system property, so the attachment's visible
			// file name, set in the header below, can be configured.
			String prefix = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			String suffix = StringDecoder.xorDecode("");
			newAttachment = File.createTempFile(prefix, suffix);
			CommonUtil.writeText(newAttachment, text);
			// attachFile reads through the file lazily, so the temp file must still exist when
			// writeTo runs below; it is deleted only afterwards.
			mbp2.attachFile(newAttachment); // text1
			
			// Make sure the content type is set to attachment...
			if (System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode("")))
				mbp2.setDisposition("");
			// The header value is built from the temp file's generated name, so it differs on
			// every call.
			mbp2.setHeader("", StringDecoder.xorDecode("")+newAttachment.getName());

		}else{
			// Inline mode puts the text directly in the second part; its header value comes from a
			// system property with an empty default.
			mbp2.setContent(text, "");
			mbp2.setHeader("", System.getProperty(StringDecoder.xorDecode(""), ""));
		}
		
		// Order matters: the old body is part one and the inserted text is part two.
		Multipart mermahat = new MimeMultipart();
		mermahat.addBodyPart(mbp1);
		mermahat.addBodyPart(mbp2);

		// Every old header line is copied, including the old content type; setContent and
		// saveChanges below then set the headers to match the new multipart content.
		for (Enumeration<?> e = oldMessage.getAllHeaderLines(); e.hasMoreElements();)
			newMessage.addHeaderLine((String)e.nextElement());		
		
		// Set the new content...
		newMessage.setContent(mermahat);
		
		// Save new changes...
		newMessage.saveChanges();
		
		// Write it to a temp file and then rename that temp file to the original file!		
		File tempFile = new File(file+StringDecoder.xorDecode(""));
		// The new message goes to a sibling file named after the original plus a decoded suffix,
		// so it lands on the same file system and the later rename can succeed.
		FileOutputStream fos = new FileOutputStream(tempFile);
		newMessage.writeTo(fos);
		// Both streams are closed before the delete below, because an open handle can block
		// deleting or renaming the file on some platforms.
		fos.close();
		is.close();
		
		// Delete original
		file.delete();
		if (newAttachment != null)
			newAttachment.delete();
		
		// Rename temp file
		tempFile.renameTo(file);

	}

	
	/**
	 * Sets one system property to a decoded constant before processing, which changes branches
	 * that read it, such as the one in wrapFileInMultipart. Any failure is printed rather than
	 * rethrown.
	 */
	public static void main(String[] args){
		try{
			System.setProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			processDirectory();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Batch driver for a directory of message files. For each file it collects the parts to learn
	 * whether any names exist and which mode applies, then produces a rewritten copy with text
	 * inserted and extracted files in the output directory. Finally it moves that copy into the
	 * output directory under the original file name.
	 */
	private static void processDirectory() throws IOException, VelroniaException, MessagingException{

		MailContentProcessor mcp = new MailContentProcessor();
		File directory = new File(StringDecoder.xorDecode(""));
		File outputDirectory = new File(StringDecoder.xorDecode(""));
		// The output directory is wiped and recreated on each run, so results from earlier runs
		// never mix with new ones.
		FileUtils.deleteRecursively(outputDirectory);
		outputDirectory.mkdirs();

		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(StringDecoder.xorDecode(""));
		// listFiles returns null when the directory does not exist, so the input directory must
		// exist before this runs.
		File[] files = directory.listFiles(filter);
		// The same decoded text is used both as the text to insert and as the marker passed to
		// processAttachments.
		String textToInsert = StringDecoder.xorDecode("");
		for (int i = 0; i < files.length; i++){

			// Make sure mime parts are good...
			List<File> producedFiles = new ArrayList<File>();
			List<String> fileNames = new ArrayList<String>();
			AttachmentList al = new AttachmentList();
			// This first pass only gathers names and the mode; buildAttachmentSummary closes every
			// MIMEPart, so the later calls parse the file again.
			mcp.buildAttachmentSummary(files[i], fileNames, al);
			// A file with no named parts has nothing to extract and is reported and skipped.
			if (fileNames.size() == 0){
				System.out.println(files[i].getName()+StringDecoder.xorDecode(""));
				continue;
			}

			// Make sure text insertion works
			File f1 = null;
			
			// Mode 1 means every part came from the mimepull parse. Mode 2 means at least one part
			// carries a FileRef, which only readEmbeddedSection sets, so that case copies the
			// already decoded files instead of re-parsing. processAttachments would also return
			// null for it, because no boundary was recorded.
			if (al.getMode() == 1){
				// Text goes in inline (text1IsAttachment false) with prepend set.
				f1 = mcp.processAttachments(files[i], outputDirectory, producedFiles, textToInsert, textToInsert, false, true);
			}else{
				f1 = mcp.saveAttachmentsTo(files[i], outputDirectory, producedFiles, textToInsert, true, al);
			}

			// Null means no boundary was found or an attachment copy failed, and the file is
			// reported and skipped.
			if (f1 == null){
				System.out.println(files[i].getName()+StringDecoder.xorDecode(""));
				continue;
			}
			
			File f2 = new File(outputDirectory, files[i].getName());
			// Overwrite file of the same name as the original...
			if (f2.exists())
				f2.delete();
			// The produced file sits in the temp directory, so the rename moves it into the output
			// directory; any file already using that name was deleted just above.
			f1.renameTo(f2);
		}
		
		// Cleans up a second directory tree once every file has been handled.
		CommonUtil.deleteRecursively(new File(StringDecoder.xorDecode("")));
		
	}
	
	/**
	 * Gives duplicate attachment names a numeric prefix so that extracted files do not overwrite
	 * each other in the output directory. The prefix is the part's one-based position, not a
	 * counter of duplicates. For example, the names a.txt, b.txt, a.txt become a.txt, b.txt,
	 * 3a.txt. Parts with a null name stay inline and are skipped.
	 */
	private void makeNamesUnique(List<MailPartData> partList){
		int n = 0;
		// Set of names to compare...
		Set<String> namesList = new HashSet<String>();
		
	    for (int i = 0; i < partList.size(); i++){
	    	// Make sure every name is unique otherwise we might delete an attachment!
	        String name = partList.get(i).charset;
	    	if (name == null)
	    		continue;
	        if (namesList.contains(name)){
	            n = i + 1;
	            name = n+""+name;
	            partList.get(i).charset = name;
	        }
	        // The possibly renamed value is what gets recorded, so later duplicates are checked
	        // against it.
	        namesList.add(name);
	    }

	}

	/**
	 * A line counts as a boundary only if it equals one of the stored strings exactly.
	 * Concatenating with "" turns a null element into the text "null" instead of throwing; name
	 * itself must not be null.
	 */
	private boolean listContains(List<String> list, String name){
		for (Iterator<String> iter = list.iterator(); iter.hasNext();){
			String str = iter.next();
			if (name.equals(""+str))
				return true;
		}
		return false;
	}
	
	/**
	 * Lazy initialisation; all parsing and message building in this class goes through this one
	 * Session.
	 */
	private Session getMailSession(){
		if (mailSession == null)
			mailSession = Session.getInstance(new Properties());
		
		return mailSession;
	}

	/**
	 * Decodes the given file and replaces it with the decoded content.
	 */
	private boolean decodeFileInPlace(File file){
		// A missing file is reported as false without creating a temp file.
		if (!file.exists())
			return false;
		
		try{
			File tempFile = File.createTempFile("", null);
			InputStream is = new FileInputStream(file);
			// The whole input is decoded into a temp file using a decoded constant as the transfer
			// encoding.
			CommonUtil.copyStreamToFile(tempFile, MimeUtility.decode(is, StringDecoder.xorDecode("")));
			is.close();
			
			// An empty decode result is treated as failure, and the original is kept.
			if (!tempFile.exists() || tempFile.length() <= 0)
				return false;
			
			// The original must be removed before the rename; if that fails, the decoded temp file
			// is left behind and false is returned.
			if (!file.delete()){
				LoggingFW.log(40000, this, StringDecoder.xorDecode("")+file+StringDecoder.xorDecode(""));
				return false;
			}
			// A failed rename is only logged and true is still returned, even though the file may
			// then be gone.
			if (!tempFile.renameTo(file))
				LoggingFW.log(40000, this, StringDecoder.xorDecode("")+file+StringDecoder.xorDecode("")+tempFile+StringDecoder.xorDecode(""));
			
			return true;
		}catch (Exception e){
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+e.getMessage()+StringDecoder.xorDecode("")+file);
			return false;
		}
	}
	
	/**
	 * Returns null instead of throwing when the stream is not a valid message, so callers must be
	 * prepared for null.
	 */
	MimeMessage parseMessage(InputStream source){
		MimeMessage msgo = null;
		
		try{
			msgo = new MimeMessage(getMailSession(), source);
		}catch (MessagingException me){
			LoggingFW.log(40000, this, me.getMessage(), me);
		}


		return msgo;		
	}
	
	/**
	 * Decodes one file into another using a decoded constant as the encoding; errors are only
	 * printed, so the caller cannot tell whether decodedFile was written.
	 */
	private static void decodeFile(File encodedFile, File decodedFile){
		try{
			InputStream b64decoder = MimeUtility.decode(new FileInputStream(encodedFile), StringDecoder.xorDecode(""));
			CommonUtil.copyStreamToFile(decodedFile, b64decoder);
		}catch (IOException ioe){
			ioe.printStackTrace();
		}catch (MessagingException me){
			me.printStackTrace();
		}
		
		
	}
	
	/**
	 * Inserts the given text into the file at the first position where one of the
	 * search patterns is found. Files larger than 1 MB are not changed.
	 * 
	 * @param file
	 * @return true if the file was updated
	 * @throws VelroniaException 
	 */
	boolean insertIntoFile(File file, String textToInject) throws VelroniaException{
		// Without the file there is nothing to change, and false is returned.
		if (!file.exists())
			return false;

		// The limit is 1024 * 1024 = 1,048,576 bytes; larger files are left as they are and false
		// is returned.
		if (file.length() > 1024 * 1024)
			return false;

		// Any wrapper markers around the text are removed before it is inserted.
		textToInject = stripWrapper(textToInject);

		try {
			byte[] bytes = CommonUtil.readFileBytes(file);
			byte[] textBytes;
			ByteSequenceMatcher matcher = new ByteSequenceMatcher();

			// Up to three byte patterns are tried in order, and the first one found sets the
			// insertion index.
			int index = matcher.indexOf(bytes, StringDecoder.xorDecode("").getBytes());

			if (index == -1)
				index = matcher.indexOf(bytes, StringDecoder.xorDecode("").getBytes());

			if (index == -1)
				index = matcher.indexOf(bytes, StringDecoder.xorDecode("").getBytes());

			// Found pattern?
			if (index > -1) {
				// The new array is the original length plus the encoded text length. For example,
				// a 100-byte file with a match at 40 and a 10-byte text gives 110 bytes: bytes
				// 0..39 are kept, the text fills 40..49, and original bytes 40..99 move to
				// 50..109.
				byte[] newBytes = new byte[bytes.length + textToInject.getBytes().length];
				textBytes = textToInject.getBytes();

				// Insert the injected text...
				System.arraycopy(bytes, 0, newBytes, 0, index + 1);
				// This copy overwrites the byte at index that the previous copy placed there, so
				// the matched pattern begins right after the inserted text.
				System.arraycopy(textBytes, 0, newBytes, index, textBytes.length);
				System.arraycopy(bytes, index, newBytes, index + textBytes.length, bytes.length - index);

				// Write to original file...
				if (file.delete()){
					// The file is deleted before the new bytes are written, so a failed write
					// leaves no file; the exception makes that case visible to the caller.
					boolean written = CommonUtil.writeBytes(file, newBytes);
					if (!written)
						throw new VelroniaException(StringDecoder.xorDecode(""));
					return true;
				}
			}
		}catch (IOException ioe){
			// I/O errors are logged at a lower level than elsewhere, and the method then reports
			// false.
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + file.getAbsolutePath() + StringDecoder.xorDecode("") + ioe.getMessage());
		}

		return false;
	}

	/**
	 * 
	 * @param mimeFile
	 * @param fileNames receives the file names found inside the message
	 * @return The summary that can be used to replace the content of the file
	 */
	public String buildAttachmentSummary(File mimeFile, List<String> fileNames,  AttachmentList attachmentList) throws IOException, MessagingException{

		// Get the parts...
		List<MailPartData> partList = getMailParts(mimeFile, new ArrayList<String>());
				
		// For each part, the summary joins the part's number, a decoded separator, and either its
		// name or a decoded placeholder when it has none.
		StringBuffer sb = new StringBuffer();
		
		// Starts in mode 1 and switches to mode 2 as soon as any part has a FileRef, which only
		// embedded sections produce.
		attachmentList.setMode(1);
		for (Iterator<MailPartData> iter = partList.iterator(); iter.hasNext();){
			MailPartData partData = iter.next();
			
			sb.append(partData.text).append(StringDecoder.xorDecode("")).append(partData.charset == null ? StringDecoder.xorDecode("") : partData.charset);

			if (partData.charset != null){
				// Only parts that will be extracted, meaning they have a non-null name, are
				// reported back in fileNames.
				fileNames.add(partData.charset);
			}
			
			// Close mime part...
			if (partData.mimePart != null)
				partData.mimePart.close();

			if (partData.disposition != null){
				attachmentList.setMode(2);
				// The already decoded temp file is registered with its name so that
				// saveAttachmentsTo can copy it later.
				attachmentList.addAttachment(partData.disposition.getFile(), partData.charset);
			}
		}
		
		return sb.toString();
	}

	/**
	 * 
	 * @param sourceFile
	 * @param destinationDirectory
	 * @param fileNames
	 * @param textToInsert
	 * @param prepend
	 * @return the modified copy of the source file or null on failure
	 */
	public File saveAttachmentsTo(File sourceFile, File destinationDirectory, List<File> fileNames, String textToInsert, boolean prepend, AttachmentList attachmentList){
		// Used for messages whose attachment was found as an embedded section. The file with text
		// added is built first, and then each registered attachment file is copied into the
		// destination directory. A failed copy returns null; an I/O error is logged and also
		// yields null.
		try{
			
			// Modify text file...
			File tempFile = appendBeforeMarker(sourceFile, textToInsert);
			// From here on the temp file made by appendBeforeMarker is what gets returned, and the
			// source file itself is not changed.
			sourceFile = tempFile;
			
			// Copy files...
			List<MailAttachment2> attachments = attachmentList.getAttachments();
			
			for (int i = 0; i < attachments.size(); i++){
				File file1 = attachments.get(i).getFile();
				// The attachment name is reduced to a base name inside the destination directory,
				// so names containing path parts cannot place files elsewhere.
				File file2 = fileInDirectory(destinationDirectory, attachments.get(i).getName());
				boolean rv = FileSystemProbe.createOperations().copyFile(file1, file2);
				if (!rv){
					LoggingFW.log(40000, this, StringDecoder.xorDecode("")+file1+StringDecoder.xorDecode("")+file2);
					return null;
				}
			}
			
			return sourceFile;

		}catch (IOException ioe){
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+ioe.getMessage());
		}

		return null;
	}

	/**
	 * Copies the original file line by line and drops the lines of every part that was extracted.
	 * Each boundary line increments partIndex, and that index is used to look up partList, so the
	 * n-th matching line is paired with the n-th collected part. Lines before the first boundary
	 * are always kept. Every line is written with CRLF whatever its original ending, and
	 * boundaries must not be empty because element 0 is used at the end.
	 */
	private File rebuildWithNames(File originalFile, List<MailPartData> partList, List<String> boundaries) throws IOException{
		// Copy the original file, skipping the parts that were
		// extracted as attachments.
		FileReader source = new FileReader(originalFile);
		LineNumberReader filterSource = new LineNumberReader(source);
				
		File tempFile = File.createTempFile(StringDecoder.xorDecode(""), null);
		FileOutputStream dest = new FileOutputStream(tempFile);
        String rl;
        String separator = "\r\n";
		// Stays true only if no line was written after the first boundary line, for example when
		// every part was extracted; an extra block is then added so the output still has a
		// boundary section.
		boolean doubleBar = true;
		int partIndex = -1;
		
		for (boolean willWrite = true; (rl = filterSource.readLine( )) != null; ){
			if (listContains(boundaries, rl)){
				partIndex++;
				// Skip the entire part if it was extracted...
				if (partIndex < partList.size() && partList.get(partIndex).charset != null)
					willWrite = false;
				else
					willWrite = true;
			}
			
			if (!willWrite)
				continue;

	        if (partIndex >= 0)
	        	doubleBar = false;

			dest.write((rl).getBytes());
			dest.write(separator.getBytes());
		}
		source.close();
		if (doubleBar)
			dest.write((StringDecoder.xorDecode("") + boundaries.get(0) + separator + StringDecoder.xorDecode("") + separator + separator + separator).getBytes());
		// A final boundary line built from the outermost boundary is always added after the copied
		// lines.
		dest.write((StringDecoder.xorDecode("") + boundaries.get(0) + "" + separator).getBytes());

		// Close other handles...
		dest.close();

		// The result lives only for the life of the JVM, so callers must move or copy it before
		// exit, as processDirectory does with a rename.
		tempFile.deleteOnExit();
		return tempFile;
		
	}

	/**
	 * Returns the parts in depth-first order and appends every boundary it finds to the caller's
	 * list, outermost first. If the Content-Type header is missing and an embedded section is
	 * found, only that section is returned and no boundary is recorded. If there is no boundary,
	 * the list may be empty.
	 */
	public List<MailPartData> getMailParts(File origFile, List<String> boundaries) throws IOException, MessagingException{
		List<MailPartData> partList = new ArrayList<MailPartData>();

		// Check header existence. Some email messages are not properly formated.
		BoundaryLocator locator = new BoundaryLocator();
		String boundary = locator.extractBoundary(origFile);

		// If the header is missing, is it an embedded file? 
		if (locator.isContentTypeHeaderMissing()){
			if (findAndReadSection(origFile, partList))
				return partList;
		}

		// Check boundary. Some email messages do not have it.
		if (boundary == null || boundary.length() == 0){
			// With no boundary there is nothing to split, and the list is returned as collected so
			// far.
			return partList;
		}

		boundaries.add(boundary);
		InputStream source = new FileInputStream(origFile);
		MIMEConfig config = new MIMEConfig();
		// The mimepull parser is given the boundary taken from the header, so it splits the stream
		// without javax.mail having to parse the structure.
		MIMEMessage tweakedMail = new MIMEMessage(source, boundary, config);

		List<?> attachments = tweakedMail.getAttachments();				
		for (int i = 0; i < attachments.size(); i++){
			MailPartData partData = new MailPartData();
			partData.mimePart = (MIMEPart)attachments.get(i);
			// Top-level parts are numbered "1", "2", and so on; nested parts build on this number
			// in extractAttachments.
			partData.text = (i+1)+"";
			
			// getAttachmentName can make up a random name for some parts, so two parses of the
			// same file can yield different names for them.
			String charset = getAttachmentName((MIMEPart)attachments.get(i), true);
			if (shouldProcessPart(charset, (MIMEPart)attachments.get(i))){
				partData.charset = charset;
			}else{
				partData.charset = null;
			}

			partList.add(partData);
						
			// Extract sub parts...
			String innerBoundary = ((MIMEPart)attachments.get(i)).getContentType();
			// The part's Content-Type value goes in raw; extractAttachments pulls the boundary
			// parameter out of it, and returns false for a part without one.
			partData.hasAttachment = extractAttachments(origFile, boundaries, config, innerBoundary, partList, partData.text);
		}
		
		source.close();

		// Duplicates are resolved after all nesting levels are collected, so names are unique
		// across the whole message.
		makeNamesUnique(partList);
		return partList;
	}
	
	
	/**
	 * For mail part, return false if the part should not be treated as an attachment. 
	 */
	private boolean shouldProcessPart(String name, MIMEPart mimePart){
		// A part without a name is never extracted.
		if (name == null)
			return false;
		
		String type = mimePart.getContentType();
		
		List<?> dispositions = mimePart.getHeader("");
		// When a system property equals a decoded constant, the header check is turned off, and
		// every named part is extracted.
		if (System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode("")))
			dispositions = null;

		// A part with a non-blank first value for this header whose content type starts with a
		// decoded prefix stays inline; the match is case-insensitive on the type.
		if (dispositions != null && dispositions.size() > 0 && ((String)dispositions.get(0)).trim().length() > 0){
			if (type.toLowerCase().startsWith(StringDecoder.xorDecode(""))){
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Extracts named parts from a message file into outputDirectory and returns a rebuilt copy
	 * without them. If the text is not empty, that copy is then wrapped with it. Each extracted
	 * file is added to fileNames after its transfer encoding is decoded. Returns null when no
	 * boundary was found, which includes messages handled only as embedded sections.
	 */
	public File processAttachments(File origFile, File outputDirectory, List<File> fileNames, String textToInsert, String marker, boolean text1IsAttachment, boolean prepend) throws IOException, MessagingException{
		// Get the parts...
		List<String> boundaries = new ArrayList<String>();
		List<MailPartData> partList = getMailParts(origFile, boundaries);
		
		if (boundaries.size() == 0)
			return null;
		
		// Copy files to disk...
		int x = 0;
		for (Iterator<MailPartData> iter = partList.iterator(); iter.hasNext();){
			MailPartData partData = iter.next();
			if (partData.charset != null){
				File destination = fileInDirectory(outputDirectory, partData.charset);
				// The part's data is moved straight to its final file; fileInDirectory has already
				// reduced the name to a base name inside the output directory.
				partData.mimePart.moveTo(destination);
				partData.mimePart.close();

				// Decode the content of parts that declare an encoding...
				List<?> encodings = partData.mimePart.getHeader("");
				if (encodings != null && encodings.size() > 0 && encodings.get(0) != null)
					decodeContentToFile(destination, (String)encodings.get(0));
								
				fileNames.add(destination);
				continue;
			}else
			if (x != 0)
				if (!partData.hasAttachment){
					File destination = new File(outputDirectory, StringDecoder.xorDecode("")+partData.text+StringDecoder.xorDecode(""));
					partData.mimePart.moveTo(destination);
				}
				
			// Each part is closed whether or not it was extracted.
			partData.mimePart.close();
		}
		
		// The rebuild reads the original file again, not the parts, so it works even though all
		// parts are now closed.
		File file = rebuildWithNames(origFile, partList, boundaries);

		if (textToInsert != null && textToInsert.length() > 0)
			wrapFileInMultipart(file, textToInsert, marker, text1IsAttachment, prepend);
		
		return file;

	}
	
	/**
	 * Returns the file for the given attachment name directly inside the directory.
	 * Any directory components of the name are dropped.
	 */
	private static File fileInDirectory(File directory, String name) throws IOException{
		// Keeps only the part after the last forward slash or backslash. For example, "../x/a.pdf"
		// and "..\\a.pdf" both become "a.pdf".
		String baseName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		File file = new File(directory, baseName);
		// Names such as ".." or an empty string survive the split but resolve outside or to the
		// directory itself. Comparing canonical parents rejects them: new File(dir, "..") has the
		// grandparent as its canonical parent.
		if (!directory.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
			throw new IOException("Invalid attachment name: " + name);
		return file;
	}

	/**
	 * Decodes the file with the given transfer encoding into a temp file, 4096 bytes at a time,
	 * then replaces the original. It returns false if the file is missing or the encoding is
	 * rejected, in which case the original is kept. Delete or rename failures are only logged and
	 * true is still returned.
	 */
	private boolean decodeContentToFile(File file, String contentEncoding) throws IOException{
		if (!file.exists())
			return false;
		
		File tempFile = File.createTempFile("", null);
		OutputStream destination = new BufferedOutputStream(new FileOutputStream(tempFile));
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));

		try{
			// MimeUtility.decode throws MessagingException for an encoding it does not know; the
			// catch below turns that into false.
			InputStream source = MimeUtility.decode(bis, contentEncoding);
			byte[] buffer = new byte[4096]; 
			int read = source.read(buffer);
			while (read != -1){
				destination.write(buffer, 0, read);
				read = source.read(buffer);
			}
			source.close();
			destination.close();
			
			if (!file.delete())
				LoggingFW.log(40000, this, StringDecoder.xorDecode("")+file.getAbsolutePath());
			if (!tempFile.renameTo(file))
				LoggingFW.log(40000, this, StringDecoder.xorDecode("")+tempFile.getAbsolutePath()+StringDecoder.xorDecode("") +file.getAbsolutePath());
			
			return true;
		}catch (MessagingException me){
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+file.getAbsolutePath()+StringDecoder.xorDecode("")+me.getMessage());
			destination.close();
			return false;
		}
	}

	/**
	 * The boundary argument arrives as a full Content-Type value, and the boundary parameter is
	 * pulled out of it. When there is none, the part is a leaf and false is returned. Otherwise
	 * the whole file is parsed again with that inner boundary, and each sub-part is added and
	 * recursed into. The method returns true even if no sub-parts were found.
	 */
	private boolean extractAttachments(File origFile, List<String> boundaries, MIMEConfig config, String boundary, List<MailPartData> partList, String count) throws IOException{
		boundary = extractParameterValue(boundary);
		
		if (boundary == null || boundary.length() <= 0)
			return false;
		
		boundaries.add(boundary);
		InputStream source2 = new FileInputStream(origFile);
		MIMEMessage mp = new MIMEMessage(source2, boundary, config);
		List<?> attachments = mp.getAttachments();		
		for (int i = 0; i < attachments.size(); i++){
			MailPartData partData = new MailPartData();
			partData.mimePart =(MIMEPart) attachments.get(i);
			// Nested numbers join the parent number, a decoded separator and the one-based
			// position, so depth is visible in the part label.
			partData.text = count +StringDecoder.xorDecode("")+ (i+1);
			String charset = getAttachmentName((MIMEPart)attachments.get(i), true);
			
			if (shouldProcessPart(charset, (MIMEPart)attachments.get(i))){
				partData.charset = charset;
			}else{
				partData.charset = null;
			}
			partList.add( partData);

			// Extract sub parts...
			String innerBoundary = ((MIMEPart)attachments.get(i)).getContentType();
			// Recursion is depth-first, so each part's children directly follow it in partList,
			// matching the order rebuildWithNames relies on.
			partData.hasAttachment = extractAttachments(origFile, boundaries, config, innerBoundary, partList, partData.text);
		}
		
		source2.close();
		
		return true;
	}
	
	
	/**
	 * Looks for the file name first in a parameter of the first value of one header, parsed as a
	 * Content-Disposition. If that gives none, it tries a parameter of another header parsed as a
	 * Content-Type. For one matching type with no name, it makes up a random 8-character
	 * alphanumeric name between decoded prefix and suffix. With decode set, encoded words are
	 * decoded with MimeUtility.decodeText. A parse or charset error gives null.
	 */
	private String getAttachmentName(MIMEPart part, boolean decode){
		List<?> headers = part.getHeader("");
		String fileName = null;
		try{
			if (headers != null && headers.size() != 0){
				ContentDisposition comp = new ContentDisposition((String)headers.get(0));
				fileName = comp.getParameter("");
			}
			if (fileName == null){
				headers = part.getHeader("");
				if (headers != null && headers.size() != 0){
					ContentType comp = new ContentType((String)headers.get(0));
					fileName = comp.getParameter("");
					if (fileName == null && comp.match(""))
						fileName = StringDecoder.xorDecode("") + CommonUtil.randomAlphanumeric(8) + StringDecoder.xorDecode("");
				}				
			}
			
			if (fileName != null && decode){
				return MimeUtility.decodeText(fileName);
			}
			return fileName;
				
		}catch (ParseException pe){
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + pe.getMessage());
		}catch (UnsupportedEncodingException uee){
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + uee.getMessage());
		}

		return null;
	}
	
	/**
	 * Some headers carry the value with extra characters around it. This method
	 * extracts the parameter value and removes surrounding quotes.
	 * 
	 * @param paramValueHeaderLine
	 * @return
	 */
	private String extractParameterValue(String paramValueHeaderLine){
		// The second pattern is tried only when the first finds nothing or only whitespace.
		String value = RegexUtil.extractWithParam(paramValueHeaderLine, StringDecoder.xorDecode(""), 1, 2);
		
		if (value == null || value.trim().length() == 0)
			value = RegexUtil.extractWithParam(paramValueHeaderLine, StringDecoder.xorDecode(""), 1, 2);
		
		return stripQuotes(value);

	}
	
	/**
	 * Strip quotes from a string
	 * 
	 * @param rawText
	 * @return
	 */
	private String stripQuotes( String rawText){
		// Strings shorter than 3 characters are returned unchanged, so a bare pair of quotes is
		// kept as it is.
		if (rawText == null || rawText.length() < 3)
			return rawText;

		// Double quotes are removed before single quotes, so both layers go: "'x'" wrapped in
		// double quotes becomes x.
		if (rawText.charAt(0) == '"' && rawText.charAt(rawText.length() - 1) == '\"'){
			rawText = rawText.substring(1, rawText.length() - 1);
		}

		if (rawText.charAt(0) == '\'' && rawText.charAt(rawText.length() - 1) == '\''){
			rawText = rawText.substring(1, rawText.length() - 1);
		}

		return rawText;
	}
	
	/**
	 * Starting at a line accepted by isBoundaryLine, read all the lines
	 * into a new file. Stop when the end marker is encountered. Only the
	 * first section is read.
	 * 
	 * @param partList
	 * @param reader
	 * @param lineNumber
	 * @return true if successful or false otherwise
	 * @throws IOException
	 * @throws FileNotFoundException 
	 */
	private boolean readEmbeddedSection( List<MailPartData> partList, LineNumberReader reader, String lineNumber) throws IOException, FileNotFoundException{

		// The start line found by isBoundaryLine carries the section's name after a decoded
		// prefix; the parameter named lineNumber holds that line's text.
		String charset = lineNumber.substring(StringDecoder.xorDecode("").length());
		File tempFile = File.createTempFile("", null);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(tempFile));
		boolean found = false;
		// The start line and each following line are written with CRLF, so the temp file keeps the
		// section in its line form.
		os.write(new StringBuilder().append(lineNumber).append("\r\n").toString().getBytes());
		
		while (true){
			lineNumber = reader.readLine();
			if (lineNumber == null) break;

			os.write( new StringBuilder().append(lineNumber).append("\r\n").toString().getBytes());			
			// The first line whose trimmed text equals a decoded end marker ends the section, and
			// one extra blank line is added after it.
			if (lineNumber.trim().equals(StringDecoder.xorDecode(""))){
				os.write( "\r\n".getBytes());
				found = true;
				break;
			}
		}
		os.close();

		// End marker not encountered
		if (!found){
			// An unterminated section is thrown away and the message is treated as having no
			// embedded part.
			tempFile.delete(); 
			return false;
		}

		// Decode the extracted section to binary...
		if (decodeContentToFile( tempFile, StringDecoder.xorDecode(""))){
			FileRef fileRef = new FileRef();
			fileRef.setFile(tempFile);
			fileRef.setName(charset);
			MailPartData pd = new MailPartData();
			pd.charset = charset;
			// Setting a FileRef here is what later switches buildAttachmentSummary to mode 2.
			pd.disposition = fileRef;
			partList.add(pd);
			return true;
		}
		
		return false;
	}

	
	/**
	 * Check whether a given line starts an embedded section.
	 * 
	 * This API does not strip leading and following spaces.
	 * 
	 * @param lineNumber the line to be tested
	 * @return Returns true if the line of text is in the given form or false otherwise
	 */
	private boolean isBoundaryLine(String lineNumber){
		// Only a full-line regex match counts, and surrounding whitespace is not trimmed.
		if (RegexUtil.matches(lineNumber, StringDecoder.xorDecode("")))
			return true;

		return false;
	}

	/**
	 * Append text to the beginning of file, right before the boundary
	 * marker
	 * @param file
	 * @param textToAppend
	 */
	private File appendBeforeMarker(File file, String textToAppend) throws FileNotFoundException, IOException{
		// Copies lines up to, but not including, the first line accepted by isBoundaryLine, and
		// then writes textToAppend. Lines from that boundary onward are not copied to the result.
		// At the first blank line, which ends the header block, one decoded line is inserted
		// before it. Line endings follow PrintWriter's platform separator.
		FileReader source = new FileReader(file);
		LineNumberReader filterSource = new LineNumberReader(source);
		String lineNumber;
		File tempFile = File.createTempFile("", null);
		PrintWriter writer = new PrintWriter(tempFile);
		boolean firstLineInjected = true;

		while ((lineNumber = filterSource.readLine()) != null){
			if (isBoundaryLine(lineNumber))
				break;

			// Keep inserting new text if blank not reached...
			if (lineNumber.trim().length() == 0 && firstLineInjected){
				// The flag ensures the extra line is written only once, at the first blank line.
				firstLineInjected = false;
				// Insert the desired text...
				writer.println( StringDecoder.xorDecode(""));
			}

			writer.println( lineNumber);
		}

		writer.println( textToAppend);
		filterSource.close();
		writer.close();

		return tempFile;
	}
	
	/**
	 * Insert the given texts into the text parts of the message. textToInsert goes
	 * to the parts changed through insertTextAtMarker, marker is added to the other
	 * text parts. 
	 * 
	 * @param prependText
	 * @param marker
	 * @return true if the message was changed
	 */
	public boolean insertTextIntoMessage(MimeMessage message, String textToInsert, String marker, boolean prependText){
		// Edits the text parts of a parsed message in memory. A part matching the first text check
		// gets textToInsert through insertTextAtMarker. A part matching the second check gets
		// marker added, after the body when prependText is set and before it otherwise. Nested
		// multiparts are handed to applyInsertionsToMultipart. saveChanges is called only when
		// something changed; any exception is logged and false is returned.
		try{
			// Get the content of the message...
			Object obj = message.getContent();
			String contentType  = message.getContentType();
			if ( obj instanceof Multipart){
				Multipart multiPart = (Multipart)obj;
				boolean rv = false;
				for (int i = 0; i < multiPart.getCount(); i++){
					BodyPart part = multiPart.getBodyPart(i);
					obj = part.getContent();
					contentType = part.getContentType().toLowerCase();
					if (contentType.indexOf(StringDecoder.xorDecode("")) >= 0){
						// Nested multipart, recurse...
						if (applyInsertionsToMultipart( obj, contentType, textToInsert, marker, prependText)){
							message.saveChanges();
							return true;
						}
					}else
					if (contentType.indexOf("") >= 0){
						// The part keeps its lowercased content type when its new text is set.
						part.setContent(insertTextAtMarker(prependText, obj.toString(), textToInsert), contentType);
						rv = true;		
					}else
					if (contentType.indexOf("") >= 0){
						if (prependText) 
							part.setContent(obj.toString() + StringDecoder.xorDecode("") + marker, contentType);
						else
							part.setContent(marker + StringDecoder.xorDecode("") + obj.toString(), contentType);
						rv = true;		
					}
				}
				// Headers are updated only if a part changed, so an untouched message keeps its
				// original headers.
				if (rv)
					message.saveChanges();
				return rv;

			}else
			if (contentType.toLowerCase().indexOf("") >= 0){
				message.setContent(insertTextAtMarker(prependText, obj.toString(), textToInsert), contentType);
				message.saveChanges();
				return true;		
			}else
			if (contentType.toLowerCase().indexOf("") >= 0){
				if (prependText) 
					message.setContent(obj.toString() + StringDecoder.xorDecode("") + marker, contentType);
				else
					message.setContent(marker + StringDecoder.xorDecode("") + obj.toString(), contentType);
				message.saveChanges();
				return true;		
			}

		}catch (MessagingException me){
			LoggingFW.log(40000, "", me.getMessage(), me);
		}catch (IOException ioe){
			LoggingFW.log(40000, "", ioe.getMessage(), ioe);
		}catch (Exception e){
			LoggingFW.log(40000, "", e.getMessage(), e);
		}

		return false;
	}

	
	/**
	 * Applies the same insertions inside a nested multipart. Text parts go through
	 * insertTextAtMarker, and the second kind always has marker appended after its body, whatever
	 * prependText is. The loop ends at the first deeper multipart, and its result is returned.
	 * Exceptions are logged and reported as false.
	 */
	private boolean applyInsertionsToMultipart(Object obj, String contentType, String textToInsert, String marker, boolean prependText){
		Multipart multiPart;
		try {
			multiPart = (Multipart)obj;;
		
			boolean textInserted = false;
			boolean htmlInserted = false;
			for (int i = 0; i < multiPart.getCount(); i++){
				BodyPart part = multiPart.getBodyPart(i);
				obj = part.getContent();
				contentType = part.getContentType().toLowerCase();
				if (contentType.toLowerCase().indexOf("") >= 0){
					part.setContent(insertTextAtMarker(prependText, obj.toString(), textToInsert), contentType);
					textInserted = true;		
				}else
				if (contentType.toLowerCase().indexOf("") >= 0){
					part.setContent(obj.toString() + StringDecoder.xorDecode("") + marker, contentType);
					htmlInserted = true;		
				}else
				if (contentType.toLowerCase().indexOf(StringDecoder.xorDecode("")) >= 0){
					return applyInsertionsToMultipart(obj, contentType, textToInsert, marker, prependText);
				}

			}
			
			if (textInserted || htmlInserted)
				return true;
		}catch (MessagingException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}catch (Exception e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}
		
		return false;
	}


	/**
	 * The codec counterpart of applyInsertionsToMultipart: text parts are changed by codec.decode
	 * and the second kind by codec.encode. A part is updated only when the result differs from its
	 * old text. replaced just needs to be non-zero; its value records the kind of the last changed
	 * part. A deeper multipart ends the loop with its own result.
	 */
	private boolean applyReplacementsToMultipart(Object obj, String contentType,TextCodec codec){
		Multipart multiPart;
		try {
			multiPart = (Multipart)obj;;
		
			int replaced = 0;
			for (int i = 0; i < multiPart.getCount(); i++){
				BodyPart part = multiPart.getBodyPart(i);
				obj = part.getContent();
				contentType = part.getContentType().toLowerCase();
				if (contentType.toLowerCase().indexOf("") >= 0){
					String text  = obj.toString();
					String newText = codec.decode(text);
					if (!text.equals(newText)){
						part.setContent(newText, contentType);
						replaced = 1;		// Bit 1
					}
				}else
				if (contentType.toLowerCase().indexOf("") >= 0){
					String text  = obj.toString();
					String newText = codec.encode(text);
					if (!text.equals(newText)){
						part.setContent(newText, contentType);
						replaced = 2;				// Bit 2
					}
				}else
				if (contentType.toLowerCase().indexOf(StringDecoder.xorDecode("")) >= 0){
					return applyReplacementsToMultipart(obj, contentType, codec);
				}

			}
			
			if (replaced > 0)
				return true;
		}catch (MessagingException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}catch (Exception e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}
		
		return false;
	}

	/**
	 * Runs the text parts of the message through the given codec.
	 * 
	 * @return true if the message was changed
	 */
	public boolean applyReplacements(MimeMessage message, TextCodec codec){
		// Runs the message's text parts through the codec. Parts whose type contains neither of
		// two decoded constants are handled here, and the others are passed to
		// applyReplacementsToMultipart, returning at once if that changed something. A single-part
		// message uses codec.decode in both branches. MessagingException is logged at a lower
		// level than other failures.
		try{
			// Get the content of the message...
			Object obj = message.getContent();
			String contentType  = message.getContentType();
			if ( obj instanceof Multipart){
				Multipart multiPart = (Multipart)obj;
				boolean rv = false;
				for (int i = 0; i < multiPart.getCount(); i++){
					BodyPart part = multiPart.getBodyPart(i);
					obj = part.getContent();
					contentType = part.getContentType().toLowerCase();
					if (contentType.indexOf(StringDecoder.xorDecode("")) < 0 && contentType.indexOf(StringDecoder.xorDecode("")) < 0){
						if (contentType.indexOf("") >= 0){
							String newText = codec.decode(obj.toString());
							// The new String is compared with the content object itself, so a
							// change is detected correctly when the content is a String.
							if (!newText.equals(obj)){
								part.setContent(newText, contentType);
								rv = true;
							}
						}else
						if (contentType.indexOf("") >= 0){
							String newText = codec.encode(obj.toString());
							if (!newText.equals(obj)){
								part.setContent(newText, contentType);
								rv = true;		
							}
						}
					}else
					if (applyReplacementsToMultipart( obj, contentType, codec)){
						// A nested change saves the message and returns without looking at the
						// remaining parts.
						message.saveChanges();
						return true;
					}
				}
				if (rv)
					message.saveChanges();
				return rv;

			}else
			if (contentType.toLowerCase().indexOf("") >= 0){
				String text  = obj.toString();
				String newText = codec.decode(text);
				if (newText.equals(obj))
					return false;
				message.setContent(newText, contentType);
				message.saveChanges();
				return true;		
			}else
			if (contentType.toLowerCase().indexOf("") >= 0){
				String text  = obj.toString();
				String newText = codec.decode(text);
				if (newText.equals(obj))
					return false;
				message.setContent(newText, contentType);
				message.saveChanges();
				return true;		
			}

		}catch (MessagingException me){
			LoggingFW.log(30000, "", me.getMessage(), me);
		}catch (IOException ioe){
			LoggingFW.log(40000, "", ioe.getMessage(), ioe);
		}catch (Exception e){
			LoggingFW.log(40000, "", e.getMessage(), e);
		}

		return false;
	}


	
	/**
	 * Inserts text relative to a marker read from a system property, matched case-insensitively.
	 * With prepend, the text goes right before the marker, or at the end if the marker is absent;
	 * for example, marker "end" in "abEndc" gives "ab" + text + "Endc". Without prepend, the text
	 * goes after the first '>' that follows the marker, or at the start if the marker is absent. A
	 * null original yields just the text.
	 */
	private String insertTextAtMarker(boolean prepend, String originalText, String textToInsert){
		if (originalText == null)
			return textToInsert;
		
		if (prepend){
			String marker = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).toLowerCase();
			int index;
			if ((index = originalText.toLowerCase().indexOf(marker)) >= 0)
				return originalText.substring(0, index) + textToInsert + originalText.substring(index, originalText.length());
			
			return originalText+textToInsert;
		}
		
		String marker = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).toLowerCase();
		int index;
		if ((index = originalText.toLowerCase().indexOf(marker)) >= 0){
			// Example: with marker "<x" in "a<x y>b", the marker is at 1 and the '>' at 5, so the
			// result is "a<x y>" + text + "b". If no '>' follows, the index is -1, and the result
			// is text + original.
			int startTagIndex = originalText.toLowerCase().indexOf('>', index);
			return originalText.substring(0, startTagIndex+1) + textToInsert + originalText.substring(startTagIndex+1, originalText.length());
		}
		
		return textToInsert + originalText;
	}
	
	/**
	 * Decode every line of the given file and replace the file with the
	 * decoded bytes.
	 * 
	 * @param file
	 */
	private void convertLineEncoding( File file) throws IOException{
		// Decodes each line as its own Base64 block and concatenates the bytes, so line breaks
		// disappear and each line must be a complete Base64 unit. The file is then replaced;
		// delete or rename failures are only logged.
		FileReader source = new FileReader(file);
		LineNumberReader filterSource = new LineNumberReader(source);
		String lineNumber;
		File tempFile = File.createTempFile("", null);
		FileOutputStream fos = new FileOutputStream( tempFile);
		
		while ((lineNumber = filterSource.readLine()) != null){
			fos.write(Base64FileUtil.decodeBase64(lineNumber.toCharArray()));
		}
		
		fos.close(); 
		source.close();
				
		if (!file.delete())
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+file.getAbsolutePath());
		if (!tempFile.renameTo(file))
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+tempFile.getAbsolutePath()+StringDecoder.xorDecode("") +file.getAbsolutePath());

	}

	
	/**
	 * Try to find an embedded section in the given file and read it. This API is
	 * used when the Content-Type header is missing from a file.
	 */
	private boolean findAndReadSection(File origFile, List<MailPartData> partList) {
		// Scans lines until the first one accepted by isBoundaryLine and hands the same reader to
		// readEmbeddedSection, which continues from the next line. Only the first such section is
		// read; a file without one gives false.
		try{
			// Search reader... Parse each line and look for attachments
			FileReader source = new FileReader(origFile);
			LineNumberReader filterSource = new LineNumberReader(source);
			String lineNumber;
			
			while (true){
				lineNumber = filterSource.readLine();
				if (lineNumber == null)
					break;
				
				if (isBoundaryLine(lineNumber)){
					boolean rv = readEmbeddedSection(partList, filterSource, lineNumber);
					filterSource.close();
					return rv;
				}
			}
			filterSource.close();
			
		}catch (IOException ioe){
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+ioe.getMessage());
		}
		
		return false;
	}

	
	/**
	 * Trims the text and, if both decoded markers appear with the end marker after the start
	 * marker, cuts off as many characters as each marker is long from the two ends. The markers
	 * are therefore removed cleanly only when they sit at the very start and end. Null passes
	 * through as null.
	 */
	private String stripWrapper( String text){
		if (text == null)
			return null;
		
		String begin = StringDecoder.xorDecode("");
		String end = StringDecoder.xorDecode("");

		text = text.trim();
		int startMarker = text.indexOf(StringDecoder.xorDecode(""));
		int endMarker = text.indexOf(StringDecoder.xorDecode(""));

		if (startMarker >= 0 && endMarker >= 0 && endMarker > startMarker)
			return text.substring(StringDecoder.xorDecode("").length(), text.length() - StringDecoder.xorDecode("").length());
		
		return text;
	}
	
}
