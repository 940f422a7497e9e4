/*
 * Sends a plain-text listing of the files under one of a user's project folders. handle() reads
 * the login, password, path and option parameters. It stops early, with its own reply, when the
 * request tracker's checkHandlers check returns true, when the path is empty or invalid, when
 * there is no '$' separator or project name, or when the login fails. Otherwise it resolves the
 * project folder through the sync manager. sendFileList then runs the recursive appendFileEntries,
 * which writes one CRLF-terminated line per entry into a single StringBuffer that is sent as one
 * response. Every path through handle() returns true, so the request always counts as handled.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.FileMerger;
import com.velronia.syncrify.util.ReportSender;
import com.velronia.syncrify.util.NameValidator;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.File;

import unnamed.StringDecoder;

public class FetchFileList  extends BaseRequestHandler {	
	
	private static final String placeholderText = "";
	private static final String placeholderTextAlt = "";
	
	/**
	 * Given the folder's abolute path, folder and relative path,
	 * this method appends file names to a StringBuffer
	 * @param folderAbsoluteLength the length of the folder's absolute path
	 * @param folder the folder to iterate
	 * @param display string buffer to append the file names
	 * @param shallow if <code>true</code>, only files in given folder are looked up. If <code>false</code>, look up all sub-folders.
	 * @param level greater than zero for entries below the starting folder
	 */
	private void appendFileEntries(int folderAbsoluteLength, File folder, StringBuffer display, boolean shallow, int level, int encryptionTokenSize, int requestSource, int maxAge) {
		// A file or folder that does not exist adds nothing to the listing and is only logged at
		// debug level.
		if (!folder.exists()) {
			if (LoggingFW.isDebugEnabled("")) LoggingFW.log(10000, "", StringDecoder.decode("") + folder.getAbsolutePath());
			return;
		}
		File[] files;
		// computeHash is read from the request on every call, recursive ones included; when true,
		// a digest column comes before the other fields of each file line.
		boolean computeHash = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))); 
		if (folder.isDirectory()) {
			String name;			
			// With requestSource 2, each folder below the start (level > 0) gets its own line with
			// its modification time and a size of -1. The starting folder itself never gets a
			// line.
			if (requestSource == 2 && level > 0) {
				name = folder.getPath();
				// Cutting off the first folderAbsoluteLength characters leaves a path relative to
				// the project folder; for example, project "/data/u/p" (length 9) and folder
				// "/data/u/p/docs" give "/docs".
				name = name.substring(folderAbsoluteLength);				
				// Backslashes become '/', so clients see one separator on every platform.
				if (OsDetector.isWindows()) name = name.replace('\\', '/');
				display.append(folder.lastModified()).append(placeholderTextAlt).append(-1).append(placeholderTextAlt).append(name).append("\r\n");						
			}			
			// In shallow mode a subfolder ends the recursion after its optional folder line, so
			// only files directly inside the start folder are listed.
			if (shallow && level > 0) return; 
			// Children pass through FileMerger's named-part filter and are then ordered by
			// FileUtils.sortFiles, which sets the line order of the output.
			files = folder.listFiles(FileMerger.namedPartFilter(""));
			files = FileUtils.sortFiles(files);
			
			// If the sorted array is null, this folder adds nothing.
			if (files != null) {
				if (LoggingFW.isDebugEnabled("")) LoggingFW.log(10000, "", StringDecoder.decode("") + folder + StringDecoder.decode("") + files.length);  
				for (int i=0; i < files.length; i++) {
					// A positive maxAge cuts off this folder's remaining children once the index
					// passes it; with maxAge 3, the children at indexes 0 to 3 are visited, four
					// in all.
					if (maxAge > 0 && i > maxAge) return; 
					// level is above zero for every child, which is what the folder-line and
					// shallow checks test.
					level++;
					appendFileEntries(folderAbsoluteLength, files[i], display, shallow, level, encryptionTokenSize, requestSource, maxAge);
				}
				return;
			}
			return;
		}
		
		// When this request parameter matches, a job id from the request selects a sync job
		// through the session registry; if a job is returned and it filters this file's absolute
		// path, the file is left out.
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("")) {			
			final String paramJobId = request.getParameter(StringDecoder.decode(""));
			if (paramJobId != null) {
				// A non-numeric job id makes parseInt throw NumberFormatException, which is not
				// caught here.
				int jobId = Integer.parseInt(paramJobId);
				SyncJob job;
				job = SessionRegistry.getInstance().expireSession(jobId);
				File currentFile;
				if (job != null) {
					currentFile = folder;
					if (job.isFiltered(currentFile.getAbsolutePath()) == true) return;
				}				
			}
		}
		
		String currentFilePath = folder.getPath();
		String name = currentFilePath.substring(folderAbsoluteLength);
		
		// When encryptionTokenSize is nonzero, the on-disk length is replaced by the original
		// length that AesFileCipher reads from the file; a negative result keeps the raw length.
		long size = folder.length();
		if (encryptionTokenSize != 0) {
			AesFileCipher cipher = new AesFileCipher();
			long actualSize = cipher.readOriginalLength(folder, encryptionTokenSize);
			if (actualSize >= 0) size = actualSize;
		}
		
		if (OsDetector.isWindows()) name = name.replace('\\', '/');
		if (computeHash) {
			String digest;
			try {				
				digest = DigestUtil.hashFile(folder) ;				
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));				
				digest = StringDecoder.decode("");
			}
			display.append(digest).append(placeholderTextAlt);
		} 
		// Each file line holds the modification time, size and relative name, joined by
		// placeholderTextAlt and ended with CRLF.
		display.append(folder.lastModified()).append(placeholderTextAlt).append(size).append(placeholderTextAlt).append(name).append("\r\n");
		if (LoggingFW.isDebugEnabled("")) LoggingFW.log(10000, "", StringDecoder.decode("") + name); // just some trace logging		
	}
	
	/**
	 * Append the folder's files to the string buffer	 
	 * @param folder the folder for which the file listing needs to be performed
	 * @param shallow if <code>true</code>, only fetch direct children files. If <code>false</code>, search the whole sub-tree
	 * @param maxAge if positive, limits the number of entries listed per folder
	 */
	private void sendFileList(int absoluteLength, final File folderToTraverse, boolean shallow, int secret, int requestSource, int maxAge) {		
		// The buffer starts with room for 32000 characters; nothing is sent until the whole
		// traversal has finished.
		StringBuffer display = new StringBuffer(32000);
		// The traversal starts at level 0, so the start folder itself never gets a folder line.
		appendFileEntries(absoluteLength, folderToTraverse, display, shallow, 0, secret, requestSource, maxAge);
		response.setCharacterEncoding("");
		displayText(display.toString());
	}
		
	/**
	 * Reports a not-found case as an error message through displayError; handle() calls it when
	 * the project name is rejected.
	 */
	@Override
	protected void send404() {
		displayError(StringDecoder.decode(""), "");		
	}

	/**
	 * Reports an authorization failure as an error message through displayError.
	 */
	@Override
	protected void send401() {
		displayError(StringDecoder.decode(""), "");		
	}

	@Override
	public boolean handle() {
			
		String requestedPath = request.getParameter(StringDecoder.decode(""));
		String login = request.getParameter("uid");
		String password = request.getParameter("");
		
		// dynamicMode selects SMFileType.dynamic and changes how the project folder is resolved
		// below.
		boolean dynamicMode = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		
		if (LoggingFW.isDebugEnabled("")) LoggingFW.log(10000, "", StringDecoder.decode("") + getAllRequestHeaders());
						
		// If the request tracker's check returns true, the login is logged at warning level and an
		// empty reply ends the request before any path or credential work.
		if (RequestTracker.getInstance().checkHandlers(request, login, password) == true) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));			
			displayText("");
			return true;
		}
		
		if (requestedPath == null || requestedPath.trim().length() == 0) {
			displayText("");
			return true;
		}
		// Every occurrence of a decoded substring is replaced with the empty string before the
		// path is validated.
		requestedPath = CommonUtil.replace(requestedPath, StringDecoder.decode(""), "", true);
		
		// Each rejected name is reported to ReportSender and recorded as a failed access before a
		// short error text is sent.
		if (!NameValidator.isValidName(requestedPath)) {
			ReportSender.getInstance().logEvent(request, 2, StringDecoder.decode("") + requestedPath, login == null ? StringDecoder.decode("") : login);
			RequestTracker.getInstance().logAccess(request, login, password, false);
			displayText(StringDecoder.decode(""));
			return true;
		}
		
		// The path has the form project$relative; for example, "docs$sub/a" gives project "docs"
		// and relative path "sub/a".
		int pos = requestedPath.indexOf('$');
        if (pos < 0) {
        	Auditor.getInstance().log(request, 14, StringDecoder.decode("") + requestedPath);
        	displayText(StringDecoder.decode(""));
        	return true;
        }
        String projectName = requestedPath.substring(0, pos); 
        // An empty project name, or one equal to a decoded reserved value, is reported, logged as
        // a failed access and answered through send404.
        if (projectName == null || projectName.equals("") || projectName.equals(StringDecoder.decode(""))) {
        	ReportSender.getInstance().logEvent(request, 2, StringDecoder.decode("") + requestedPath, login == null ? StringDecoder.decode("") : login);
        	RequestTracker.getInstance().logAccess(request, login, password, false);
        	send404();
        	return true;        	
        } 
        if (LoggingFW.isDebugEnabled("")) LoggingFW.log(10000, "", StringDecoder.decode("") + projectName);
                
        // Credentials are checked only after the path has passed the syntax checks; a null holder
        // is audited with the login and path.
        DefaultUserHolder holder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, password); 
        if (holder == null) {
        	Auditor.getInstance().log(request, 14, StringDecoder.decode("") + login + StringDecoder.decode("") + requestedPath);
        	displayText(StringDecoder.decode(""));
        	return true;
		}
        
        SyncManager.SMFileType type = dynamicMode ? SyncManager.SMFileType.dynamic : SyncManager.SMFileType.regular;        
        String relativePath = requestedPath.substring(pos + 1);
        File projectFolderFile;
        File folderToTraverse;
        // In dynamic mode, the first element of the relative path is handed to getAbsoluteFile and
        // the project folder is that result's parent; otherwise the project folder is resolved
        // directly.
        if (dynamicMode) {
        	String[] splitParts = CommonUtil.splitPath(relativePath);
        	if (splitParts != null && splitParts.length > 0) {
        		folderToTraverse = SyncManagerFactory.createSyncManager().getAbsoluteFile(holder.getLogin(), projectName, splitParts[0], "", type);        		
        		projectFolderFile = folderToTraverse.getParentFile();
        	} else {
        		projectFolderFile = SyncManagerFactory.createSyncManager().getAbsoluteFile(holder.getLogin(), projectName, "", "", type);
        		folderToTraverse = projectFolderFile;
        	}
        } else {
        	projectFolderFile = SyncManagerFactory.createSyncManager().getAbsoluteFile(holder.getLogin(), projectName, "", "", type);
        	folderToTraverse = projectFolderFile;
        }
        
        // A null project folder is logged at error level with the login, project, mode and path,
        // and ends the request.
        if (projectFolderFile == null) {
  			LoggingFW.log(40000, this, StringDecoder.decode("") + holder.getLogin() + StringDecoder.decode("") + projectName + StringDecoder.decode("") + dynamicMode + StringDecoder.decode("") + requestedPath);
  			displayText(StringDecoder.decode(""));
        	return true;
        }
        // The length of repositoryPath is the prefix that appendFileEntries cuts from each listed
        // path.
        String repositoryPath = projectFolderFile.getAbsolutePath();        
        // The traversal root is rebuilt from the project folder plus the whole relative path,
        // replacing the folder chosen above; for example, project "/data/p" and relative "a/b"
        // give "/data/p/a/b".
        folderToTraverse = new File(projectFolderFile.getAbsoluteFile(), relativePath);
        if (LoggingFW.isDebugEnabled("")) LoggingFW.log(10000, "", StringDecoder.decode("") + folderToTraverse.getPath() + StringDecoder.decode("") + relativePath);

        // Both the combined path and the relative part are validated again, with the same
        // reporting as the first check.
        if (!NameValidator.isValidName(folderToTraverse.getPath())) {
			ReportSender.getInstance().logEvent(request, 2, StringDecoder.decode("") + requestedPath, login == null ? StringDecoder.decode("") : login);
			RequestTracker.getInstance().logAccess(request, login, password, false);
			displayText(StringDecoder.decode(""));
			return true;
		}
        
        if (!NameValidator.isValidName(relativePath)) {
			ReportSender.getInstance().logEvent(request, 2, StringDecoder.decode("") + requestedPath, login == null ? StringDecoder.decode("") : login);
			RequestTracker.getInstance().logAccess(request, login, password, false);
			displayText(StringDecoder.decode(""));
			return true;
		}

        boolean shallow = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
        
        // A value that cannot be parsed is logged, and secretLength stays 0, which turns off the
        // encrypted-length lookup.
        int secretLength = 0;
        if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
        	try {
        		secretLength = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
        	} catch (Throwable th) {
        		LoggingFW.log(40000, this, StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")));
        	}
        }
        
        // signature becomes the requestSource passed to appendFileEntries; a non-numeric value
        // here is not caught.
        int signature = 0;
        if (request.getParameter(StringDecoder.decode("")) != null) signature = Integer.parseInt(request.getParameter(StringDecoder.decode(""))); 
        
        int maxAge = -1;
        if (request.getParameter(StringDecoder.decode("")) != null) maxAge = Integer.parseInt(request.getParameter(StringDecoder.decode(""))); 
        // A positive maxAge forces requestSource 2, so folder lines are included whenever a
        // per-folder limit is set.
        if (maxAge > 0) signature = 2;
	        
        sendFileList(repositoryPath.length(), folderToTraverse, shallow, secretLength, signature, maxAge);
        return true;
	}
}
