/*
 * Serves the file manager's remote calls against the local file system: listing, searching, cut or
 * copy and paste, zipping and unzipping, renaming, deleting and creating folders, plus several
 * calls that return fixed answers. Most file-changing calls run the same guard chain first:
 * validateSession, checkForAccess with an operation code, and isFileNameKosher on the path,
 * mounting point and names. After the guards, getFilePath resolves the directory through
 * getAbsolutePathFromMountingPoint, and the result of the work is recorded with Auditor. State
 * that spans calls lives in the HTTP session: cutOrCopy stores a CopyFileHolder that paste reads
 * back, the protected searchFiles stores its match list for later listings, and getFiles records
 * the current path and mounting point. Protected hooks such as validateSession, isQuotaReached,
 * notifyDeletion, getFileFlag and isFileAllowedToBeZipped have permissive or empty defaults that
 * subclasses can override.
 */
package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ActiveClientsHolder;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.LockFileStatus;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PasteOptionsForOneFile;
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.client.SpecialFileHolder;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.ajaxfe.client.VersionedFile;
import com.velronia.ajaxfe.contract.FileManagerServer;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.FileUploadStatusManager;
import com.velronia.commons.fileupload.FileUploadItem;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FlaggedConfig;
import com.velronia.commons.util.WildcardFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileFilterRules;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static unnamed.StringDecoder.decode;

/**
 * Has no instance fields, only static constants, so all per-user state passes through the
 * HttpServletRequest and its session.
 */
public class DefaultFileManagerServer implements FileManagerServer {

	public static final String SV_CURRENT_MOUNTING_POINT = "";
	public static final String SV_CURRENT_PATH = "";
	protected static final String SV_FILES_AFTER_SEARCH_RESULTS = "";

	public static final String SV_REMOTE_CLIPBOARD = "";

	protected static final String SYNAMAN_SEARCH_RESULTS = "";

	private static final String sessionAttributeKey = "";
	public static final String TEMP_ZIP_FILE_PREFIX = "";
	public static final String ERROR_PREFIX = "";

	private static final String searchResultsKey = "";

	private static final String tempUploadPrefix = "";

	@Override
	public void abortUpload(HttpServletRequest request, String mountingPoint, String relativePathname, String fileUploadItemId) {
		String sessionId = request.getSession().getId();
		FileUploadStatusManager.getInstance().cancelItem(sessionId, fileUploadItemId);
		// Resolved on the request thread and declared final so the anonymous Runnable can capture
		// it; the request itself is never used inside the thread.
		final File pathName = getFilePath(request, mountingPoint, relativePathname);
		Thread t = new Thread (new Runnable() {
			public void run () {		
				// Wait briefly before removing the partial upload files.
				try  {Thread.sleep(3000);}catch(InterruptedException ie){}
				// Deletes only the direct children that match the temporary-upload pattern in
				// removeTemporaryUploadedFiles; the directory itself is left in place.
				removeTemporaryUploadedFiles(pathName);
				
			}
		});
		// The thread is started but never joined, and an interrupted sleep is swallowed, so
		// cleanup can start early without the caller knowing.
		t.start();
	}

	@Override
	public boolean verifyEncryptionPassword (HttpServletRequest request, String mountingPoint, String relativePathname, String fileName, String password) {
		if(password != null && password.equals(decode(""))){
			return true;
		}
		else{
			return false;
		}
	}

	@Override
	public MountingPoint[] getMountingPoints (HttpServletRequest request) throws AFEException {
		validateSession(request);
		MountingPoint[] mountingPoints = new MountingPoint[3];

		// Mounting points are hard-coded.
		mountingPoints[0] = new MountingPoint(decode(""), decode(""), 3);
		mountingPoints[1] = new MountingPoint("", decode(""), 2);
		mountingPoints[2] = new MountingPoint(decode(""), decode(""), 1);

		return mountingPoints;
	}

	@Override
	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest request, String mountingPoint, String relativePathname, String [] fileNames, boolean autoGenerateUrl, int validityTimeInDays, boolean sendEmailNotification, 
			String url, String message, String reportOpen, String maxNumOfAccess, String userPass, String password, boolean encryptUrl) {
		String publicLink = decode("");
		PublicLinkMeta publicLinkMeta = new PublicLinkMeta();
		publicLinkMeta.setUrl(publicLink);
		publicLinkMeta.setMessage(decode(""));
		publicLinkMeta.setErrorMessage(decode(""));
		if (validityTimeInDays<=0){
			publicLinkMeta.setExpiresOn(0);
		}
		else{
			// The 1000L literal makes the product long; with int arithmetic, 1000*3600*24*25 =
			// 2,160,000,000 would overflow. For example, 7 days adds 604,800,000 ms to the current
			// time.
			publicLinkMeta.setExpiresOn(System.currentTimeMillis()+(1000L*3600*24*validityTimeInDays));
		}
		return publicLinkMeta;
	}

	@Override
	public String generatePublicLink(HttpServletRequest request, String mountingPoint, String mountingPointRelativePathname, String[] selectedFileNames, boolean canCreateNewLink, int validityPeriod, boolean canEmail, String recipientEmails,
			String subject, String message, String nbrDownload, String password, String confirmPassword, boolean reuseExistingLink) {

		try {
			// Deliberate delay before returning the link.
			Thread.sleep(5000);
		} catch (InterruptedException e) {}
		String publicLink = decode("");
		// The same link value is inserted twice in the returned text, with fixed decoded fragments
		// around it.
		return decode("")+subject+decode("")+validityPeriod+decode("")+decode("")+publicLink+decode("")+publicLink+decode("");
	}

	@Override
	public String deleteFile(HttpServletRequest request, String mountingPoint, String relativePathname, String[] selectedFileNames) throws AFEException {
		validateSession(request);
		if (!checkForAccess(request, mountingPoint, 4)){
			return "";
		}
		if (!isFileNameKosher(request, relativePathname)){
			return "";
		}

		if (!isFileNameKosher(request, mountingPoint)){
			return "";
		}

		if (selectedFileNames != null && selectedFileNames.length > 0){
			for (int i =0; i < selectedFileNames.length; ++i){
				if (!isFileNameKosher(request, selectedFileNames[i])){
					return "";
				}
			}
		}
		// The empty-selection check comes after the name loop; that loop does nothing on null or
		// empty input, so both cases reach this message.
		if (selectedFileNames == null || selectedFileNames.length == 0){
			return decode("");
		}
		int count = selectedFileNames.length;
		long bytes = 0;
		int files = 0;
		int errors = 0;
		for (int i=0; i < count; ++i){
			// The parent directory is resolved again for each entry through getFilePath; entries
			// are children of that directory, not full paths.
			File selectedFile = new File (getFilePath(request, mountingPoint, relativePathname), selectedFileNames[i]);
			LoggingFW.log(10000,"",new StringBuilder(decode("")).append(selectedFile.getAbsolutePath()).toString());
			// Directories and files count errors differently: a directory counts as failed only
			// when deleteActualFile returns null, while a file also counts as failed when its
			// total file count is zero or less.
			if (selectedFile.isDirectory()){
				FlaggedConfig flaggedConfig = deleteActualFile(request, mountingPoint, selectedFile);
				if (flaggedConfig == null){
					++errors;
				}
				else{
					// A directory adds whatever totals the recursive delete reported, which can be
					// zero for an empty folder without counting as an error.
					bytes += flaggedConfig.getTotalBytes();
					files += flaggedConfig.getTotalFiles();
				}
			}
			else{
				FlaggedConfig flaggedConfig = deleteActualFile(request, mountingPoint, selectedFile);
				if (flaggedConfig == null || flaggedConfig.getTotalFiles() <= 0){
					++errors;
				}
				else{
					++files;
					bytes += flaggedConfig.getTotalBytes();
				}
			}
		}
		// Called with the accumulated totals even when some entries failed, so the totals cover
		// only what was actually removed.
		notifyDeletion(request, mountingPoint, bytes, files);
		String ajaxMessage = decode("");
		// Example: 3 names with 1 failure give the single-error message; 2 failures give a message
		// containing 2 and 3; 0 failures fall through to the audit entry and the null return.
		if (errors == 1){
			return new StringBuilder(decode("")).append(ajaxMessage).toString();
		}
		if (errors > 1){
			return new StringBuilder(decode("")).append(errors).append(decode("")).append(count).append(decode("")).append(ajaxMessage).toString();
		}
		FileUtil.joinWith(selectedFileNames, decode(""));
		// The audit entry with operation 4 is written only when no entry failed, with the selected
		// names joined into one string.
		Auditor.getInstance().log(request, 4, FileUtil.joinWith(selectedFileNames, decode("")));
		return (String)null;
	}

	/**
	 * Returns a FlaggedConfig whose totals describe what was removed. Directories go through
	 * FileUtils.deleteFiltered with a null filter, and their result can be null. A single file
	 * always gets a non-null result, with its totals set to zero when File.delete fails;
	 * deleteFile reads those zero totals as an error.
	 */
	protected FlaggedConfig deleteActualFile(HttpServletRequest request, String mountingPoint, File file) {
		if (file.isDirectory()){
			FileFilter fileFilter = null;
			return FileUtils.deleteFiltered(file, fileFilter);
		}
		else{
			// The size is read before deletion, because File.length() returns 0 once the file no
			// longer exists.
			FlaggedConfig flaggedConfig = new FlaggedConfig (1, file.length());
			flaggedConfig.setFlagged(true);
			if (!file.delete()){
				flaggedConfig.setTotalBytes(0);
				flaggedConfig.setTotalFiles(0);
			}
			return flaggedConfig;
		}
	}


	/**
	 * Empty hook that deleteFile calls after every batch with the bytes and file counts removed;
	 * subclasses can override it to track usage.
	 */
	protected void notifyDeletion(HttpServletRequest request, String mountingPoint, long bytes, int files) {
	}

	@Override
	public UploadingFileStatus getUploadingFileStatus(javax.servlet.http.HttpServletRequest request) {
		UploadingFileStatus uploadingFileStatus = new UploadingFileStatus();
		String sessionId = request.getSession().getId();
		FileUploadItem fileUploadItem = FileUploadStatusManager.getInstance().findActiveItem(sessionId);
		if (fileUploadItem == null){
			uploadingFileStatus.setApproximateSize(decode(""));
			uploadingFileStatus.setFileName("");
			uploadingFileStatus.setPercentDone(0);
			uploadingFileStatus.setPercentDoneString(decode(""));
			uploadingFileStatus.setTransferredSoFar("");
			uploadingFileStatus.setTimeElapsed("");
			uploadingFileStatus.setTimeRemaining("");
			uploadingFileStatus.setSpeed(decode(""));

		}
		else{
			double percentDone = fileUploadItem.getPercentDone();
			// Example: an item at 100 percent whose state is still renaming is reported as 99, so
			// the client does not treat the upload as finished before the file has its final name.
			if (percentDone == 100 && fileUploadItem.getState() == FileUploadItem.FileUploadState.renaming){
				// Do not report 100% while the file is still being renamed.
				percentDone = 99;
			}
			uploadingFileStatus.setApproximateSize(FileUtil.formatSize(fileUploadItem.getTotalSize()));
			uploadingFileStatus.setFileName(fileUploadItem.getFileName());
			uploadingFileStatus.setPercentDone(percentDone);
			uploadingFileStatus.setPercentDoneString(FileUtil.formatPercent(percentDone));
			uploadingFileStatus.setTransferredSoFar(FileUtil.formatSize(fileUploadItem.getTransferredBytes()));
			uploadingFileStatus.setTimeElapsed(fileUploadItem.getTimeElapsed());
			uploadingFileStatus.setTimeRemaining(fileUploadItem.getTimeRemaining());
			uploadingFileStatus.setSpeed(fileUploadItem.getSpeed());
			uploadingFileStatus.setErrorMsg(fileUploadItem.getErrorMsg());
			LoggingFW.log(10000, "", new StringBuilder(decode("")).append(fileUploadItem.getErrorMsg()).append(decode("")).append(sessionId).toString());
		}

		return uploadingFileStatus;
	}


	@Override
	public String downloadPreReqAnswer (HttpServletRequest request, String encryptedPassword, int nbrAccess) throws AFEException {
		return "";	
	}

	@Override
	public String downloadPreReqQuestion(HttpServletRequest request, String mountingPoint, String relativePathname, String[] selectedFileNames) throws AFEException {
		return decode("");	
	}

	@Override
	public void decommission() {}

	@Override
	public FileVersionHolder fetchFileVersions(HttpServletRequest request, String mountingPoint, String relativePathname, String filename) {
		FileVersionHolder fileVersionHolder = new FileVersionHolder();
		fileVersionHolder.setFileName(filename);
		int tf = 3; // total files
		VersionedFile versionedFiles[] = null;
		if (filename.startsWith(decode(""))){
			tf = 10;
			versionedFiles = new VersionedFile[tf];
			fileVersionHolder.setEncrypted(true);
		}
		else{
			versionedFiles = new VersionedFile[tf];
		}
		// The total is set from tf, so it always equals the array length: 3 or 10.
		fileVersionHolder.setTotalFiles(tf);
		versionedFiles[0] = new VersionedFile(Integer.MAX_VALUE, decode(""), decode(""));
		versionedFiles[1] = new VersionedFile(15, decode(""), decode(""));
		versionedFiles[2] = new VersionedFile(14, decode(""), decode(""));

		// This test has the same argument as the sizing test above, so indices 3 to 9 are written
		// only when the array was allocated with 10 slots.
		if (filename.startsWith(decode(""))){
			versionedFiles[3] = new VersionedFile(13, decode(""), decode(""));
			versionedFiles[4] = new VersionedFile(12, decode(""), decode(""));
			versionedFiles[5] = new VersionedFile(11, decode(""), decode(""));
			versionedFiles[6] = new VersionedFile(10, decode(""), decode(""));
			versionedFiles[7] = new VersionedFile(9, decode(""), decode(""));
			versionedFiles[8] = new VersionedFile(8, decode(""), decode(""));
			versionedFiles[9] = new VersionedFile(7, decode(""), decode(""));
		}
		fileVersionHolder.setFiles (versionedFiles);
		return fileVersionHolder;
	}

	/**
	 * Grants an operation only when the mounting point matches a configured friendly name and
	 * MountingPoint.isAllowed agrees. Operation codes used in this class are 4 for delete, 8 for
	 * rename, 16 for cut, copy and paste, 32 for new folder, and 64 for zip and unzip. A null
	 * name, no match, or an AFEException from getMountingPoints all give false.
	 */
	protected boolean checkForAccess(HttpServletRequest request, String mountingPoint, int operation) {
		if (mountingPoint == null){
			return false;
		}
		// Only one trailing character is removed, so the name must carry at most one such suffix
		// to match a friendly name.
		if (mountingPoint.endsWith (decode(""))){
			mountingPoint = mountingPoint.substring(0, mountingPoint.length()-1);
		}
		try{
			MountingPoint [] mountingPoints = getMountingPoints(request);
			if (mountingPoints == null){
				return false;
			}
			for (int i=0; i < mountingPoints.length; ++i){
				// The first matching entry decides the result; any later entries with the same
				// friendly name are never consulted.
				if (mountingPoints[i].getFriendlyName().equals(mountingPoint)){
					return mountingPoints[i].isAllowed(operation);
				}
			}
		}
		catch (AFEException afe){
		}
		return false;
	}

	/**
	 * A null name passes, so callers that need a value must check for null separately. Only the
	 * first '$' is turned into '/' before FileUtil.isSafeName is applied; for example, "a$b$c" is
	 * tested as "a/b$c".
	 */
	protected boolean isFileNameKosher(HttpServletRequest request, String fileName) {
		if (fileName == null){
			return true;
		}
		int index = fileName.indexOf('$');
		if (index >= 0){
			char [] cs = fileName.toCharArray();
			cs[index] = '/';
			fileName = new String (cs);
		}
		return FileUtil.isSafeName(fileName);
	}

	/**
	 * Returns true. newFolder refuses to create folders when this returns false, and getFiles then
	 * leaves directories out of listings.
	 */
	protected boolean includeSubFolders(HttpServletRequest request, String mountingPoint) {

		// Sub folders are always shown.
		return true;
	}

	/**
	 * Takes the text after the last dot, in lower case. Examples: "Report.TAR.GZ" gives "gz",
	 * "README" gives "", ".profile" gives "profile", and "name." gives "" because the substring
	 * starts at the end.
	 */
	protected String getFileExtension(File file) {
		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index == -1){
			return "";
		}
		String extension = name.substring(index+1); 
		extension = extension.toLowerCase();
		return extension;
	}

	/**
	 * Directories get a fixed type text. Files without an extension get an empty string. Other
	 * files get the extension followed by a fixed suffix.
	 */
	protected String getFileType (File file) {
		if (file.isDirectory()){
			return decode("");
		}
		String extension = getFileExtension(file);
		if (extension.isEmpty()){
			return "";
		}
		return (extension+decode(""));
	}

	/**
	 * Every public file operation calls this first, so an override that throws AFEException stops
	 * the request before any path is resolved.
	 */
	protected void validateSession (HttpServletRequest request) throws AFEException {
		// No session validation by default.
	}

	@SuppressWarnings({"unchecked", "unused"})
	protected void fillFileOptions(PasteOptions pasteOptions, List<File> files) {
		PasteOptionsForOneFile [] optionsForOneFile = new PasteOptionsForOneFile[files.size()];
		int index = 0;
		for (int i=0; i < files.size(); ++i,++index){
			PasteOptionsForOneFile pasteOptionsForOneFile = new PasteOptionsForOneFile ();
			pasteOptionsForOneFile.setFileName(files.get(index).getName());
			optionsForOneFile[index] = pasteOptionsForOneFile;
		}
		pasteOptions.setFiles(optionsForOneFile);
	}

	/**
	 * Empty hook that zipFiles calls when it builds a temporary download archive, before the
	 * selection is checked for emptiness.
	 */
	protected void handleMultipleFilesDownload(HttpServletRequest request, String relativePathname, String name, String[] selectedFileNames) {
	}

	/**
	 * Maps a mounting point to its root by prefix; the tests run in order and the first match
	 * wins. getCanonicalFile resolves the root once; an IOException from it falls through to the
	 * final non-canonical fallback, as does an unknown name. A null mountingPoint throws
	 * NullPointerException.
	 */
	protected File getAbsolutePathFromMountingPoint (HttpServletRequest request, String mountingPoint) {
		try{ 
			if (mountingPoint.startsWith(decode(""))){
				return new File(decode("")).getCanonicalFile();
			}
			if (mountingPoint.startsWith(decode(""))){
				return new File(decode("")).getCanonicalFile();
			}
			if (mountingPoint.startsWith(decode(""))){
				return new File(decode("")).getCanonicalFile();
			}
		}
		catch (IOException ioe){
		}
		return new File(decode(""));
	}

	/**
	 * Returns null when the relative path or the mounting point fails isFileNameKosher; the final
	 * name is not checked. The result is built with File(parent, child) joins, so no separator
	 * handling is needed.
	 */
	public File getAbsolutePathFromMountingPointAndPath (HttpServletRequest request, String mountingPoint, String relativePathname, String name) {
		if (!isFileNameKosher(request, relativePathname)){
			return null;
		}
		if (!isFileNameKosher(request, mountingPoint)){
			return null;
		}
		File mountingPointFile = getAbsolutePathFromMountingPoint(request, mountingPoint);
		File relativePath = new File (mountingPointFile, relativePathname);
		File absolutePath = new File (relativePath, name);
		return absolutePath;
	}

	@Override
	public File getFilePath(HttpServletRequest request, String mountingPoint, String relativePathname) {
		if (relativePathname != null && !relativePathname.isEmpty()){
			if (!isFileNameKosher(request, relativePathname)){
				return new File(decode(""));
			}
			File file = new File(getAbsolutePathFromMountingPoint(request, mountingPoint) + relativePathname);
			// The joined path is checked a second time, so a combination that fails only after
			// joining is also turned into the fallback.
			if (!isFileNameKosher(request, file.getPath())){
				return new File(decode(""));
			}
			return file;
		}
		return getAbsolutePathFromMountingPoint(request, mountingPoint);
	}

	/**
	 * Creates the directory when it is missing; the mkdirs result is not checked, so a failure
	 * surfaces only when zipFiles tries to write the archive.
	 */
	protected File getTempFilePathForZippedFiles(){
		File tempDir = new File("");
		if (!tempDir.exists()){
			tempDir.mkdirs();
		}
		return tempDir;
	}

	@SuppressWarnings("unchecked")
	protected void paste(PasteOptions pasteOptions, CopyFileHolder copyFileHolder, File destinationFileNamePath) {
		List<File> sourceFileNames = copyFileHolder.getSourceFileNames();
		// Read once before the loop, so setting state 2 for one conflict does not change how later
		// files in the same round are handled.
		int fileState = pasteOptions.getFileState();
		PasteOptionsForOneFile pasteOptionsForOneFile;

		for (int i=0; i < sourceFileNames.size(); ++i){

			File destinationFileName = new File (destinationFileNamePath.getAbsolutePath()+FileUtil.SEPARATOR+sourceFileNames.get(i).getName());
			pasteOptionsForOneFile = pasteOptions.getFile(sourceFileNames.get(i).getName());
			// Files handled earlier in the loop stay copied; the break only stops the remaining
			// ones.
			if (pasteOptionsForOneFile == null){
				LoggingFW.log(40000, this, decode(""));
				pasteOptions.appendMessageFromServer(decode(""));
				pasteOptions.setFileState(3);
				break;
			}

			// Directories are copied recursively with copyTo and plain files with copyFile; both
			// set action 4 on the entry.
			if (!destinationFileName.exists()){
				try {
					LoggingFW.log(10000,"",decode(""));
					if (sourceFileNames.get(i).isDirectory()){
						FileUtil.copyTo(sourceFileNames.get(i), destinationFileName, null, true);	
						pasteOptionsForOneFile.setAction(4);
					}
					else{
						FileUtil.copyFile(sourceFileNames.get(i), destinationFileName);
						pasteOptionsForOneFile.setAction(4);
					}
					LoggingFW.log(10000,"",new StringBuilder(decode("")).append(sourceFileNames.get(i).getAbsolutePath()).append(decode("")).append(destinationFileName.getAbsolutePath()).toString());
					if (copyFileHolder.isForCopy() == false){
						// For a cut, remove the source once it has been copied.
						sourceFileNames.get(i).delete();
					}
				} catch (IOException e) {
					// An IOException is recorded as a message and the loop continues. The
					// non-empty message also keeps the final state from being switched to 1.
					pasteOptions.appendMessageFromServer(e.getMessage());
				}
			}
			else if (destinationFileName.exists() && fileState == 0){
				LoggingFW.log(10000,"",decode(""));
				pasteOptions.setFileState(2);
			}
			else if (destinationFileName.exists() && pasteOptionsForOneFile.getAction() == 2){
				try {
					LoggingFW.log(10000,"",decode(""));
					// File.equals compares the abstract path names. Pasting onto the source's own
					// location therefore takes the branch below and copies to a name from
					// getNextCopy instead of deleting the source.
					if (! destinationFileName.equals(sourceFileNames.get(i))){
						if (sourceFileNames.get(i).isDirectory()){
							if (destinationFileName.exists()){
								FileUtils.deleteRecursively(destinationFileName);
							}
							FileUtil.copyTo(sourceFileNames.get(i), destinationFileName, null, true);	
							pasteOptionsForOneFile.setAction(4);
						}
						else{
							if (destinationFileName.exists()){
								destinationFileName.delete();
							}
							FileUtil.copyFile(sourceFileNames.get(i), destinationFileName);
							pasteOptionsForOneFile.setAction(4);
						}
					}
					else{
						// Source and destination are the same: copy to a new name
						File nextCopy2 = getNextCopy(destinationFileName);
						if (sourceFileNames.get(i).isDirectory()){
							if (nextCopy2.exists()){
								FileUtils.deleteRecursively(nextCopy2);
							}
							FileUtil.copyTo(sourceFileNames.get(i), nextCopy2, null, true);	
							pasteOptionsForOneFile.setAction(4);
						}
						else{
							if (nextCopy2.exists()){
								nextCopy2.delete();
							}
							FileUtil.copyFile(sourceFileNames.get(i), nextCopy2);
							pasteOptionsForOneFile.setAction(4);
						}
					}

					if (copyFileHolder.isForCopy() == false){
						// For a cut, remove the source once it has been copied.
						sourceFileNames.get(i).delete();
					}
				} catch (IOException e) {
					pasteOptions.appendMessageFromServer(e.getMessage());
				}
				// Set after an overwrite attempt even when an IOException was recorded; the
				// message in pasteOptions still carries the error.
				pasteOptions.setFileState(1);
			}
			else if (destinationFileName.exists() &&  pasteOptionsForOneFile.getAction() == 3){
				LoggingFW.log(10000,"",decode(""));
			}
			else if (pasteOptionsForOneFile.getAction() == 0){
				LoggingFW.log(40000,"",decode(""));
			}
		}
		// A round that ends with state 0 and no messages had no conflicts and no errors, so it is
		// marked done with state 1.
		if (pasteOptions.getFileState() == 0 && pasteOptions.getMessageFromServer().isEmpty()){
			pasteOptions.setFileState(1);
		}
		return;
	}

	/**
	 * Returns the given file when it does not exist yet. Otherwise it builds a prefixed name in
	 * the same parent folder, tries up to 100 times, and returns the first candidate that does not
	 * exist, or null when every attempt is taken.
	 */
	protected File getNextCopy(File destinationFileName) {
		if (!destinationFileName.exists()){
			return destinationFileName;
		}
		String name;
		File test = new File (destinationFileName.getParent(), destinationFileName.getName());
		for (int i=0; i < 100; ++i){
			name = decode("")+destinationFileName.getName();
			test = new File (destinationFileName.getParent(), name);
			if (!test.exists()){
				return test;
			}
		}
		return null;
	}

	@Override
	public PasteOptions paste(HttpServletRequest request, String mountingPoint, String relativePathname, PasteOptions pasteOptions) throws AFEException {
		validateSession(request);

		if (!isFileNameKosher(request, relativePathname)){
			pasteOptions = new PasteOptions();
			pasteOptions.setFileState(3);
			pasteOptions.setMessageFromServer("");
			return pasteOptions;
		}
		if (!isFileNameKosher(request, mountingPoint)){
			pasteOptions = new PasteOptions();
			pasteOptions.setFileState(3);
			pasteOptions.setMessageFromServer("");
			return pasteOptions;
		}

		if (!checkForAccess(request, mountingPoint, 16)){
			pasteOptions = new PasteOptions();
			pasteOptions.setFileState(3);
			pasteOptions.setMessageFromServer("");
			return pasteOptions;
		}

		if (isQuotaReached(request, mountingPoint)){
			pasteOptions = new PasteOptions();
			pasteOptions.setFileState(3);
			pasteOptions.setMessageFromServer("");
			return pasteOptions;
		}

		CopyFileHolder copyFileHolder = (CopyFileHolder)request.getSession().getAttribute("");
		if (copyFileHolder == null){
			pasteOptions = new PasteOptions();
			pasteOptions.setFileState(3);
			pasteOptions.setMessageFromServer(decode(""));
			return pasteOptions;			
		}
		if (pasteOptions == null){
			// Initial call
			pasteOptions = new PasteOptions();
			fillFileOptions(pasteOptions, copyFileHolder.getSourceFileNames());
			paste(pasteOptions, copyFileHolder, getFilePath(request, mountingPoint, relativePathname));
			Auditor.getInstance().log(request, 7, copyFileHolder.toString());
		}
		else {
			// Follow-up call
			paste(pasteOptions, copyFileHolder, getFilePath(request, mountingPoint, relativePathname));
			Auditor.getInstance().log(request, 7, copyFileHolder.toString());
		}
		return pasteOptions;
	}

	/**
	 * Returns false; paste and unzipFiles check it before writing, so an override that returns
	 * true blocks both calls.
	 */
	protected boolean isQuotaReached(HttpServletRequest request, String mountingPoint) {
		return false;
	}

	@Override
	public String cutOrCopy(boolean typeCut, HttpServletRequest request, String mountingPoint, String relativePathname, String selectedFileNames[]) throws AFEException {
		validateSession(request);
		if (!checkForAccess(request, mountingPoint, 16)){
			return "";
		}

		if (!isFileNameKosher(request, relativePathname)){
			return "";
		}

		if (!isFileNameKosher(request, mountingPoint)){
			return "";
		}


		if (selectedFileNames != null && selectedFileNames.length > 0){
			for (int i =0; i < selectedFileNames.length; ++i){
				if (!isFileNameKosher(request, selectedFileNames[i])){
					return "";
				}
			}
		}

		if (selectedFileNames == null || selectedFileNames.length == 0){
			return decode("");
		}

		StringBuffer messageFromServer = new StringBuffer();
		String absolutePathname = getFilePath(request, mountingPoint, relativePathname).getAbsolutePath();
		CopyFileHolder copyFileHolder = new CopyFileHolder(typeCut);

		File file;
		// Ensures a trailing separator so each name concatenates into a child path; for example,
		// "/data/docs" becomes "/data/docs/" before "a.txt" is added.
		if (!absolutePathname.endsWith(FileUtil.SEPARATOR)){
			absolutePathname+=FileUtil.SEPARATOR;
		}
		for (int i =0; i < selectedFileNames.length; ++i){
			file = new File (absolutePathname+selectedFileNames[i]);
			if (file.exists()){
				copyFileHolder.addASourceFile(file); 
			}
			else{
				messageFromServer.append(selectedFileNames[i]).append(decode(""));
			}
		}

		if (copyFileHolder.getSourceFileNames().size() > 0){
			request.getSession().setAttribute("", copyFileHolder);
		}

		if (messageFromServer.length() > 0){
			Auditor.getInstance().log(request, 14, messageFromServer.toString());
			return messageFromServer.toString();
		}

		// A single name gets a fixed reply. Longer selections get the count followed by a suffix,
		// audited with code 6 for a cut and code 8 for a copy; for example, 3 names cut give "3"
		// plus the suffix.
		if (selectedFileNames.length == 1){
			return decode("");
		}

		int count = selectedFileNames.length;
		if (typeCut){
			Auditor.getInstance().log(request, 6, copyFileHolder.toString());
			return count+decode("");
		}
		else{
			Auditor.getInstance().log(request, 8, copyFileHolder.toString());
			return count+decode("");
		}
	}

	/**
	 * Non-empty search text becomes a WildcardFilter. Null or empty text gives null, which
	 * getFiles treats as listing everything.
	 */
	protected FilenameFilter getFileFilter(HttpServletRequest request, String mountingPoint, String relativePathname, File file, String searchText) {
		if (searchText != null && searchText.length() > 0){
			return new WildcardFilter().buildFilter(searchText);
		}
		else{
			return null;
		}
	}

	/**
	 * Returns the input directory. zipFiles compares the result by reference, and an override that
	 * returns a different directory has that directory deleted recursively once the archive is
	 * finished.
	 */
	protected File getPathAfterPreparation(HttpServletRequest request, String mountingPoint, File selectedFile, String[] selectedFileNames) {
		return selectedFile;
	}

	@Override
	public String zipFiles(HttpServletRequest request, String mountingPoint, String relativePathname, String zipFileName, String selectedFileNames[]) throws AFEException{
		validateSession(request);
		if (!isFileNameKosher(request, relativePathname)){
			Auditor.getInstance().log(request, 9, new StringBuilder(decode("")).append(zipFileName).append(decode("")).append(relativePathname).toString());
			return "";
		}
		if (!isFileNameKosher(request, mountingPoint)){
			Auditor.getInstance().log(request, 9, new StringBuilder(decode("")).append(zipFileName).append(decode("")).append(relativePathname).toString());
			return "";
		}
		File selectedFile = getFilePath(request, mountingPoint, relativePathname);
		// The resolved path is checked again, as in getFilePath, before its existence is tested.
		if (!isFileNameKosher(request, selectedFile.getPath())){
			Auditor.getInstance().log(request, 9, new StringBuilder(decode("")).append(zipFileName).append(decode("")).append(relativePathname).toString());
			return "";
		}

		if (!selectedFile.exists()){
			return decode("");
		}
		if (selectedFileNames != null && selectedFileNames.length > 0){
			for (int i =0; i < selectedFileNames.length; ++i){
				if (!isFileNameKosher(request, selectedFileNames[i])){
					Auditor.getInstance().log(request, 9, new StringBuilder(decode("")).append(zipFileName).append(decode("")).append(FileUtil.joinWith(selectedFileNames, decode(""))).toString());
					return "";
				}
			}
		}

		// Temporary download archives need no zip permission
		if (!zipFileName.startsWith("") && !checkForAccess(request, mountingPoint, 64)){
			return "";
		}

		boolean useRemote = false;
		// The temporary prefix is removed before the name is checked and used, so the stored
		// archive name carries no prefix.
		if (zipFileName.startsWith("")){
			useRemote = true;
			zipFileName = zipFileName.substring("".length());

			// hook into download event
			handleMultipleFilesDownload(request, mountingPoint, relativePathname, selectedFileNames);
		}

		// Validate inputs. Complain if necessary. 
		if (!isFileNameKosher(request, zipFileName)){
			return decode("");
		}
		// This comes after the download hook, so the hook also runs for an empty selection.
		if (selectedFileNames == null || selectedFileNames.length == 0){
			return decode("");
		}

		File zipFile;
		if (useRemote){
			// The session id leads the temporary file name, which keeps archives of different
			// sessions apart inside the shared temp directory.
			zipFile = new File (getTempFilePathForZippedFiles(), new StringBuilder(request.getSession().getId()).append("").append(zipFileName).toString());
		}
		else{
			zipFile = new File (selectedFile, zipFileName);
		}
		ZipArchiver zipArchiver;
		try {
			zipArchiver = new ZipArchiver(zipFile.getAbsolutePath(), true);
			// Entries are stored relative to the base directory set below, so the archive holds
			// names from the selected folder downward rather than absolute paths.
			zipArchiver.setRelativePaths(true);
			File selectedInputFile = selectedFile ;
			boolean isTemp = false;
			if (useRemote){
				selectedInputFile = getPathAfterPreparation(request, mountingPoint, selectedFile, selectedFileNames);
				// A reference comparison: only an override of getPathAfterPreparation that returns
				// a new File marks the input as temporary.
				if (selectedInputFile != selectedFile){
					isTemp = true;
				}
			}
			zipArchiver.setBaseDirectory(selectedInputFile.getAbsolutePath());

			for (int i =0; i < selectedFileNames.length; ++i){
				File f = new File (selectedInputFile, selectedFileNames[i]);
				LoggingFW.log(10000,"",new StringBuilder(decode("")).append(f.getAbsolutePath()).append(decode("")).toString());
				if (f.isDirectory()){
					// Directory contents go through this filter, which rejects two fixed names and
					// then asks isFileAllowedToBeZipped; single files bypass the filter.
					zipArchiver.addDirectoryFiles(f.getAbsolutePath(), new FilenameFilter (){
						@Override
						public boolean accept(File dir, String name) {
							if (name != null && (name.equals(decode("")) || name.equals(""))){
								return false;
							}
							return isFileAllowedToBeZipped(dir, name);
						}			
					});
				}
				else{
					zipArchiver.addFileToArchive(f.getAbsolutePath()+FileUtil.SEPARATOR);
				}
			}
			zipArchiver.finishArchive();
			// The prepared copy is removed only after finishArchive returns; if any of the caught
			// exceptions is thrown, it stays on disk.
			if (isTemp){
				FileUtils.deleteRecursively(selectedInputFile);
			}
			Auditor.getInstance().log(request, 9, new StringBuilder(decode("")).append(zipFileName).append(decode("")).append(FileUtil.joinWith(selectedFileNames, decode(""))).toString());
		} 
		catch (VelroniaException e) {
			LoggingFW.log(40000,this,e.getMessage(),e);
			return decode("");
		} 
		catch (IOException e) {
			LoggingFW.log(40000,this,e.getMessage(),e);
			return decode("");
		} 
		catch (InvalidInputException e) {
			LoggingFW.log(40000,this,e.getMessage(),e);
			return decode("");
		}
		return (String)null;
	}

	/**
	 * Returns true for every entry; zipFiles consults it only for files inside selected
	 * directories.
	 */
	protected boolean isFileAllowedToBeZipped(File dir, String name) {
		return true;
	}

	/**
	 * Deletes the direct children of the directory whose names match a regular-expression include
	 * rule; subfolders are not searched. A null or missing directory, or no matches, returns
	 * without doing anything, and failed deletes are ignored.
	 */
	protected void removeTemporaryUploadedFiles(File pathNameAsFile) {
		if (pathNameAsFile == null || !pathNameAsFile.exists()){
			return;
		}
		FileFilterRules fileNameFilterRules = new FileFilterRules();
		fileNameFilterRules.setRegexMode(true);
		fileNameFilterRules.addInclude(decode(""));
		
		File [] list = pathNameAsFile.listFiles(fileNameFilterRules);
		if (list == null || list.length == 0){
			return;
		}
		for (int i=0; i <  list.length; ++i){
			list[i].delete();
		}
	}

	@Override
	public String unzipFiles(HttpServletRequest request, String mountingPoint, String relativePathname, String zipFileName) throws AFEException{
		validateSession(request);
		File selectedFile = getFilePath(request, mountingPoint, relativePathname);
		if (!selectedFile.exists()){
			return decode("");
		}
		if (!checkForAccess(request, mountingPoint, 64)){
			return decode("");
		}
		if (isQuotaReached(request, mountingPoint)){
			return decode("");
		}
		if (!isFileNameKosher(request,relativePathname) || !isFileNameKosher(request,zipFileName)){
			return decode("");
		}
		if (!isFileNameKosher(request, mountingPoint)){
			return decode("");
		}
		String pathNameToUnzip;
		// The archive path is the folder, a separator and the name; the destination is the folder
		// with a trailing separator.
		pathNameToUnzip = selectedFile.getAbsolutePath()+FileUtil.SEPARATOR;
		pathNameToUnzip += zipFileName;

		try {
			int rtnStatus = ZipArchiver.extractZipFileAll(pathNameToUnzip, selectedFile.getAbsolutePath()+FileUtil.SEPARATOR);
			Auditor.getInstance().log(request, 10, new StringBuilder(decode("")).append(zipFileName).toString());
			// Status 0 and status 1 have their own messages; any other value is embedded as a
			// number in a generic message.
			if (rtnStatus == 0){
				return decode("");
			}
			if (rtnStatus == 1){
				return decode("");

			}
			return new StringBuilder(decode("")).append(rtnStatus).append(decode("")).toString();
		} catch (VelroniaException e) {
			LoggingFW.log(40000,this,e.getMessage(),e);
			// A VelroniaException from extraction is logged and reported with the archive name; no
			// audit entry is written on this path.
			return new StringBuilder(decode("")).append(zipFileName).append(decode("")).toString();
		}
	}

	@Override
	public FileHolder[] getFiles (HttpServletRequest request, String mountingPoint, String relativePathname, String searchInputBox) throws AFEException{
		validateSession(request);

		if (!FileUtil.isSafeName(relativePathname)){
			return null;
		}

		if (isSpecialLocation(mountingPoint, relativePathname)){
			return getFilesForSpecialLocations (request, mountingPoint, relativePathname, searchInputBox);
		}

		// Holds the start time and is later turned into the elapsed milliseconds written to the
		// debug log.
		long ms=System.currentTimeMillis();

		File selectedFile = getFilePath(request, mountingPoint, relativePathname);
		if (!FileUtil.isSafeName(selectedFile.getPath())){
			return null;
		}

		int actualImageWidth = 0;
		// An optional request attribute gives the image width; it is parsed with 0 as the default
		// and passed to getImagePath.
		if (request.getAttribute(decode("")) != null){
			String strImageWidth = (String)request.getAttribute(decode(""));
			actualImageWidth = FileUtil.parseIntOrDefault(strImageWidth, 0);
		}

		if (selectedFile.exists() && selectedFile.isDirectory()){
			LoggingFW.log(10000,"",new StringBuilder(decode("")).append(selectedFile.getAbsolutePath()).toString());
			File [] fileList ;
			FilenameFilter filter = getFileFilter(request, mountingPoint, relativePathname, selectedFile, searchInputBox);
			if (filter != null){
				fileList = selectedFile.listFiles(filter);
			}
			else{
				fileList = selectedFile.listFiles();	
			}
			if (fileList == null){
				return null;
			}
			List<FileHolder> fileHolders = new ArrayList<FileHolder>(fileList.length);
			FileHolder fileHolder;
			String fileName ;
			boolean isDirectory ;
			boolean includeSubFolders = includeSubFolders(request, mountingPoint);
			for (int i =0; i < fileList.length; ++i){
				fileName = fileList[i].getName();
				isDirectory = fileList[i].isDirectory();
				// Plain files are always listed, while directories are listed only when
				// includeSubFolders allows them.
				if (!isDirectory || includeSubFolders){
					fileHolder = new FileHolder ();
					fileHolder.setName(fileName);
					fileHolder.setFileType(getFileType(fileList[i]));
					fileHolder.setImagePath(getImagePath(fileList[i], actualImageWidth));
					fileHolder.setModifiedDate(getFileDate(fileList[i]));
					fileHolder.setPath(relativePathname);
					fileHolder.setModifiedDataAsLong(fileList[i].lastModified());
					fileHolder.setDirectory(isDirectory);
					if (isDirectory){
						// Directories get a fixed size text, zero bytes and no flags; only files
						// are measured and flagged.
						fileHolder.setSize(decode(""));
						fileHolder.setSizeInBytes(0);
					}
					else{
						fileHolder.setSize(getFileSize(fileList[i]));
						fileHolder.setSizeInBytes(fileList[i].length());
						fileHolder.setFlags(getFileFlag(request, fileList[i]));
					}
					fileHolders.add(fileHolder);
				}
			}
			// Sorted with the natural ordering of FileHolder before conversion to an array.
			Collections.sort (fileHolders);
			ms=System.currentTimeMillis()-ms;

			LoggingFW.log(10000,"",new StringBuilder(decode("")).append(FileUtil.formatElapsed(ms)).append(decode("")).append(fileHolders.size()).append(decode("")).append(selectedFile.getPath()).toString());
			request.getSession().setAttribute("", selectedFile.getAbsolutePath()); 
			request.getSession().setAttribute("",mountingPoint);
			Auditor.getInstance().log(request, 3, selectedFile.getPath());
			return fileHolders.toArray(new FileHolder[0]);
		}
		else{
			// A missing or non-directory path is logged as a warning and gives null rather than an
			// empty array.
			LoggingFW.log(30000,this,new StringBuilder(decode("")).append(relativePathname).toString());
			ms=System.currentTimeMillis()-ms;
			LoggingFW.log(10000,"",new StringBuilder(decode("")).append(FileUtil.formatElapsed(ms)).append(decode("")).toString());
		}
		return null;
	}

	/**
	 * A null path is never special; otherwise it is special when it starts with either of two
	 * markers.
	 */
	protected boolean isSpecialLocation(String mountingPoint, String relativePathname) {
		if (relativePathname != null && (relativePathname.startsWith (decode("")) || relativePathname.startsWith(""))){
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	protected FileHolder[] getFilesForSpecialLocations(HttpServletRequest request, String mountingPoint, String relativePathname, String searchInputBox) throws AFEException {
		if (relativePathname.startsWith (decode(""))){
			relativePathname = relativePathname.substring("".length()+1);
		}
		else if (relativePathname.startsWith("")){
			relativePathname = relativePathname.substring("".length());
		}

		File selectedFile = getFilePath(request, mountingPoint, relativePathname);
		return getFileHoldersForOneFolder (
				request, 
				relativePathname, 
				(List<File>)request.getSession().getAttribute(""),
				selectedFile);
	}


	@Override
	public SpecialFileHolder searchFiles(HttpServletRequest request, String mountingPoint, String relativePathname, String fileNameParam, String content, long sizeFrom, long sizeTo){
		if (relativePathname == null){
			relativePathname = "";
		}
		SpecialFileHolder holder = new SpecialFileHolder();
		holder.setNodeName("");
		holder.setNodeText(decode(""));
		if (content != null && !content.isEmpty()){
			holder.setFileHolders(searchFilesWithContent(request, mountingPoint, relativePathname, fileNameParam, content, sizeFrom, sizeTo));
			return holder;
		}
		else{
			holder.setFileHolders(searchFiles(request, mountingPoint, relativePathname, fileNameParam, sizeFrom, sizeTo));
			@SuppressWarnings("unchecked")
			List<File> files = (List<File>)request.getSession().getAttribute(""); 
			if (files == null){
				return holder;
			}
			else{
				holder.setResultCount(files.size());
				return holder;
			}
		}
	}


	@SuppressWarnings("unchecked")
	protected FileHolder[] getFileHoldersForOneFolder(
			HttpServletRequest request,
			String relativePathname, 
			List<File> files, 
			File file) {

		List<FileHolder> fileHolders = new ArrayList<FileHolder>();
		boolean isDirectory ;
		// Declared for strings but used raw with File objects, so duplicate detection relies on
		// File.equals comparing path names.
		Set pathNames = new HashSet<String> ();

		int actualImageWidth = 0;
		if (request.getAttribute(decode("")) != null){
			String strImageWidth = (String)request.getAttribute(decode(""));
			actualImageWidth = FileUtil.parseIntOrDefault(strImageWidth, 0);
		}

		File netPathName;
		String logMsg;
		int relativeDepth;
		for (Iterator<File> iter = files.iterator(); iter.hasNext();){
			netPathName = iter.next();
			if (netPathName.getParentFile () == null){
				continue;
			}
			relativeDepth = FileUtil.relativeDepth(netPathName, file);
			if (relativeDepth == -1){
				logMsg=new StringBuilder(decode("")).append(netPathName).append(decode("")).append(file).toString();
				LoggingFW.log(10000, this, logMsg);
				continue;
			}
			if (relativeDepth>0){
				// Show only parent and nothing more. 
				netPathName = FileUtil.ancestorAt(netPathName, relativeDepth-1);
				// Only collapsed ancestors are recorded in the set, so several matches inside the
				// same subfolder produce a single entry for it.
				if (pathNames.contains(netPathName)){
					continue;
				}
				pathNames.add(netPathName);
			}

			FileHolder fileHolder = new FileHolder ();
			
			isDirectory = netPathName.isDirectory();
			fileHolder.setName(netPathName.getName());
			fileHolder.setFileType(getFileType(netPathName));
			fileHolder.setImagePath(getImagePath(netPathName, actualImageWidth));
			fileHolder.setModifiedDate(getFileDate(netPathName));
			fileHolder.setPath(relativePathname);
			fileHolder.setModifiedDataAsLong(netPathName.lastModified());
			fileHolder.setDirectory(isDirectory);
			if (isDirectory){
				fileHolder.setSize(decode(""));
				fileHolder.setSizeInBytes(0);
			}
			else{
				fileHolder.setSize(getFileSize(netPathName));
				fileHolder.setSizeInBytes(netPathName.length());
				fileHolder.setFlags(getFileFlag (request, netPathName));
			}
			fileHolders.add(fileHolder);
		}
		Collections.sort (fileHolders);
		return fileHolders.toArray(new FileHolder[0]);
	}

	@SuppressWarnings("unchecked")
	protected FileHolder[]  searchFiles(HttpServletRequest request, String mountingPoint, String relativePathname, String fileNameParam,long sizeFrom, long sizeTo){
		List<File> files = new ArrayList<File> ();
		File selectedFile = getFilePath(request, mountingPoint, relativePathname);
		FilenameFilter filter = getFileFilter(request, mountingPoint, relativePathname, selectedFile, fileNameParam);
		FileUtil.collectMatching(selectedFile, filter, sizeFrom, sizeTo, files);
		if (files.size() == 0){
			return null;
		}
		request.getSession().setAttribute("", files);
		return getFileHoldersForOneFolder(request, relativePathname, files, selectedFile);
	}

	/**
	 * Returns null, so a content search reports no file holders; getConfigParameters also reports
	 * content searching as off.
	 */
	protected FileHolder[] searchFilesWithContent(
			HttpServletRequest request, 
			String mountingPoint, 
			String relativePathname, 
			String fileNameParam, 
			String content,
			long sizeFrom, 
			long sizeTo){
		return null;
	}

	/**
	 * Directories get a fixed icon. Files look for an icon file named after their lower-case
	 * extension and return its name under a fixed prefix, or a default icon when none exists. This
	 * checks the disk once for every listed entry. actualImageWidth is accepted but not read here.
	 */
	protected String getImagePath (File file, int actualImageWidth) {
		if (file.isDirectory()){
			return decode("");
		}
		String fileType = getFileExtension(file);


		file = new File (decode("")+fileType.toLowerCase()+decode(""));
		if (file.exists()){
			return new StringBuilder(decode("")).append(file.getName()).toString();
		}
		else{
			return decode("");
		}
	}

	protected String getFileSize(File file) {
		return FileUtil.formatSize(file.length());
	}

	protected String getFileDate(File file) {
		return FileUtil.formatTimestamp(file.lastModified());
	}

	/**
	 * Returns 0 for every file; getFiles and getFileHoldersForOneFolder store it as the flags of
	 * plain files only.
	 */
	protected int getFileFlag(HttpServletRequest request, File file) {
		return 0;
	}

	@Override
	public String synchronizeFiles(HttpServletRequest request, String allowZeroBytes[], String relativePathname, String customSettingsFilename, String selectedFileNames[]){
		System.out.println (
				new StringBuilder(String.valueOf(selectedFileNames[0])).append(decode(""))
				.append(allowZeroBytes[0]).append(decode("")).append(relativePathname).append(decode(""))
				.append(customSettingsFilename).append(decode("")).toString());
		return null;
	}

	@Override
	public FolderHolder[] getFolders(HttpServletRequest request, String mountingPoint, String relativePathname) throws AFEException {
		validateSession(request);

		if (!isFileNameKosher(request, relativePathname)){
			return null;
		}

		if (!isFileNameKosher(request, mountingPoint)){
			return null;
		}

		File selectedFile = getFilePath(request, mountingPoint, relativePathname);

		if (!isFileNameKosher(request, selectedFile.getPath())){
			return null;
		}

		if (selectedFile.exists() && selectedFile.isDirectory()){
			LoggingFW.log(10000,"",new StringBuilder(decode("")).append(selectedFile.getAbsolutePath()).toString());
			File [] fileList ;
			FileFilter filter = new FileFilter(){
				@Override
				public boolean accept (File file){
					return file.isDirectory();
				}
			};

			fileList = selectedFile.listFiles(filter);
			if (fileList == null){
				return null;
			}
			List<FolderHolder> fileHolders = new ArrayList<FolderHolder>(fileList.length);
			FolderHolder fileHolder;
			for (int i =0; i < fileList.length; ++i){
				fileHolder = new FolderHolder ();
				fileHolder.setName(fileList[i].getName());
				fileHolders.add(fileHolder);
			}
			Collections.sort (fileHolders);
			Auditor.getInstance().log(request, 15, selectedFile.getPath());
			return fileHolders.toArray(new FolderHolder[0]);
		}
		else{
			Auditor.getInstance().log(request, 14, new StringBuilder(decode("")).append(selectedFile.getPath()).toString());
			LoggingFW.log(30000,this,new StringBuilder(decode("")).append(relativePathname).toString());
		}
		return null;
	}

	@Override
	public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response) {
		ConfigParamHolder configParamHolder = new ConfigParamHolder ();
		configParamHolder.setUploadUrl(decode(""));
		configParamHolder.setDownloadUrl(decode(""));
		configParamHolder.setPreviewUrl(decode(""));
		configParamHolder.setDefaultSubjectUpload(decode(""));
		configParamHolder.setDefaultSubjectDownload(decode(""));
		configParamHolder.setUsageTip(decode(""));
		configParamHolder.setAllowFileNote(true);
		configParamHolder.setAllowDragDropUpload(true);
		configParamHolder.setQuestionBeforeDownload(false);
		configParamHolder.setAllowSearching(true);
		configParamHolder.setAllowSearchingContents(false);
		configParamHolder.setTopLevelFolders(new String[]{decode(""),});
		configParamHolder.setFileLockingEnabled(true);
		configParamHolder.setAllowSynchronization(true);
		return configParamHolder;
	}

	@Override
	public FileNoteHolder fetchFileNote(HttpServletRequest request, String mountingPoint, String relativePathname, String noteFileName, boolean popupWindow) {
		if (noteFileName == null || !noteFileName.equalsIgnoreCase(decode(""))){
			return null;
		}
		FileNoteHolder fileNoteHolder = new FileNoteHolder ();
		fileNoteHolder.setNote(decode(""));
		fileNoteHolder.setAuthor(decode(""));
		// 1000*3600*24 = 86,400,000 fits in an int, so createdOn is exactly one day before the
		// current time.
		fileNoteHolder.setCreatedOn(System.currentTimeMillis() - (1000*3600*24));
		fileNoteHolder.setHTML(true);
		fileNoteHolder.setLastModifiedOn(System.currentTimeMillis());
		return fileNoteHolder;
	}

	@Override
	public ActiveClientsHolder fetchActiveClients(HttpServletRequest request, String item) {
		ActiveClientsHolder activeClientsHolder = new ActiveClientsHolder();
		if (item.startsWith("")){
			activeClientsHolder.setErrorMessage(decode(""));
			return activeClientsHolder;
		}
		activeClientsHolder.setActiveClients(new String [] {decode(""), decode("")});
		activeClientsHolder.setSuccess(true);
		return activeClientsHolder;
	}

	@Override
	public String setFileNote(HttpServletRequest request, String mountingPoint, String relativePathname, String note, String author) {
		return null;
	}

	@Override
	public LockFileStatus lockOrRelease(HttpServletRequest request, boolean lock, String mountingPoint, String relativePathname, String fileName) {
		LockFileStatus lockFileStatus = new LockFileStatus ();
		if (lock){
			lockFileStatus.setSuccess(true);
			lockFileStatus.setLocked(false);
			lockFileStatus.setMessage(decode(""));
		}
		else{
			lockFileStatus.setSuccess(true);
			lockFileStatus.setLocked(true);
			lockFileStatus.setMessage (decode(""));
		}
		return lockFileStatus;
	}

	@Override
	public String rename(HttpServletRequest request, String mountingPoint, String relativePathname, String oldFileName, String newFileName) throws AFEException {
		validateSession(request);
		if (!checkForAccess(request, mountingPoint, 8)){
			return "";
		}
		if (!isFileNameKosher(request, relativePathname)){
			return "";
		}
		if (!isFileNameKosher(request, mountingPoint)){
			return "";
		}
		if (!isFileNameKosher(request, oldFileName)){
			return "";
		}

		if (!isFileNameKosher(request, newFileName)){
			return "";
		}

		File selectedFile = getFilePath(request, mountingPoint, relativePathname);
		File file1 = new File (selectedFile, oldFileName);
		File file2 = new File (selectedFile, newFileName);
		// File.equals follows platform rules, so on case-insensitive systems a rename that changes
		// only letter case is treated as no change.
		if (file1.equals(file2)){
			Auditor.getInstance().log(request, 5, new StringBuilder(decode("")).append(oldFileName).append(decode("")).append(newFileName).toString());
			return decode("");
		}
		if (file2.exists()){
			Auditor.getInstance().log(request, 5, new StringBuilder(decode("")).append(oldFileName).append(decode("")).append(newFileName).toString());

			return decode("");
		}
		if (!file1.exists()){
			Auditor.getInstance().log(request, 5, new StringBuilder(decode("")).append(oldFileName).append(decode("")).append(newFileName).toString());
			return decode("");
		}
		if (file1.renameTo(file2)){
			Auditor.getInstance().log(request, 5, new StringBuilder(decode("")).append(oldFileName).append(decode("")).append(newFileName).toString());
			return "";
		}
		else{
			Auditor.getInstance().log(request, 5, new StringBuilder(decode("")).append(oldFileName).append(decode("")).append(newFileName).toString());
			return decode("");
		}
	}

	@Override
	public String verifyPath(HttpServletRequest request, String mountingPoint, String relativePathname) throws AFEException {
		validateSession(request);
		String pathFound = "";
		if (relativePathname == null || relativePathname.isEmpty()){
			return "";
		}

		if (!isFileNameKosher(request, relativePathname)){
			return "";
		}
		if (!isFileNameKosher(request, mountingPoint)){
			return "";
		}

		if (!relativePathname.startsWith("") && !relativePathname.startsWith(decode(""))){
			relativePathname = new StringBuilder("").append(relativePathname).toString();
		}
		File file = getFilePath(request, mountingPoint, relativePathname);
		if (!file.exists()){
			return (String)null;
		}

		String canonical2 =null;
		try {
			canonical2 = file.getCanonicalPath();
			File rootPath = getAbsolutePathFromMountingPoint(request, mountingPoint);
			String canonical1 = rootPath.getCanonicalPath();
			if (canonical1.length() < canonical2.length()){
				pathFound = canonical2.substring(canonical1.length());
			}
			else{
				LoggingFW.log(40000, this, new StringBuilder(decode("")).append(mountingPoint).append(decode("")).append(relativePathname).toString());
				return (String)null;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return (String)null;
		}
		return pathFound;
	}

	@Override
	public String newFolder(HttpServletRequest request, String mountingPoint, String relativePathname, String newFolder) throws AFEException {
		validateSession(request);

		if (!isFileNameKosher(request, relativePathname)){
			return "";
		}

		if (!isFileNameKosher(request, mountingPoint)){
			return "";
		}
		if (!includeSubFolders(request, mountingPoint)){
			return decode("");
		}

		// permission check
		if (!checkForAccess(request, mountingPoint, 32)){
			return "";
		}

		File selectedFile = getFilePath(request, mountingPoint, relativePathname);

		if (!selectedFile.exists()){
			Auditor.getInstance().log(request, 14, new StringBuilder(decode("")).append(selectedFile.getPath()).toString()); 
			return decode("");
		}

		if (!isFileNameKosher(request, newFolder)){
			Auditor.getInstance().log(request, 14, new StringBuilder(decode("")).append(selectedFile.getPath()).toString()); 
			return decode("");
		}
		File subFolder = new File (selectedFile, newFolder);
		LoggingFW.log(10000,"",new StringBuilder(decode("")).append(subFolder.getAbsolutePath()).append(decode("")).toString());
		if (subFolder.mkdirs()){
			Auditor.getInstance().log(request, 16, selectedFile.getPath());
			return (String)null;
		}
		else{
			Auditor.getInstance().log(request, 14, new StringBuilder(decode("")).append(selectedFile.getPath()).toString()); 
			return  decode("");
		}
	}


	@Override
	public String getLoggedInUserName (HttpServletRequest request) throws AFEException {
		return (String)null;
	}
	
}
