/*
 * Serves public links opened in a browser: dealWithIt reads one request parameter and sends the
 * request to opening a link, checking its password, serving a file, collecting uploaded files or
 * finishing a submit. The steps share state through the HTTP session: the PbHolder saved by
 * openPublicLink, the package password and the password the visitor entered, and the list of files
 * uploaded so far. openPublicLink has to run first in a session; every later step that finds no
 * holder in the session shows the generic error page. When a regular link is submitted, the
 * collected files can be encrypted in place, copied into the account's box folder along with a
 * link file and an artifact entry, and reported to the account owner by mail. Each template is
 * read from the config folder, and when the file is missing a built-in default is written there
 * and returned.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfu.server.AjaxFileUploadServiceImpl;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.settings.ImageFileInfo;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.syncribox.SyncriBoxConstants;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.AdminNotifier;
import com.velronia.syncrify.util.PbHolder;
import com.velronia.syncrify.util.PbHolderRegistry;
import com.velronia.syncrify.util.ServerIdentity;
import com.velronia.syncrify.util.PublicLinkPackage;
import com.velronia.syncrify.util.SyncriBoxManager;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * This class displays entry password page for the public link when opened from browser and then does
 * the processing of the link request.
 *
 */
public class PublicLink4Browser extends SyncrifyHandler implements SyncriBoxConstants {

	/**
	 * Read once, when the class loads, from a system property with a default, so setting the
	 * property later has no effect. copyToSyncriBox uses it as the first segment of the receiving
	 * path, followed by the separator and the holder key.
	 */
	protected static final String INCOMING_PATH = System.getProperty(
			StringDecoder.xorDecode(""),
			StringDecoder.xorDecode(""));
	
	/** Session key for the password entered for the public link */
	protected static final String PUBLIC_LINK_PASSWORD = "";
	
	
	/** Variable in the session contains public link account holder */
	protected static final String SV_SELECTED_PUBLIC_LINK_HOLDER = "";
	
	/**
	 * Request attribute key that dispatchByHolderType sets to the holder key just before it
	 * dispatches the page for a regular link.
	 */
	protected static final String PUBLIC_LINK_FOLDER = "";

	protected static final String PB_UPLOAD_TEMPLATE_FILE = "";
	

	/**
	 * Session key for the List of ImageFileInfo that addFilesToSession builds up over several
	 * upload requests. finalizePublicLink, handleUpdateZip and handleClientJar read it, and remove
	 * it once their processing succeeds.
	 */
	protected static final String UPLOADED_FILES_IN_CURRENT_SESSION = "";
	
	protected static final String PB_USER = "";
	
	protected static final String PB_DOWNLOAD_TEMPLATE_FILE = "";
	
	/** Session key for the password stored in the public link package */
	protected static final String ACTUAL_PASSWORD_FOR_PB = "";

	
	/**
	 * Extracts the subject line from the body of a mail. The subject is the text between
	 * a start marker and an end marker; a default subject is returned when a marker is missing.
	 *
	 * @param content the content that holds the subject markers.
	 * @return the subject line extracted from the content of this mail
	 */
	protected String extractSubjectFromBody(String content ) {
		
		// The markers are looked up in a lower-cased copy, so they match whatever their case in
		// the body. The subject is then cut from the original content, so it keeps its own case.
		String contentLowercase = content.toLowerCase();
		String start = StringDecoder.xorDecode("");
		String end = StringDecoder.xorDecode("");
		
		int iStart;
		int iEnd;
		
		// The || short-circuits, so iEnd is assigned only when the start marker was found. If
		// either marker is missing, the fixed default subject is returned instead.
		if((iStart = contentLowercase.indexOf(start)) == -1 || (iEnd = contentLowercase.indexOf(end)) == -1 ) {
			return StringDecoder.xorDecode("");
		}
		
		// The subject starts just after the start marker and stops at the end marker. For example,
		// a three-character start marker at index 3 and the end marker at index 12 give
		// content.substring(6, 12), a six-character subject.
		return content.substring(iStart + start.length(), iEnd);
	}
	
	/**
	 * Handles a file uploaded through the public link and notifies the owner of the link
	 * once the upload has completed.
	 */
	private void processUpload() {

		// This is case of uploading files to public folder link.
		PbHolder holder = (PbHolder)request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_HOLDER);
		
		// Unexpected behavior from the user. Just throw generic error page
		if( holder == null ) {
			// A missing holder means openPublicLink has not run in this session, or the session no
			// longer holds its attribute.
			showGenericError();
			return;
		}
		
		// The parameter holds the Base64-encoded path of the file, relative to the holder's
		// folder.
		String parent = request.getParameter(StringDecoder.xorDecode(""));
		
		try {
			// The decoded bytes become a String in the named charset. If that charset is
			// unsupported, parent keeps the raw parameter value.
			parent = new String( Base64FileUtil.decodeBase64(parent.toCharArray()), "");
		} catch (UnsupportedEncodingException e) { }
		
		// Same folder that getPackageFile and addFilesToSession resolve for this login and holder
		// id.
		File holderFolder = PbHolderRegistry.getInstance().getHolderFile( holder.getLogin(), holder.getHolderId() );
		File holderFile = new File( holderFolder, parent);

		// The requested file must stay inside the folder of the public link
		if( !isInsideFolder( holderFolder, holderFile ) ) {
			// The path is rejected before anything is decrypted or served, so a path that leaves
			// the folder never reaches the worker.
			showGenericError();
			return;
		}

		File uploadedFile;
	
		// Use a decrypted copy if the stored file is encrypted, so the original file isn't overwritten
		try {
			// Returns holderFile itself when it does not exist or is not encrypted. Otherwise it
			// returns a decrypted copy in a new temp folder, and the stored file is never changed.
			uploadedFile = decryptIfNeeded( holderFile );
		} catch (VelroniaException e) {
			// A decryption failure shows an error carrying the exception message, and the worker
			// is never called.
			displayError(StringDecoder.xorDecode(""), e.getMessage() );
			return;
		}
		
		// These two attributes give the worker the folder and the name of the file it should
		// handle. They point at the decrypted copy when one was made.
		request.setAttribute("", uploadedFile.getParent());
		request.setAttribute("", uploadedFile.getName());
		
		// The worker performs the transfer for this request. Afterwards notifyUploadRecipients
		// reads a size attribute from the same request.
		worker.processRequest(StringDecoder.xorDecode(""), request, response);

		// A notification goes out only when the request parameter carries the value compared here.
		// Other requests are served without any mail.
		if(request.getParameter(StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode("")) ) {
			// The decrypted copy is passed for the size comparison and the stored file for the
			// mail listing, because the copy is deleted right after.
			notifyUploadRecipients(holder, uploadedFile, holderFile);
		}
		
		// Remove the temporary decrypted copy
		if( !holderFile.equals(uploadedFile) ) {
			// Deletes the copy's whole parent folder, which is the time-named folder
			// decryptIfNeeded created for it. When no copy was made, the two File objects are
			// equal and nothing is deleted.
			FileUtils.deleteRecursively(uploadedFile.getParentFile());
		}
	}

	
	/**
	 * Canonical paths resolve "." and ".." segments, and on most platforms symbolic links too, so
	 * a relative path such as "../other" is judged by where it really ends up. An IOException
	 * while resolving counts as outside, which rejects the request.
	 */
	private boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			// A separator is appended to the base so that a sibling folder sharing the name as a
			// prefix is not accepted. With base "/data/k1", the path "/data/k10/x" fails the check
			// while "/data/k1/x" passes.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			// The folder itself is accepted as well, which is the case when the decoded parent
			// path is empty.
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sends the upload notification only after confirming that the whole file was transferred.
	 * Every failure inside is logged and the method returns normally, so serving the file is never
	 * undone by a mail problem.
	 */
	private void notifyUploadRecipients(PbHolder holder, File decryptedFile, 	File sourceOfDecryptedFile)  {
		
		// Without the size attribute there is nothing to compare against, so the method logs and
		// sends nothing.
		if( request.getAttribute("") == null ) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return;
		}
		
		// The attribute is stored as a String and parsed to a byte count here.
		long uploadedSize = Long.parseLong((String)request.getAttribute(""));
		
		// Transfer isn't complete so don't notify
		if( uploadedSize != decryptedFile.length() ) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") 
					+ CommonUtil.formatSize(decryptedFile.length()) + StringDecoder.xorDecode("") + CommonUtil.formatSize(uploadedSize) );
			return;
		}

		// On first use this may write the default mail template into the config folder.
		String template = loadMailTemplate();
		// A one-element list, so the same replaceTemplateParams used for submitted uploads can
		// fill this mail. It lists the stored file's path, not the temp copy.
		List files = new ArrayList();
		files.add( new ImageFileInfo(sourceOfDecryptedFile.getAbsolutePath()) );
		
		try {
			// The owner account is looked up by the holder's login, with null as the second
			// argument.
			UserManager manager = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder accountHolder = manager.fetchUserHolder(holder.getLogin(), null);
			
			// An unknown owner is logged as a warning and no mail is sent.
			if( accountHolder == null ) {
				LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + holder.getLogin() + StringDecoder.xorDecode(""));
				return;
			}
			
			// Reads the link package from disk for the recipient fields and the link. forAdmin is
			// true, as in sendLinkEmail. An IOException from reading it lands in the catch below.
			String mailBody = replaceTemplateParams(files, holder, template, new PublicLinkPackage( getPackageFile(holder)), true);
			// The subject is taken from the filled-in body, so placeholders between the subject
			// markers are already replaced.
			String subject = extractSubjectFromBody(mailBody);
			String address = accountHolder.getEmailRecipient();
			
			// An account without a mail recipient is logged, and no mail is sent.
			if( address == null ) {
				LoggingFW.log( 30000, this, StringDecoder.xorDecode("") );
				return;
			}

			sendEmailNotification(mailBody, subject, address);

		} catch( Exception e ) {
			// Any exception from the lookup, the package or the mail is logged with its message
			// only, and the caller goes on.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage() );
		}
	}
	
	/**
	 * Every path that builds a PublicLinkPackage reads it from this fixed-name file inside the
	 * holder's folder, which PbHolderRegistry resolves from login and holder id.
	 */
	protected File getPackageFile( PbHolder holder ) {
		return new File( PbHolderRegistry.getInstance().getHolderFile( holder.getLogin(), holder.getHolderId() ), "" );
	}
	
	/**
	 * createFileBeans builds the file list from a request parameter. The result is stored as a
	 * request attribute before the JSP is dispatched, so the page can read it.
	 */
	private void renderPage(PublicLinkPackage linkPackage) {
		// Set the files that are part of request as an attribute
		request.setAttribute(StringDecoder.xorDecode(""), linkPackage.createFileBeans( request.getParameter( StringDecoder.xorDecode("") ) ) );
		
		dispatchToJsp(StringDecoder.xorDecode(""));
	}
	
	/**
	 * Mail goes to a single recipient. The sender comes from AppConfig with a default, and bcc is
	 * null.
	 */
	protected void sendEmailNotification(String content, String subject, String recipient) {
		
		sendEmailNotification( 	 content
				 				,subject
				 				,recipient
				 				,AppConfig.getInstance().getStringValue("", StringDecoder.xorDecode(""))
								,null );
	}

	
	/**
	 * Encrypts each uploaded file in place with the server's encryption key. Nothing is encrypted
	 * when the server identity is not loaded; that case is logged with the login and holder key. A
	 * failure on one file is logged and the loop moves on to the next.
	 */
	private void encryptAttachments(DefaultUserHolder accountHolder, List<ImageFileInfo> files, PbHolder pbHolder, PublicLinkPackage linkPackage ) {
		
		if( !ServerIdentity.getInstance().isLoaded() ) {
			LoggingFW.log(40000, this,StringDecoder.xorDecode("") + accountHolder.getLogin() +
					StringDecoder.xorDecode("") + pbHolder.getHolderKey());
			return;
		}
		
		String encryptionKey = ServerIdentity.getInstance().getEncryptionKey();
		
		// Each attachment needs to be encoded
		for( ImageFileInfo file : files ) {
			File attachment = new File( file.getPath() );
			// Each attachment gets its own cipher instance and its own temp file.
			AesFileCipher cipher = new AesFileCipher();
			File tempEncrypted = TempFileManager.getInstance().createTempFileWithInfix(StringDecoder.xorDecode(""));
			
			try {
				// true selects encryption; decryptIfNeeded passes false to decrypt with the same
				// key.
				cipher.processFile( attachment, tempEncrypted, encryptionKey, true );
				
				// The original is deleted first so the encrypted temp file can take its name. When
				// the delete fails, the original stays as it was and the path is logged.
				if( attachment.delete() ) { 
					FileSystemProbe.createOperations().replaceFile(tempEncrypted, attachment);
				} else {
					LoggingFW.log(40000, this, StringDecoder.xorDecode("") + attachment);
				}
				
			} catch (IOException e) {
				// I/O and cipher failures are logged with the path and message, and the remaining
				// files are still processed.
				LoggingFW.log(40000, this,StringDecoder.xorDecode("") + attachment + StringDecoder.xorDecode("") + e.getMessage());

			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + attachment + StringDecoder.xorDecode("") + e.getMessage());
			}
		}
	}
	
	/**
	 * Template file is written with the default content if not found.
	 * @return the mail template
	 */
	private String loadMailTemplate() {

		// The template is looked up under this name in the config folder.
		String notificationFileName = "";
		String notificationTemplate = null;
		File notificationFile = new File(StaticConfig.getInstance().getConfigFolder(), notificationFileName);
		
		// An existing file wins over the built-in text, so edits to the copy in the config folder
		// take effect. When reading fails, the failure is logged and the default is rebuilt and
		// written over the file.
		if( notificationFile.exists() ) {
			try {
				notificationTemplate = CommonUtil.readFileToString(notificationFile, "");
				return notificationTemplate;
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + notificationFile 
						    + StringDecoder.xorDecode("") 
						    + e.getMessage());
			}
		}		
		
		// Write the default template file
		StringBuffer sb = new StringBuffer(11601);
		// The default template is built one line at a time, each ended by CRLF. The capacity is
		// set up front so the buffer does not have to grow.
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		// Blank template lines are appended as an empty string followed by CRLF.
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		
		// Writing the default means later calls read the file instead of rebuilding it. This write
		// passes a charset argument, while loadNotificationTemplate writes its default with
		// writeText.
		CommonUtil.writeStringToFile(notificationFile, sb.toString(), "");
		return sb.toString();
	}
	
	/**
	 * Verify the password given by the user for folder public link and display contents accordingly.
	 * 
	 */
	private void verifyPassword() {
		// A null value means the password form was not submitted, so only the password page is
		// shown.
		String formPassword = request.getParameter("");
		
		// Display password screen if no form entry
		if( formPassword == null ) {
			dispatchToJsp(StringDecoder.xorDecode(""));
			return;
		}
		
		// checkSessionPassword stored this when the link was opened. A missing value means that
		// step did not run in this session.
		String passwordInSession = (String)request.getSession().getAttribute(ACTUAL_PASSWORD_FOR_PB);
		
		// Public link Session has expired so send to generic user error
		if( passwordInSession == null ) {
			showGenericError();
			return;
		}
		
		// Case: Password is OK. Proceed to show the list of files
		if( formPassword.trim().equals( passwordInSession.trim() ) ) {

			// The raw form value is stored under the entered-password key, which
			// checkSessionPassword compares on later visits.
			request.getSession().setAttribute(PUBLIC_LINK_PASSWORD, formPassword);
			
			// Holder saved in the session by openPublicLink.
			PbHolder holder = (PbHolder)request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_HOLDER);
			File packageFile = getPackageFile( holder );
			
			try {
				// The package is read in upload mode too, so an unreadable package leads to the
				// generic error in both modes.
				PublicLinkPackage linkPackage = new PublicLinkPackage(packageFile);
				
				if( holder.isUploadMode() ) {
					// Upload-mode links go to the uploader page instead of a file list.
					initUploader( );
				} else {
					// Set the files that are part of request as an attribute
					renderPage(linkPackage);
				}
				
			} catch (IOException e) {
				// A failure to read the package is logged and the generic error page is shown.
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
				showGenericError();
			}

			// Case: Password is NOT OK.
		} else {
			// A wrong password sets an error attribute and shows the password page again. Nothing
			// is written to the session.
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			dispatchToJsp(StringDecoder.xorDecode("")); 
		}
	}
	
	/**
	 * Copies the submitted files into a per-link folder inside the account's box folder, writes a
	 * link file there, and registers the folder with SyncriBoxManager. If the box folder is
	 * unusable or the receiving folder cannot be created, the method logs and returns before the
	 * link file and the artifact entry.
	 */
	private void copyToSyncriBox(DefaultUserHolder accountHolder, List<ImageFileInfo> files, PbHolder pbHolder, PublicLinkPackage linkPackage) {
		
		// The box folder comes from the account holder and may be null.
		File syncriBoxFolder = accountHolder.getSyncriBoxFolder();
		
		// The account holder has no usable SyncriBox folder
		if( syncriBoxFolder == null || !syncriBoxFolder.exists() ) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") 
					     + pbHolder.getLogin() + StringDecoder.xorDecode("") );
			return;
		}
		
		// Create receiving folder inside SyncriBox, if needed.
		String relativePath = INCOMING_PATH + CommonUtil.SEPARATOR + pbHolder.getHolderKey();
		// The receiving folder is the box folder joined with INCOMING_PATH and the holder key. For
		// example, with INCOMING_PATH "in", key "k1" and "/" as separator, relativePath is
		// "in/k1".
		File incomingFolder = new File( syncriBoxFolder, relativePath );
		
		// Copy the files that were uploaded
		for( ImageFileInfo file : files ) {
		
			File attachment = new File( file.getPath() );
			
			// The receiving folder is created when the first file is copied. If mkdirs fails, the
			// method returns at once.
			if( !incomingFolder.exists() ) {
				if( !incomingFolder.mkdirs()) {
					LoggingFW.log(40000, this, StringDecoder.xorDecode("") + incomingFolder + StringDecoder.xorDecode(""));
					return;
				}
			}

			// Each file keeps its name inside the receiving folder.
			File target = new File( incomingFolder, file.getFileName() );
			
			try {
				CommonUtil.copyFile(attachment, target);
			} catch (IOException e) {
				// A failed copy is logged with source, target and message, and the other files are
				// still copied.
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + attachment + StringDecoder.xorDecode("") + target + StringDecoder.xorDecode("") + e.getMessage());
			}
		}
		
		// finally generate link file and add SyncriBox entry
		writeTemplateFile(files, incomingFolder, pbHolder, linkPackage);
		
		// Registers the folder with the login, the box folder's name, the relative path, a fixed
		// label, the client IP and false as the last argument.
		SyncriBoxManager.getInstance().addArtifact(	accountHolder.getLogin(), 
													syncriBoxFolder.getName(), 
													relativePath, 
													StringDecoder.xorDecode(""), 
													ClientIpResolver.getClientIp(request), 
													false	);
	}
	
	/**
	 * Prepares the uploader page. It sets the upload URL and a request attribute, fills three
	 * system properties if they are unset, then dispatches the upload JSP.
	 */
	private void initUploader( ) {

		// Set the upload URL before a file upload is attempted
		AjaxFileUploadServiceImpl.setUploadUrl(StringDecoder.xorDecode(""));
		
		// Request attribute that the upload page reads.
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

		// Each property is set only when absent, so the first request fixes its value for the
		// whole JVM. The text comes from the Messages bundle.
		if (System.getProperty(StringDecoder.xorDecode("")) == null) {
			System.setProperty(StringDecoder.xorDecode(""), Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		}
		// Same only-if-absent rule as above, with a different message key.
		if(System.getProperty(StringDecoder.xorDecode("")) == null) {
			System.setProperty(StringDecoder.xorDecode(""), Messages.getInstance().getMessage(StringDecoder.xorDecode("")) );
		}
				
		if( System.getProperty(StringDecoder.xorDecode("")) == null ) {
				// This property's value is built from two messages joined by fixed text pieces.
				System.setProperty(StringDecoder.xorDecode(""), 
						new StringBuilder(StringDecoder.xorDecode(""))
									.append( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) )
									.append( StringDecoder.xorDecode("") )
									.append( Messages.getInstance().getMessage(StringDecoder.xorDecode("")) )
									.append( StringDecoder.xorDecode("") )
									.toString() );
		}

		
		// Dispatched only after the properties and attributes above are in place.
		dispatchToJsp(StringDecoder.xorDecode(""));
	}
	
	/**
	 *  Opens the public link given in the request. If the link needs a password that is not yet
	 *  in the session, the password screen is displayed. Otherwise the upload page or the files of
	 *  the link are displayed. An error page is displayed if the link is not found.
	 *  
	 *  @param usePasswordFromEmail skips the password and upload checks and adds the sibling files.
	 */
	private void openPublicLink(boolean usePasswordFromEmail) {
		
		// The link key from the request. A missing key gets the generic error and no lookup.
		String pbLink = request.getParameter(StringDecoder.xorDecode(""));

		if( pbLink == null ) {
			showGenericError();
			return;
		}
		
		// The lookup also takes the worker's authorization level. An unknown link is logged as a
		// warning with the client IP and the key.
		PbHolder holder = PbHolderRegistry.getInstance().findHolder(pbLink, worker.getAuthorizationLevel() );
		
		if( holder == null ) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") 
					    + ClientIpResolver.getClientIp(request) 
					    + StringDecoder.xorDecode("") + pbLink + StringDecoder.xorDecode(""));
			showGenericError();
			return;
		}
		
		// Save link to session so it can be verified against password value that the user will enter
		request.getSession().setAttribute(SV_SELECTED_PUBLIC_LINK_HOLDER, holder);
		// The holder was saved in the session before any password check, so verifyPassword,
		// processUpload, addFilesToSession and dispatchByHolderType can find it later in this
		// session.
		File packageFile = getPackageFile( holder );
		
		try {
			
			// Stays null for holder types other than regular, because only regular links have a
			// package to read here.
			PublicLinkPackage linkPackage = null;
			
			// Block below is not relevant to the upload type public link
			if( holder.getType() == PbHolder.PbHolderType.regular ) {
			
				// The password check below uses the package, so the package is read first.
				linkPackage = new PublicLinkPackage(packageFile);

				// Using the password in public link (if any) compare with one stored in session
				if( !usePasswordFromEmail && checkSessionPassword(linkPackage) ) {
					// true means checkSessionPassword has already dispatched the password page, so
					// nothing else may be rendered.
					return;
				}
			}
			
			// Upload mode counts only when the password path is active. With usePasswordFromEmail
			// the files are rendered even for an upload-mode link.
			if( !usePasswordFromEmail && holder.isUploadMode() ) {
				initUploader( );
			} else {
				if( usePasswordFromEmail ) {
					// Only the path that skips the password adds the sibling files before
					// rendering.
					linkPackage.addSiblingFiles();
				}
				renderPage(linkPackage);
			}
			
		} catch (IOException e) {
			// A failure to read the package is logged and the generic error page is shown.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
			showGenericError();
		}
	}
	
	/**
	 * Returns the link-file template, using the same read-or-write-default rule as the mail
	 * templates. When the file is missing or cannot be read, a short default of four parts is
	 * written with writeText and returned.
	 */
	private String loadLinkTemplate() {
		
		File templateFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
		
		// An existing template file is returned as read, with the charset argument given.
		if( templateFile.exists() ) {
			try {
				String template = CommonUtil.readFileToString(templateFile, "");
				return template;
			} catch (IOException e) {
				// A read failure is logged, and the default below replaces the file.
				LoggingFW.log(40000, this, StringDecoder.xorDecode("")+ templateFile + StringDecoder.xorDecode(""));
			}
		}
				
		// The default link template is assembled here.
		StringBuffer notificationHtmlBuffer = new StringBuffer();	
		
		notificationHtmlBuffer.append(StringDecoder.xorDecode("")).append("\r\n");
		notificationHtmlBuffer.append("").append("\r\n");
		// These two parts are joined with no CRLF between them.
		notificationHtmlBuffer.append(StringDecoder.xorDecode("")).append(StringDecoder.xorDecode(""));
		notificationHtmlBuffer.append(StringDecoder.xorDecode("")).append("\r\n");
		
		// Written so the next call reads the file instead of rebuilding the text.
		CommonUtil.writeText(templateFile, notificationHtmlBuffer.toString());
		
		return notificationHtmlBuffer.toString();
	}
	

	
	/**
	 * Entry point of the handler: one request parameter picks the action by exact comparison with
	 * fixed values. Within a session the usual order is opening the link, optionally submitting
	 * the password, sending upload requests, then submitting. A missing or unknown value gets the
	 * generic error page.
	 */
	@Override
	protected void dealWithIt() {
		
		// May be null; every branch checks for null before comparing.
		String pbCheckerCode = request.getParameter( StringDecoder.xorDecode("") );
		
		// Case: Link launched from email
		if( pbCheckerCode != null && pbCheckerCode.equals( StringDecoder.xorDecode("") ) ) {
			// false keeps the password check and the upload-mode choice in openPublicLink.
			openPublicLink( false );
			
		// Case: A file has been uploaded
		} else if(pbCheckerCode != null && pbCheckerCode.equals( StringDecoder.xorDecode("") ) ) {
			// Serves a single file from the link's folder and may notify the owner.
			processUpload();
			
		// Case: Uploaded files are added to the session
		} else if(pbCheckerCode != null && pbCheckerCode.equals( StringDecoder.xorDecode("") ) ) {
			// Each upload request adds its files to the session list.
			addFilesToSession();
			
		// Case: Open public link for user to see files:
		} else if(pbCheckerCode != null && pbCheckerCode.equals( StringDecoder.xorDecode("") ) ) { 
			// true skips the password and upload checks and adds the sibling files.
			openPublicLink(true);
			
		} else if(pbCheckerCode != null && pbCheckerCode.equals( StringDecoder.xorDecode("") ) ) {
			// Submission of the password form.
			verifyPassword();

		// Case: When user hits submit
		} else if( pbCheckerCode != null && pbCheckerCode.equals( StringDecoder.xorDecode("") ) ) {
			// The final submit, handled according to the holder type.
			dispatchByHolderType();
			
		} else if( pbCheckerCode != null && pbCheckerCode.equals( StringDecoder.xorDecode("") ) ) {
			// Shows a fixed error title and message.
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			
		} else {
			showGenericError();
		}
	}
	
	/**
	 * Every unexpected state in this handler ends on this one page with a fixed title and message.
	 */
	private void showGenericError() {
		displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
	}
	
	/**
	 *  It handles 3 cases: manual update zip, Syncrify client jar and public link. The uploaded files are saved in the
	 *  session to be processed when the user submits.
	 */
	private void addFilesToSession() {
		// Assigned in each branch below; any other holder type throws before it is used.
		File parentFolder;
		
		// Session expired or user jumped ahead into a state
		PbHolder holder = (PbHolder)request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_HOLDER);
		// Without a holder the upload cannot be tied to a link.
		if( holder == null ) {
			showGenericError();
			return;
		}
		
		// Regular links receive files in the holder's own folder, the same folder that
		// processUpload serves from.
		if( holder.getType() == PbHolder.PbHolderType.regular ) {
			parentFolder = PbHolderRegistry.getInstance().getHolderFile( holder.getLogin(), holder.getHolderId() );
			
		} else if( holder.getType() == PbHolder.PbHolderType.manualUpdateZip ) {
			// The two special holder types use fixed folders instead of a per-link folder.
			parentFolder = new File("");
			
		} else if( holder.getType() == PbHolder.PbHolderType.syncrifyClientJar ) {
			// Fixed folder for the second special holder type.
			parentFolder = new File("");
			
		} else
			throw new VelroniaRuntimeException( StringDecoder.xorDecode("") );
		
		// Transfer file(s) to designated folder
		request.getSession().setAttribute("", parentFolder.getAbsolutePath() );
		// The worker stores the upload in the folder path just put into the session, then leaves
		// the list of new files as a request attribute.
		worker.processRequest( StringDecoder.xorDecode("") , request, response);

		// Null when this request produced no file list, in which case the session list is left as
		// it is.
		List<ImageFileInfo> files = (List<ImageFileInfo>)request.getAttribute("");
		
		if( files != null ) {
			
			// Append the last set of files to the list kept in the session
			synchronized( request.getSession().getId() ) {
				// The list is created and stored in the session when first needed. Later requests
				// add to the same stored object, so it never has to be set again.
				List<ImageFileInfo> listInSession = (List<ImageFileInfo>)request.getSession().getAttribute( UPLOADED_FILES_IN_CURRENT_SESSION );
				
				if( listInSession == null ) {
					listInSession = new ArrayList<ImageFileInfo>();
					request.getSession().setAttribute( UPLOADED_FILES_IN_CURRENT_SESSION, listInSession );
				}
				
				// Files from earlier requests stay, and this request's files are appended after
				// them.
				listInSession.addAll( files );
			}
		}
	}
	
	/**
	 * Handles the final submit according to the holder type. Regular links show the result page
	 * and then process the collected files. The two special types go to their own handlers, and
	 * any other type does nothing here.
	 */
	private void dispatchByHolderType() {
		
		// Session has expired or user jumped ahead
		PbHolder holder = (PbHolder)request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_HOLDER);
		
		// Without a holder there is nothing to submit.
		if( holder == null ) {
			showGenericError();
			return;
		}
		
		if( holder.getType() == PbHolder.PbHolderType.regular ) {
			// The holder key is made available to the result page.
			request.setAttribute(PUBLIC_LINK_FOLDER, holder.getHolderKey());
			dispatchToJsp(StringDecoder.xorDecode(""));
			// Runs after the page has been dispatched, so the files are encrypted, copied and
			// mailed after the response page is chosen.
			finalizePublicLink( holder );
			
		} else if( holder.getType() == PbHolder.PbHolderType.manualUpdateZip ) {
			// Manual update zip uploads are extracted.
			handleUpdateZip();
		} else if( holder.getType() == PbHolder.PbHolderType.syncrifyClientJar ) {
			// Client jar uploads are checked by name and existence.
			handleClientJar();
		}
	}
	
	private void finalizePublicLink(PbHolder holder) {
		// May be null when nothing was uploaded in this session.
		List<ImageFileInfo> files = (List<ImageFileInfo>)request.getSession().getAttribute(UPLOADED_FILES_IN_CURRENT_SESSION);
		
		// Before attempting any operation, get the link package
		File packageFile = getPackageFile( holder );
		
		try {
			// Read before anything else. On an IOException the session list is kept, because the
			// removal below is inside the same try.
			PublicLinkPackage linkPackage = new PublicLinkPackage( packageFile );
			 
			// Owner account of the link, looked up by login.
			DefaultUserHolder accountHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(holder.getLogin(), null);
			
			// A missing account or an empty session list is logged and nothing is processed, but
			// the list is still removed below.
			if( accountHolder == null || files == null ) {
				
				if( accountHolder == null ) LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + holder.getLogin() + StringDecoder.xorDecode(""));
				if( files       == null ) LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + holder.getLogin());
					
			} else {
			
				// Encryption, when the config flag is on, happens before the copy, so the files
				// copied into the box folder are the encrypted ones.
				if( AppConfig.getInstance().getBooleanValue("") ) {
					encryptAttachments(accountHolder, files, holder, linkPackage);
				}
				
				if( linkPackage.getUploadToHomeDir() ) {
					// Copies into the box folder only when the package asks for upload to the home
					// directory.
					copyToSyncriBox(accountHolder, files, holder, linkPackage);
				}
				
				// The owner is mailed after the encryption and the copy.
				sendLinkEmail(accountHolder, files, holder);
			}
		
			// Remove the uploaded files of this session once they have been processed
			request.getSession().removeAttribute(UPLOADED_FILES_IN_CURRENT_SESSION);
			
		} catch (IOException e) {
			// Package read failures end on the generic error page.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
			showGenericError();
		}
	}
	
	/**
	 * Sends an email with the given content to the given list of recipients.
	 *
	 * @param content content of the email
	 * @param subject subject of the email
	 * @param recipientsCSV Comma Separated String of all of the recipients
	 * @param from sender of the email
	 * @param bcc blind copy recipients, may be null
	 */
	protected void sendEmailNotification( String content, String subject, String recipientsCSV, String from, String bcc )	{
		
		try {
			// Hands bcc, sender, recipients, two fixed fields, subject and body to AdminNotifier,
			// with null and three true flags as the last arguments.
			new AdminNotifier().deliver(
					 bcc
					,from
					,recipientsCSV
					,""
					,""
					,subject
					,content
					,null
					,true
					,true
					,true
					);
			
		} catch (VelroniaException e) {
			// A delivery failure is logged with the recipients and message, and is not passed to
			// the caller.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + recipientsCSV + StringDecoder.xorDecode("") + e.getMessage());
		}
	}
	
	/**
	 * Handles an uploaded manual update zip: the zip is extracted into the folder it was uploaded to.
	 */
	private void handleUpdateZip( ) {
		
		// Files collected by addFilesToSession for this session.
		List<ImageFileInfo> filesInSession = (List<ImageFileInfo>)request.getSession().getAttribute(UPLOADED_FILES_IN_CURRENT_SESSION);
		
		// A null or empty list shows an error and stops before any file is touched.
		if( filesInSession == null || filesInSession.size() == 0 ) {
			displayError(StringDecoder.xorDecode("") , StringDecoder.xorDecode(""));
			return;
		}
		
		// There has to be only one file (the zip)
		ImageFileInfo  fileInfo = filesInSession.get(0);
		
		// Only the first entry is used; any further entries are ignored except for logging.
		File zipFile = new File( fileInfo.getPath() );
		
		// The name must match the expected one, ignoring case; any other name leads to an error
		// that names the file.
		if( zipFile.getName().equalsIgnoreCase("") ) {
			
			if( !zipFile.exists() ) {
				// A matching name whose file is gone shows an error and keeps the session list.
				displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				
			} else {
				try {
					// Extracts into the zip's own folder and returns the number of extracted
					// entries.
					int count = ArchiveUtils.unzipAll( zipFile.getAbsolutePath(), zipFile.getParent() );
					
					// Fewer than 14 entries is logged as a warning, but the upload still counts as
					// successful.
					if (count < 14) {
						LoggingFW.log(30000, 
								  this,
								  StringDecoder.xorDecode("") + count);
					}
					
					// The list is removed only on success, so after a failed extraction the same
					// files are still in the session.
					request.getSession().removeAttribute(UPLOADED_FILES_IN_CURRENT_SESSION);
					// displayError also shows the success message.
					displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
					
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
					// An extraction failure is logged and an error is shown.
					displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				}
			}
			
		} else {
			// The rejected file name is placed between two fixed text parts.
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + zipFile.getName() + StringDecoder.xorDecode(""));
		}

		// Runs after every outcome except the empty-list return, and logs each file's path.
		logFiles(filesInSession);
	}
	
	/**
	 * Handles an uploaded Syncrify client jar.
	 */
	private void handleClientJar( ) {
		
		// Files collected by addFilesToSession for this session.
		List<ImageFileInfo> filesInSession = (List<ImageFileInfo>)request.getSession().getAttribute(UPLOADED_FILES_IN_CURRENT_SESSION);
		
		// A null or empty list shows an error and stops.
		if( filesInSession == null || filesInSession.size() == 0 ) {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return;
		}
		
		// There has to be only one file
		ImageFileInfo fileInfo = (ImageFileInfo)filesInSession.get(0);
		
		// Only the first entry is checked.
		File jarFile = new File( fileInfo.getPath() );
		
		// The name is compared with the expected jar name, ignoring case.
		if( jarFile.getName().equalsIgnoreCase("") ) {
			
			// A missing file returns here with the session list still in place.
			if( !jarFile.exists() ) {
				displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				return;
			}
			
			// On success the list is removed and a message is shown, and the method returns before
			// logFiles.
			request.getSession().removeAttribute(UPLOADED_FILES_IN_CURRENT_SESSION);
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return;
		}
		
		// Reached only when the name did not match.
		displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

		// Logs the rejected list; the list stays in the session.
		logFiles(filesInSession);
	}
	
	/**
	 * Fills the message template with the uploaded files, the details of the public link and other values.
	 *
	 * @param uploadedFiles files that were uploaded (may be null)
	 * @param holder the public link holder
	 * @param template the template to fill
	 * @param linkPackage the package of the public link
	 * @param forAdmin passed on when the link is built
	 * @return content of the template after the parameters were replaced
	 */
	protected String  replaceTemplateParams( List<ImageFileInfo> uploadedFiles, PbHolder holder, String template, PublicLinkPackage linkPackage, boolean forAdmin ) {
		// Two views of the same file list: an HTML fragment and a plain list of names.
		StringBuffer htmlSB = new StringBuffer();
		StringBuffer fileNamesSB = new StringBuffer();
		// Taken from the first file that has a format, and left null until then.
		String format = null;
		
		if (uploadedFiles != null) {
			// Each file adds an HTML piece holding its name and size text, and its name plus CRLF
			// to the plain list. For files a.txt and b.txt, the plain list is
			// "a.txt\r\nb.txt\r\n".
			for (Iterator iter = uploadedFiles.iterator(); iter.hasNext();) {
				ImageFileInfo element = (ImageFileInfo) iter.next();
				htmlSB.append(StringDecoder.xorDecode("")).append(element.getFileName()).append(StringDecoder.xorDecode("")).append(element.getFileSizeText()).append(StringDecoder.xorDecode(""));
				fileNamesSB.append(element.getFileName()).append("\r\n");
				
				if (format == null) {
					format = element.getFormat();
				}
			}
		}
		if (format == null) {
			// With no files, or no file that has a format, a fixed fallback is used instead of
			// null.
			format = "";
		}

		// Set up the other parameters
		Hashtable params = new Hashtable();
		// Each value goes under a fixed placeholder name: recipient name and email from the
		// package, then the client IP, both file lists, a current timestamp, the format, the
		// link's creation time, a config value and the built link.
		params.put(StringDecoder.xorDecode(""), linkPackage.getRecipientName());
		params.put(StringDecoder.xorDecode(""), linkPackage.getRecipientEmail());
		params.put(StringDecoder.xorDecode(""), ClientIpResolver.getClientIp(request));
		params.put(StringDecoder.xorDecode(""), htmlSB.toString());
		params.put(StringDecoder.xorDecode(""), fileNamesSB.toString());
		params.put(StringDecoder.xorDecode(""), com.velronia.commons.util.FileUtil.currentTimestamp());
		params.put(StringDecoder.xorDecode(""), format);
		params.put(StringDecoder.xorDecode(""), CommonUtil.formatDateTime(holder.getCreatedTime()));
		params.put(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue("", StringDecoder.xorDecode("")) );
		// forAdmin is passed to buildLink, so mails and link files can carry different links for
		// the same key.
		params.put(StringDecoder.xorDecode(""), linkPackage.buildLink( holder.getHolderKey(), forAdmin ) );
		// Replaces the placeholders in the template with the values above, using the given
		// delimiter argument.
		return CommonUtil.expandPlaceholders(template, params, StringDecoder.xorDecode(""));
	}
	
	/**
	 * Logs each file's absolute path at level 20000.
	 */
	private void logFiles( List<ImageFileInfo> files ) {
		for( ImageFileInfo fileInfo : files ) {
			File file = new File( fileInfo.getPath() );
			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + file.getAbsolutePath());
		}
	}
	
	private void sendLinkEmail(DefaultUserHolder accountHolder, List<ImageFileInfo> files, PbHolder holder) {
		// Uses the notification template, not the mail template that notifyUploadRecipients uses.
		String template = loadNotificationTemplate();
		File packageFile = getPackageFile( holder );
		PublicLinkPackage linkPackage;
		
		try {
			// Reads the package again from disk, separately from the instance that
			// finalizePublicLink holds.
			linkPackage = new PublicLinkPackage( packageFile );
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + packageFile + StringDecoder.xorDecode("") + e.getMessage());
			// Without the package no mail can be filled, so the failure is logged and nothing is
			// sent.
			return;
		}
		
		// forAdmin is true here, while writeTemplateFile passes false.
		String mailBody = replaceTemplateParams(files, holder, template, linkPackage, true);
		String subject = extractSubjectFromBody(mailBody);
		String address = accountHolder.getEmailRecipient();
		
		// An owner without a mail recipient is logged and no mail is sent.
		if( address == null ) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + accountHolder.getLogin());
			return;
		}
		
		// Sent with the sender from AppConfig and no bcc.
		sendEmailNotification(mailBody, subject, address);
	}
	
	private void writeTemplateFile(List<ImageFileInfo> files, File folder, PbHolder holder, PublicLinkPackage linkPackage) {
		// The link file's name comes from a system property with a default.
		String linkFileName = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		File linkFile = new File( folder, linkFileName );
		String template = loadLinkTemplate();
		
		// When a link file is already in the folder, a fixed prefix is put in front of the
		// template before writing.
		if( linkFile.exists() ) {
			template = StringDecoder.xorDecode("") + template;
		}
		
		// Fills the template for the same files with forAdmin false and writes the result to the
		// link file.
		CommonUtil.writeText(linkFile, replaceTemplateParams(files, holder, template, linkPackage, false));
	}
	
	/**
	 * Works like loadMailTemplate, with its own file name and default text.
	 */
	private String loadNotificationTemplate() {

		// The template is looked up under this name in the config folder.
		String notificationFileName = "";
		String notificationTemplate = null;
		File notificationFile = new File(StaticConfig.getInstance().getConfigFolder(), notificationFileName);
		
		// An existing file wins; a read failure is logged and the default below overwrites it.
		if( notificationFile.exists() ) {
			try {
				notificationTemplate = CommonUtil.readFileToString(notificationFile, "");
				return notificationTemplate;
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + notificationFile 
											    + StringDecoder.xorDecode("") 
											    + e.getMessage());
			}
		}		
		
		// Write the default template file
		StringBuffer sb = new StringBuffer(11388);
		// The default text is built one line at a time, each ended by CRLF.
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		sb.append(StringDecoder.xorDecode("")).append("\r\n");
		// Written with writeText and no charset argument, unlike loadMailTemplate.
		CommonUtil.writeText(notificationFile, sb.toString()); 
		return sb.toString();
	}

	/**
	 * If the given file is encrypted, it is decrypted into a temp folder and the decrypted copy is returned,
	 * so the original file is left untouched.
	 * 
	 * @param file file that may or may not be encrypted.
	 * @return file that is unencrypted
	 * @see #processUpload()
	 */
	private File decryptIfNeeded(File file) throws VelroniaException {
		
		// A missing file is returned unchanged; processUpload then treats it as not encrypted.
		if( !file.exists() ) { return file; }
		
		AesFileCipher cipher = new AesFileCipher();
		
		// If not encrypted (status 0) return it now
		if( cipher.getFileStatus(file) == 0 ) { 
			return file; 
		}
		
		// An encrypted file cannot be read without the server key, so the error names the file.
		if( !ServerIdentity.getInstance().isLoaded() ) {
			throw new VelroniaException( StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("") );
		}
		
		// profile is used to locate the decryption key
		String encKey = ServerIdentity.getInstance().getEncryptionKey();
		
		// The copy goes into a folder named by the current time in milliseconds under the temp
		// location. processUpload deletes that folder as a whole.
		File tempDirectory = new File( TempFileManager.getInstance().getTempFolderLocation(), "" + System.currentTimeMillis() );
		tempDirectory.mkdirs();
		
		// The copy keeps the original name, so the worker serves it under that name.
		File tempFile = new File( tempDirectory, file.getName() );
		
		try { 
			// false selects decryption; encryptAttachments passes true.
			cipher.processFile(file, tempFile, encKey, false);
		} catch (IOException e) {
			// I/O failures are rethrown as VelroniaException with the file and message, so
			// processUpload shows them as an error.
			throw new VelroniaException( StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("") + e.getMessage() );
		}
		
		return tempFile;
	}
	
	/**
	 * Returns true only when it has dispatched the password page itself, so openPublicLink must
	 * stop. false means the content can be shown.
	 */
	private boolean checkSessionPassword( PublicLinkPackage linkPackage ) {
		
		// Case: Browser opened public link that does not require any password
		if( linkPackage.getPassword() == null || linkPackage.getPassword().trim().isEmpty() ) {
			// A null or blank package password means the link needs no password.
			return false;
		}
		
		// Stored so verifyPassword can compare the form value against it.
		request.getSession().setAttribute(ACTUAL_PASSWORD_FOR_PB, linkPackage.getPassword());
	
		// Set by verifyPassword after a correct entry earlier in this session.
		String sessionPassword = (String)request.getSession().getAttribute(PUBLIC_LINK_PASSWORD);
		
		// Correct password value found in session
		if( sessionPassword != null && sessionPassword.equals( linkPackage.getPassword() + "" ) ) {
			// An exact match, with no trimming, lets the content be shown without asking again.
			return false;
		}
		
		// Case No password found in session: Present the password screen instead of the content of the page
		dispatchToJsp(StringDecoder.xorDecode(""));
		
		// Tells openPublicLink that a response has already been dispatched.
		return true;
	}
}
