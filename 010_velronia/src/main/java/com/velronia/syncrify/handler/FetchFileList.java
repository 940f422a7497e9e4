package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.AlertNotifier;
import com.velronia.syncrify.util.FileVersions;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.NameValidator;
import com.velronia.syncrify.util.SyncManagerFactory;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.File;

import unnamed.StringDecoder;

public class FetchFileList extends PageHandler {

	private static final String	EMPTY_TEXT_		= "";
	private static final String	EMPTY_TEXT_ALT	= "";
	@Override
	protected void send404() {
		worker.respond( StringDecoder.decode(""), request, response );
	}

	/**
	 * Appends one line per file (and, in zero listing mode, per folder) to the input string buffer.<BR>
	 * When a version number is given, the size is taken from the file's headers if they can be read.
	 * 
	 * @param tabStartPos
	 * @param f
	 * @param returnValue
	 */
	private void appendFileEntries (int tabStartPos, File f, StringBuffer returnValue, boolean nonRecursive, int level, int versionNumber,
			int zeroListing, int numberOfResults) {

		int lLevel = level;

		if (!f.exists()) {
			if (LoggingFW.isDebugEnabled(EMPTY_TEXT_)) LoggingFW.log(10000, EMPTY_TEXT_, StringDecoder.decode("") + f.getAbsolutePath());
			return;
		}

		// If User wants us to return hashes!
		boolean useSHA1 = false;
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			useSHA1 = true;
		}

		// Process the folder/directory
		if (f.isDirectory()) {

			if (zeroListing == 2 && lLevel > 0) { // If requested a zero listing, report the folder itself with a size of -1
				
				// Complete path of the folder
				String fullPath = f.getPath();
				
				// Get rid of the paths that are above the root of the project
				fullPath = fullPath.substring( tabStartPos );

				// On Windows, convert the '\\' delimiters to '/'
				if (OsDetector.isWindows()) fullPath = fullPath.replace( '\\', '/' );

				returnValue
					.append( f.lastModified() )
					.append( EMPTY_TEXT_ )
					.append( -1 )
					.append( EMPTY_TEXT_ )
					.append( fullPath )
					.append( "\r\n" );
				
			}
			
			if (nonRecursive && lLevel > 0) return; // This is not-recursive operation
			
			// Get a list of files and folders, sorted
			File[] fileList = f.listFiles( FileVersions.getMatchingFilter(EMPTY_TEXT_) );
			fileList = FileUtils.sortFiles( fileList );			
			if (fileList != null) {
				if (LoggingFW.isDebugEnabled(EMPTY_TEXT_))
					LoggingFW.log(10000, EMPTY_TEXT_, StringDecoder.decode("") + f + StringDecoder.decode("") + fileList.length);
				for (int i=0; i < fileList.length; i++) {
					if (numberOfResults > 0 && i > numberOfResults) return;
					lLevel++;
					appendFileEntries( tabStartPos, fileList[i], returnValue, nonRecursive, lLevel, versionNumber, zeroListing, numberOfResults );
				}
			}
			return;
		}
		
		// Skip the file if the given active job matches it
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(EMPTY_TEXT_)
				&& request.getParameter(StringDecoder.decode("")) != null) {
			int jobNumber = Integer.parseInt( request.getParameter(StringDecoder.decode("")) );
			SyncTaskStatus taskStatus	= JobRegistry.getInstance().getActiveJob(jobNumber);
			if (taskStatus != null && taskStatus.matchesFilter(f.getAbsolutePath())) {
				return; 
			}
		}		
	
		// Complete path with file name
		String fullPath = f.getPath();		
		
		// Get file size
		long allowedFileSize = f.length();
		
		// Get rid of the paths that are above the root of the project
		fullPath = fullPath.substring( tabStartPos );
		
		// Size of the requested version, if it can be determined
		if (versionNumber != 0) { 
			AesFileCipher encryptedFile = new AesFileCipher();
			long originalFileSize = encryptedFile.getOriginalLength( f, versionNumber );
			if (originalFileSize >= 0) allowedFileSize = originalFileSize;
		}

		// On Windows, convert the '\\' delimiters to '/'
		if (OsDetector.isWindows()) fullPath = fullPath.replace( '\\', '/' );
		
		// Update the buffer
		if (useSHA1) {
			String sha1;
			try {
				sha1 = HashUtil.hashFileWithLog(f);
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				sha1 = StringDecoder.decode("");
			}
			returnValue.append( sha1 ).append( EMPTY_TEXT_ );
		}
		returnValue
		.append(f.lastModified())						// last modified
		.append(EMPTY_TEXT_)							// field separator
		.append(allowedFileSize)						// size 
		.append(EMPTY_TEXT_)							// field separator
		.append(fullPath)								// relative path
		.append("\r\n");								// return & line feed
		
		if (LoggingFW.isDebugEnabled(EMPTY_TEXT_)) LoggingFW.log(10000, EMPTY_TEXT_, StringDecoder.decode("") + fullPath);
	}
	
	
	@Override
	protected void send401() {
		worker.respond( StringDecoder.decode(""), request, response );
	}

	
	private void writeFileList(int tabStartPos, File f, boolean nonRecursive, int versionNumber, int zeroListing, int numberOfResults) {
		StringBuffer out = new StringBuffer( 32000 );
		appendFileEntries( tabStartPos, f, out, nonRecursive, 0, versionNumber, zeroListing, numberOfResults );		
		response.setCharacterEncoding( EMPTY_TEXT_ );		
		displayText( out.toString() );
	}

	@Override
	public boolean handle() {

		String relativePath	= request.getParameter(StringDecoder.decode(""));
		String login			= request.getParameter( "uid" );
		String passwordMD5		= request.getParameter( "" );
		boolean bDynamic		= request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));;
		if ( LoggingFW.isDebugEnabled(EMPTY_TEXT_)) LoggingFW.log( 10000, EMPTY_TEXT_, StringDecoder.decode("") + getAllRequestHeaders() );
				
		// Turn away the request if the tracker does not accept it
        if (RequestTracker.getInstance().tryHandle(request, login, passwordMD5)) {
        	LoggingFW.log(30000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
        	displayText( EMPTY_TEXT_ );
        	return true;
        }		
		
		if (relativePath == null || relativePath.trim().length()==0) { 
			displayText( EMPTY_TEXT_ );
			return true;
		}
				
		// Clean up the requested path
		relativePath = FileUtil.replace(relativePath, StringDecoder.decode(""), EMPTY_TEXT_, true );
		
        // Make sure what is requested is a valid name
        if (!NameValidator.isValidName(relativePath)) {	        			
			AlertNotifier.getInstance().notifyType(request, 2, StringDecoder.decode("") + relativePath, login==null ? StringDecoder.decode("") : login );
			
			RequestTracker.getInstance().recordAttempt(request, login, passwordMD5, false);
			displayText( StringDecoder.decode("") );
			return true;
		}
        
		// The project name comes before the '$'; without it there is no project
        int	dollarSignPos	= relativePath.indexOf( '$' );
		if (dollarSignPos < 0) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + relativePath);
			displayText( StringDecoder.decode("") );
			return true;
		}
		
		
		// Chop the project name and the actual path from the input
		String projectName	= relativePath.substring(0, dollarSignPos);
		if ((projectName != null && projectName.equals(EMPTY_TEXT_)) || projectName.equals(StringDecoder.decode(""))){
			AlertNotifier.getInstance().notifyType(request, 2, StringDecoder.decode("") + relativePath, login==null ? StringDecoder.decode("") : login );
			RequestTracker.getInstance().recordAttempt(request, login, passwordMD5, false);
			send404();
			return true;
		}
		if (LoggingFW.isDebugEnabled(EMPTY_TEXT_)) LoggingFW.log( 10000, EMPTY_TEXT_, StringDecoder.decode("") + projectName );
		
		
		// Create a user holder, which will be used to get user's repository folder
		DefaultUserHolder	uh	= UserManagerFactory.getInstance().createUserManager().fetchUserHolder( login, passwordMD5 );
		if (uh == null) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + login + StringDecoder.decode("") + relativePath);
			displayText( StringDecoder.decode("") );
			return true;
		}
		
		SyncManager.SMFileType fileType = bDynamic ? SyncManager.SMFileType.dynamic : SyncManager.SMFileType.regular;
		String filePathWOProject= relativePath.substring( dollarSignPos + 1 );
		
		SyncManager smanager 	= SyncManagerFactory.createSyncManager();	
		File root 				= null;

		if (bDynamic) {
			String[] tokens = FileUtil.tokenize( filePathWOProject );
			if (tokens != null && tokens.length > 0) {
				// List from the parent of the first path element
				root = smanager.getAbsoluteFile( uh.getLogin(), projectName, tokens[ 0 ], EMPTY_TEXT_, fileType ).getParentFile();
			}
			else {
				root = smanager.getAbsoluteFile( uh.getLogin(), projectName, EMPTY_TEXT_, EMPTY_TEXT_, fileType );
			}			
		}
		else root = smanager.getAbsoluteFile( uh.getLogin(), projectName, EMPTY_TEXT_, EMPTY_TEXT_, fileType );
		
		if (root == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + uh.getLogin() +  StringDecoder.decode("") + projectName + StringDecoder.decode("") + bDynamic + StringDecoder.decode("") + relativePath );
			displayText( StringDecoder.decode("") );
			return true;
		}
		
		int startPos		= root.getAbsolutePath().length();
		File targetFolder	= new File( root.getAbsoluteFile(), filePathWOProject );
		if (LoggingFW.isDebugEnabled(EMPTY_TEXT_)) LoggingFW.log( 10000, EMPTY_TEXT_, StringDecoder.decode("") + targetFolder.getPath() + StringDecoder.decode("") + filePathWOProject);

		if (!NameValidator.isValidName( targetFolder.getPath() )) {
			AlertNotifier.getInstance().notifyType(request, 2, StringDecoder.decode("") + relativePath, login==null ? StringDecoder.decode("") : login );
			RequestTracker.getInstance().recordAttempt(request, login, passwordMD5, false);
			displayText( StringDecoder.decode(""));
			return true;
		}

		if (!NameValidator.isValidName(filePathWOProject)) {
			AlertNotifier.getInstance().notifyType(request, 2, StringDecoder.decode("") + relativePath, login==null ? StringDecoder.decode("") : login );
			RequestTracker.getInstance().recordAttempt(request, login, passwordMD5, false);
			displayText( StringDecoder.decode(""));
			return true;
		}
		
		
		// Whether only the top level of the folder is listed
		boolean nonRecursive	= request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		
		// Optional version number, 0 when not given
		int versionNumber = 0;
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0)
			try {
				versionNumber = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
			} catch (Throwable t) {
				LoggingFW.log( 40000, this, StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) );
			}

			int zeroListing = request.getParameter( StringDecoder.decode("") ) == null ? 0 : Integer.parseInt(request.getParameter( StringDecoder.decode("") ));
			
			// Whether or not the listing should be limited by a certain number
			int numberOfResults	= request.getParameter(StringDecoder.decode("")) == null ? -1: Integer.parseInt(request.getParameter( StringDecoder.decode("") ));
			
			// A result limit switches to the zero listing mode
			if (numberOfResults > 0) zeroListing = 2; 
			
			writeFileList( startPos, targetFolder, nonRecursive, versionNumber, zeroListing, numberOfResults );
			return true;
	}
}
