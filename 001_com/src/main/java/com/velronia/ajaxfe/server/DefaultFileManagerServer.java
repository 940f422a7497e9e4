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
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.util.FlaggedValue;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FilterFactory;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileSelector;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class DefaultFileManagerServer implements FileManagerServer {

	/** Name of the session attribute for the list of files after a search */
	protected static final String		SV_FILES_AFTER_SEARCH_RESULTS	= "";
	/** Name of the session attribute for the current absolute path */
	public static final String			SV_CURRENT_PATH					= "";
	/** The cached value to store last used MountingPoint object */
	public static final String			SV_CURRENT_MOUNTING_POINT		= "";
	/** File prefix for temporary zipped file name */
	public static final String			TEMP_ZIP_FILE_PREFIX			= "";
	protected static final String		SYNAMAN_SEARCH_RESULTS			= "";
	private static final String			clientIdKey						= "";
	private static final String			uploadSessionKey				= "";
	private static final String			fileHolderKey					= "";
	public static final String			SV_REMOTE_CLIPBOARD				= "";
	public static final String			ERROR_PREFIX					= "";

	/**
	 * Verifies password for the given file using given passcode. Returns true if correct
	 * password was entered, false otherwise
	 */
	@Override
	public boolean verifyEncryptionPassword(HttpServletRequest request, String mountingPoint, String path, String fileName, String passcode) {
		if (passcode != null && passcode.equals(StringDecoder.decode(""))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns absolute physical path for the specified file
	 */
	public File getAbsolutePathFromMountingPointAndPath(HttpServletRequest request, String mountingPoint, String path, String fileName) {
		if (!isFileNameKosher(request, path)) {
			return null;
		}
		if (!isFileNameKosher(request, mountingPoint)) {
			return null;
		}
		File absolutePath = getAbsolutePathFromMountingPoint(request, mountingPoint);

		File secondaryDir = new File(absolutePath, path);
		return new File(secondaryDir, fileName);
	}

	/**
	 * Returns a list of mounting points. In this stub, just return a list of hard coded mounting folders.
	 */
	@Override
	public MountingPoint[] getMountingPoints(HttpServletRequest request) throws AFEException {
		validateSession(request);
		MountingPoint[] mountingPoints = new MountingPoint[3];

		mountingPoints[0] = new MountingPoint(StringDecoder.decode(""), StringDecoder.decode(""), 3);
		mountingPoints[1] = new MountingPoint("", StringDecoder.decode(""), 2);
		mountingPoints[2] = new MountingPoint(StringDecoder.decode(""), StringDecoder.decode(""), 1);
		return mountingPoints;
	}

	/** Verifies the given path and returns its canonical path relative to the mounting point, or null if it is invalid */
	@Override
	public String verifyPath(HttpServletRequest request, String mountingPoint, String path) throws AFEException {
		validateSession(request);
		String err = "";
		if (path == null || path.isEmpty()) {// Top folder
			return err;
		}
		if (!isFileNameKosher(request, path)) {
			return err;
		}
		if (!isFileNameKosher(request, mountingPoint)) {
			return err;
		}
		if (path.startsWith(err) || path.startsWith(StringDecoder.decode(""))) {
			;// File is good
		} else {
			path = "" + path;
		}
		File f = getFilePath(request, mountingPoint, path);
		if (!f.exists()) {
			return null;
		}
		try {
			String absPath = f.getCanonicalPath();
			File f3 = getAbsolutePathFromMountingPoint(request, mountingPoint);
			String absPathMp = f3.getCanonicalPath();// Protect against deliberate attempt to access higher level folders.

			if (absPathMp.length() >= absPath.length()) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + mountingPoint + StringDecoder.decode("") + path);
				return null;
			}
			String sub = absPath.substring(absPathMp.length());

			return sub;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);// This is suspicious
		}
		return null;
	}

	/**
	 * Stub. Returns a sample public link after a short delay.
	 */
	@Override
	public String generatePublicLink(HttpServletRequest request, String mountingPoint, String path, String[] filesToDownload, boolean readOnly, int validDays, boolean automaticExpiration, String secret, String subject, String body, String msgFor, String actualBody, String additionalHtml, boolean includeFileNote) {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
		String url = StringDecoder.decode("");
		return StringDecoder.decode("") + subject + StringDecoder.decode("") + validDays + StringDecoder.decode("") + StringDecoder.decode("") + url + StringDecoder.decode("") + url + StringDecoder.decode("");
	}

	/**
	 * Returns null. This version does not bother with login.
	 */
	@Override
	public String getLoggedInUserName(HttpServletRequest request) throws AFEException {
		return null;
	}

	/** Renames a file. Returns a String with error message otherwise */
	@Override
	public String rename(HttpServletRequest request, String mountingPoint, String path, String oldName, String newName) throws AFEException {
		validateSession(request);
		if (!checkForAccess(request, mountingPoint, 8)) {
			return "";
		}
		if (!isFileNameKosher(request, path)) {
			return "";
		}
		if (!isFileNameKosher(request, mountingPoint)) {
			return "";
		}
		if (!isFileNameKosher(request, oldName)) {
			return "";
		}
		if (!isFileNameKosher(request, newName)) {
			return "";
		}
		File filePath = getFilePath(request, mountingPoint, path);
		File oldFile = new File(filePath, oldName);
		File newFile = new File(filePath, newName);
		if (oldFile.equals(newFile)) {// Check if old and new names are the same
			Auditor.getInstance().log(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
			return StringDecoder.decode("");
		}
		if (newFile.exists()) {// Check if new name exists
			Auditor.getInstance().log(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
			return StringDecoder.decode("");
		}
		if (!oldFile.exists()) {// Check if old file exists
			Auditor.getInstance().log(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
			return StringDecoder.decode("");
		}
		if (oldFile.renameTo(newFile)) {
			Auditor.getInstance().log(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
			return "";// No error message
		} else {
			Auditor.getInstance().log(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
			return StringDecoder.decode("");
		}
	}

	/**
	 * Does nothing. Called when multiple files are selected for download, so that subclasses can keep track of the zip file created for it.
	 */
	protected void handleMultipleFilesDownload(HttpServletRequest request, String mountingPoint, String path, String[] files) {
	}

	/** Returns the question to ask before a download */
	@Override
	public String downloadPreReqQuestion(HttpServletRequest request, String mountingPoint, String path, String[] files) throws AFEException {
		return StringDecoder.decode("");
	}

	/**
	 * Returns true if sub folders should be included, false otherwise. Default implementation
	 * returns true
	 * */
	protected boolean includeSubFolders(HttpServletRequest request, String mountingPoint) {
		return true;
	}

	/**
	 * Searches for files within the given path on the server. Params: path=the path to the
	 * directory to start the search from relative to the mounting point, pattern=a wildcard search
	 * pattern to just return the list of files that match this pattern, query=a text query. If this param is specified,
	 * it is used for searching file contents.
	 * return List of files that match either the wildcard pattern or the text query.
	 */
	@Override
	public SpecialFileHolder searchFiles(HttpServletRequest request, String mountingPoint, String path, String pattern, String query, long flags, long depth) {
		if (path == null) {
			path = "";
		}
		SpecialFileHolder holder = new SpecialFileHolder();

		holder.setNodeName("");
		holder.setNodeText(StringDecoder.decode(""));

		if (query != null && !query.isEmpty()) {
			holder.setFileHolders(searchFilesWithContent(request, mountingPoint, path, pattern, query, flags, depth));
		} else {
			FileHolder[] fileHolders = searchFiles(request, mountingPoint, path, pattern, flags, depth);
			holder.setFileHolders(fileHolders);
			List<File> v = (List<File>) request.getSession().getAttribute(DefaultFileManagerServer.SV_FILES_AFTER_SEARCH_RESULTS);
			if (v != null) {
				holder.setResultCount(v.size());
			}
		}
		return holder;
	}

	/** Returns next available copy for a given file name */
	protected File getNextCopy(File file) {
		if (file.exists()) {
			File original = new File(file.getParent(), file.getName());
			int i = 0;
			while (i < 100) {
				File copy = new File(file.getParent(), StringDecoder.decode("") + file.getName());
				if (!copy.exists()) {
					return copy;
				}
				i++;
			}
		} else {
			return file;
		}
		return null;
	}

	/**
	 * Returns status about the uploading file. Information includes file name being uploaded, size of data transferred, etc.
	 */
	@Override
	public UploadingFileStatus getUploadingFileStatus(HttpServletRequest request) {
		UploadingFileStatus status = new UploadingFileStatus();
		
		String sessId = request.getSession().getId();
		
		FileUploadStatus listener = FileUploadStatusManager.getInstance().getUploadStatusForOneSession(sessId);
		if(listener == null) {
			status.setApproximateSize(StringDecoder.decode(""));
			status.setFileName("");
			status.setPercentDone(0.0);
			status.setPercentDoneString(StringDecoder.decode(""));
			status.setTransferredSoFar("");
			status.setTimeElapsed("");
			status.setTimeRemaining("");
			status.setSpeed(StringDecoder.decode(""));
			return status;
		}
		double pct = listener.getPercentComplete();
		if(pct == 100 && listener.getUploadState() == FileUploadStatus.FileUploadState.renaming) {
			pct = 99;
		}
		status.setApproximateSize(FileUtil.formatSize(listener.getFilesize()));
		status.setFileName(listener.getFileName());
		status.setPercentDone(pct);
		status.setPercentDoneString(FileUtil.formatPercent(pct));
		status.setTransferredSoFar(FileUtil.formatSize(listener.getTransferredSoFar()));
		status.setTimeElapsed(listener.getElapsedTime());
		status.setTimeRemaining(listener.calculateRemainingTime());
		status.setSpeed(listener.calculateSpeed());
		status.setErrorMsg(listener.getErrorMessage());
		LoggingFW.log(10000, "", StringDecoder.decode("") + listener.getErrorMessage() + StringDecoder.decode("") + sessId);
		return status;
	}

	/** Returns the image for the specified file or folder */
	protected String getImagePath(File f, int defaultSize) {
		if (f.isDirectory()) {
			return StringDecoder.decode("");
		}
		String ext = getFileExtension(f);
		File f2 = new File(StringDecoder.decode("") + ext.toLowerCase() + StringDecoder.decode(""));
		if (f2.exists()) {
			return StringDecoder.decode("") + f2.getName();
		}
		return StringDecoder.decode("");
	}

	/** Fetches file note for the given file */
	@Override
	public FileNoteHolder fetchFileNote(HttpServletRequest request, String mountingPoint, String path, String fileName, boolean encryptedNote) {
		if (fileName != null && fileName.equalsIgnoreCase(StringDecoder.decode(""))) {
			FileNoteHolder fnh = new FileNoteHolder();
			fnh.setNote(StringDecoder.decode(""));
			fnh.setAuthor(StringDecoder.decode(""));
			fnh.setCreatedOn(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
			fnh.setHTML(true);
			fnh.setLastModifiedOn(System.currentTimeMillis());
			return fnh;
		}
		return null;
	}

	/** Saves file note for the given file. Returns a non-null string error message, if there was an error. */
	@Override
	public String setFileNote(HttpServletRequest request, String mountingPoint, String path, String fileName, String fileNote) {
		return null;
	}

	/** Lock or release a lock on the given file */
	@Override
	public LockFileStatus lockOrRelease(HttpServletRequest request, boolean releaseNow, String mountingPoint, String path, String fileName) {
		LockFileStatus status = new LockFileStatus();
		
		if(releaseNow) {
			status.setSuccess(true);
			status.setLocked(false);
			status.setMessage(StringDecoder.decode(""));
		} else {
			status.setSuccess(true);
			status.setLocked(true);
			status.setMessage(StringDecoder.decode(""));
		}
		return status;
	}

	/** Constructs a File for the specified mounting point and the path */
	@Override
	public File getFilePath(HttpServletRequest request, String mountingPoint, String path) {
		if (path != null && !path.isEmpty()) {
			if (!isFileNameKosher(request, path)) {
				return new File(StringDecoder.decode(""));
			}
			File f = new File(getAbsolutePathFromMountingPoint(request, mountingPoint) + path);
			if (!isFileNameKosher(request, f.getPath())) {
				return new File(StringDecoder.decode(""));
			}
			return f;
		} else {
			return getAbsolutePathFromMountingPoint(request, mountingPoint);
		}
	}

	/**
	 * Creates a new folder. Returns null to indicate success. <br>
	 * Returns non-null message to indicate failure.
	 */
	@Override
	public String newFolder(HttpServletRequest request, String mountingPoint, String path, String folderName) throws AFEException {
		validateSession(request);
		if (!isFileNameKosher(request, path)) {
			return "";
		}
		if (!isFileNameKosher(request, mountingPoint)) {
			return "";
		}
		if (!includeSubFolders(request, mountingPoint)) {
			return StringDecoder.decode("");
		}
		if (!checkForAccess(request, mountingPoint, 32)) {
			return "";
		}
		File filePath = getFilePath(request, mountingPoint, path);
		if (!filePath.exists()) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + filePath.getPath());
			return StringDecoder.decode("");
		}
		if (!isFileNameKosher(request, folderName)) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + filePath.getPath());
			return StringDecoder.decode("");
		}
		File f = new File(filePath, folderName);
		LoggingFW.log(10000, "", StringDecoder.decode("") + f.getAbsolutePath() + StringDecoder.decode(""));
		boolean created = f.mkdirs();
		if (!created) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + filePath.getPath());
			return StringDecoder.decode("");
		}
		Auditor.getInstance().log(request, 16, filePath.getPath());
		return null;
	}

	/**
	 * Paste the entries from getSession().getAttribute(SV_REMOTE_CLIPBOARD) into current folder. In this basic implementation, the parameter pasteOptions=null
	 * indicating to use the default options to copy or move files.
	 */
	@Override
	public PasteOptions paste(HttpServletRequest request, String mountingPoint, String path, PasteOptions pasteOptions) throws AFEException {
		validateSession(request);
		if (!isFileNameKosher(request, path)) {
			PasteOptions errorOpton = new PasteOptions();
			errorOpton.setFileState(3);
			errorOpton.setMessageFromServer("");
			return errorOpton;
		}
		if (!isFileNameKosher(request, mountingPoint)) {
			PasteOptions errorOpton = new PasteOptions();
			errorOpton.setFileState(3);
			errorOpton.setMessageFromServer("");
			return errorOpton;
		}
		if (!checkForAccess(request, mountingPoint, 16)) {
			PasteOptions errorOpton = new PasteOptions();
			errorOpton.setFileState(3);
			errorOpton.setMessageFromServer("");
			return errorOpton;
		}
		if (isQuotaReached(request, mountingPoint)) {
			PasteOptions errorOpton = new PasteOptions();
			errorOpton.setFileState(3);
			errorOpton.setMessageFromServer("");
			return errorOpton;
		}
		
		CopyFileHolder copyFileHolder = (CopyFileHolder) request.getSession().getAttribute(SV_REMOTE_CLIPBOARD);

		if (copyFileHolder == null) {
			PasteOptions errorOption = new PasteOptions();
			
			errorOption.setFileState(3);
			errorOption.setMessageFromServer(StringDecoder.decode(""));
			return errorOption;
		}
		if (pasteOptions == null) {
			PasteOptions passteOptions = new PasteOptions();
			fillFileOptions(passteOptions, copyFileHolder.getSourceFileNames());
			paste(passteOptions, copyFileHolder, getFilePath(request, mountingPoint, path));
			
			Auditor.getInstance().log(request, 7, copyFileHolder.toString());
			return passteOptions;
		}
		//
		// If we reached this point, it means that there is some action specified in pasteOptions.
		paste(pasteOptions, copyFileHolder, getFilePath(request, mountingPoint, path));

		Auditor.getInstance().log(request, 7, copyFileHolder.toString());
		return pasteOptions;
	}

	/** Un-zips a zip file. Returns an error message or a status message */
	@Override
	public String unzipFiles(HttpServletRequest request, String mountingPoint, String path, String filename) throws AFEException {
		validateSession(request);
		File filePath = getFilePath(request, mountingPoint, path);
		if (!filePath.exists()) {
			return StringDecoder.decode("");
		}
		if (!checkForAccess(request, mountingPoint, 64)) {
			return StringDecoder.decode("");
		}
		if (isQuotaReached(request, mountingPoint)) {
			return StringDecoder.decode("");
		}
		if (!isFileNameKosher(request, path)) {
			return StringDecoder.decode("");
		}
		if (!isFileNameKosher(request, filename)) {
			return StringDecoder.decode("");
		}
		if (!isFileNameKosher(request, mountingPoint)) {
			return StringDecoder.decode("");
		}

		String fullPath = filePath.getAbsolutePath() + FileUtil.FILE_SEPARATOR + filename;
		try {
			int res = ZipUtil.unzip(fullPath, filePath.getAbsolutePath() + FileUtil.FILE_SEPARATOR);
			Auditor.getInstance().log(request, 10, StringDecoder.decode("") + filename);
			if (res == 0) {
				return StringDecoder.decode("");
			} else if (res == 1) {
				return StringDecoder.decode("");
			} else {
				return StringDecoder.decode("") + res + StringDecoder.decode("");
			}
		} catch (VelroniaException e1) {
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			return StringDecoder.decode("") + filename + StringDecoder.decode("");
		}
	}

	/**
	 * Method called to abort the upload process
	 * 
	 * @see com.velronia.ajaxfe.contract.FileManagerServer#abortUpload(javax.servlet.http.HttpServletRequest, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void abortUpload(HttpServletRequest request, final String mountingPoint, String remotePath, String reason) {
		String sessionId = request.getSession().getId();
		FileUploadStatusManager.getInstance().abortFileTransfer(sessionId, reason);
		
		final File filePath = getFilePath(request, mountingPoint, remotePath);

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}

				removeTemporaryUploadedFiles(filePath);
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Notifies when one or more files are deleted. This method is called so that the quota tally can be
	 * adjusted.
	 */
	protected void notifyDeletion(HttpServletRequest request, String mountingPoint, long totalBytes, int totalFiles) {
	}

	/**
	 * Attempts to synchronize the list of given files against the given path.
	 * This implementation only prints the request.
	 * Returns any error message. If all goes well, returns null.
	 */
	@Override
	public String synchronizeFiles(HttpServletRequest request, String[] remoteFiles, String mountingPoint, String path, String[] localFiles) {
		System.out.println(localFiles[0] + StringDecoder.decode("") + remoteFiles[0] + StringDecoder.decode("") + mountingPoint + StringDecoder.decode("") + path + StringDecoder.decode(""));
		return null;
	}

	/** Called when the container is going to shut down */
	@Override
	public void decommission() {
	}

	/**
	 * Returns a list of files that exist under the specified mounting point and path, or null if the path is invalid. For directories, this
	 * just returns the name of the directory. It does not list files within that directory. This method also returns additional metadata about
	 * the file such as the last modified date, the image for the file type and the file flags. Writes the
	 * following into session:
	 * <br>SV_CURRENT_PATH => for the absolute path matching the mounting point and the relative path.
	 * <br>SV_CURRENT_MOUNTING_POINT => for the mounting point
	 */
	@Override
	public FileHolder[] getFiles(HttpServletRequest request, String mountingPoint, String path, String folderToSelectAfterRefresh) throws AFEException {
		validateSession(request);
		if (!FileUtil.isValidPath(path)) {
			return null;
		}
		
		if (isSpecialLocation(mountingPoint, path)) {
			return getFilesForSpecialLocations(request, mountingPoint, path, folderToSelectAfterRefresh);
		}
		long start = System.currentTimeMillis();// Time this function
		File filePath = getFilePath(request, mountingPoint, path);
		if (!FileUtil.isValidPath(filePath.getPath())) {
			return null;
		}
		int imageSize = request.getAttribute(StringDecoder.decode("")) == null ? 0 : FileUtil.parseIntOrDefault((String) request.getAttribute(StringDecoder.decode("")), 0);

		if (filePath.exists() && filePath.isDirectory()) {
			LoggingFW.log(10000, "", StringDecoder.decode("") + filePath.getAbsolutePath());
			File[] files = null;
			// The last parameter is used as a file filter specification, so that a client can ask only for the files it is interested in.
			FilenameFilter ff = getFileFilter(request, mountingPoint, path, filePath, folderToSelectAfterRefresh);
			if (ff != null) {
				files = filePath.listFiles(ff);
			} else {// No filter, list all files.
				files = filePath.listFiles();
			}
			if (files == null) {
				return null;
			}
			List<FileHolder> items = new ArrayList<FileHolder>(files.length);
			boolean allowFolderSearch = includeSubFolders(request, mountingPoint);
			int i = 0;
			while (i < files.length) {
				boolean isDir = files[i].isDirectory();
				if (isDir && !allowFolderSearch) {
					i++;
					continue;
				}
				FileHolder folder = new FileHolder();
				folder.setName(files[i].getName());
				folder.setFileType(getFileType(files[i]));
				folder.setImagePath(getImagePath(files[i], imageSize));
				folder.setModifiedDate(getFileDate(files[i]));
				folder.setPath(path);
				folder.setModifiedDataAsLong(files[i].lastModified());
				folder.setDirectory(isDir);
				if (isDir) {
					folder.setSize(StringDecoder.decode(""));
					folder.setSizeInBytes(0);
				} else {
					folder.setSize(getFileSize(files[i]));
					folder.setSizeInBytes(files[i].length());
					folder.setFlags(getFileFlag(request, files[i]));
				}
				items.add(folder);
				i++;
			}
			Collections.sort(items);
			long end = System.currentTimeMillis();
			LoggingFW.log(10000, "", StringDecoder.decode("") + FileUtil.formatDuration(end - start) + StringDecoder.decode("") + items.size() + StringDecoder.decode("") + filePath.getPath());

			//
			// Record info about the current absolute path in session
			//
			request.getSession().setAttribute(SV_CURRENT_PATH, filePath.getAbsolutePath());
			request.getSession().setAttribute(SV_CURRENT_MOUNTING_POINT, mountingPoint);

			Auditor.getInstance().log(request, 3, filePath.getPath());
			return items.toArray(new FileHolder[0]);
		} else {
			LoggingFW.log(30000, this, StringDecoder.decode("") + path);
		}
		long end = System.currentTimeMillis();
		LoggingFW.log(10000, "", StringDecoder.decode("") + FileUtil.formatDuration(end - start) + StringDecoder.decode(""));
		return null;
	}

	/** Returns a list of all available folders for a given directory */
	@Override
	public FolderHolder[] getFolders(HttpServletRequest request, String mountingPoint, String path) throws AFEException {
		validateSession(request);
		if (!isFileNameKosher(request, path)) {
			return null;
		}
		if (!isFileNameKosher(request, mountingPoint)) {
			return null;
		}
		File filePath = getFilePath(request, mountingPoint, path);
		if (!isFileNameKosher(request, filePath.getPath())) {
			return null;
		}

		if (filePath.exists() && filePath.isDirectory()) {
			LoggingFW.log(10000, "", StringDecoder.decode("") + filePath.getAbsolutePath());
			File[] f = filePath.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			if (f == null) {
				return null;
			}
			List<FolderHolder> items = new ArrayList<FolderHolder>(f.length);
			for (File item : f) {
				FolderHolder folder = new FolderHolder();
				folder.setName(item.getName());
				items.add(folder);
			}
			Collections.sort(items);
			Auditor.getInstance().log(request, 15, filePath.getPath());
			return items.toArray(new FolderHolder[0]);
		} else {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + filePath.getPath());
			LoggingFW.log(30000, this, StringDecoder.decode("") + path);
		}
		return null;
	}

	/**
	 * Returns true if the given File and name is acceptable to be included in a ZIP created on the fly.
	 */
	protected boolean isFileAllowedToBeZipped(File folder, String fileToZip) {
		return true;
	}

	/** Returns configuration parameters for this installation */
	@Override
	public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response) {
		ConfigParamHolder ch = new ConfigParamHolder();
		ch.setUploadUrl(StringDecoder.decode(""));
		ch.setDownloadUrl(StringDecoder.decode(""));
		ch.setPreviewUrl(StringDecoder.decode(""));
		ch.setDefaultSubjectUpload(StringDecoder.decode(""));
		ch.setDefaultSubjectDownload(StringDecoder.decode(""));
		ch.setUsageTip(StringDecoder.decode(""));
		ch.setAllowFileNote(true);
		ch.setAllowDragDropUpload(true);
		ch.setQuestionBeforeDownload(false);
		ch.setAllowSearching(true);
		ch.setAllowSearchingContents(false);// Allows or disallows searching of contents of the file.
		ch.setTopLevelFolders(new String[] { StringDecoder.decode("") });// Overwrite this method to create a virtual drives
		ch.setFileLockingEnabled(true);
		ch.setAllowSynchronization(true);
		return ch;
	}

	/** Returns the file type for a given file */
	protected String getFileType(File f) {
		if (f.isDirectory()) {
			return "";
		}
		String type = getFileExtension(f);
		if (type.isEmpty()) {
			return "";
		}
		return type + StringDecoder.decode("");
	}

	/** Returns file extension from the given file */
	protected String getFileExtension(File f) {
		String n = f.getName();
		int i = n.lastIndexOf('.');
		if (i == -1) {
			return "";
		}
		String ext = n.substring(i + 1).toLowerCase();
		return ext;
	}

	/**
	 * Places the given files on the remote clipboard in the session for a later paste. <br>
	 * Returns - if some files do not exist, a message listing them. <br>
	 * Returns - otherwise a message for one file or a message with the count for multiple files.
	 */
	@Override
	public String cutOrCopy(boolean forCopy, HttpServletRequest request, String mountingPoint, String path, String[] srcFiles) throws AFEException {
		validateSession(request);
		if (!checkForAccess(request, mountingPoint, 16)) {
			return "";
		}
		if (!isFileNameKosher(request, path)) {
			return "";
		}
		if (!isFileNameKosher(request, mountingPoint)) {
			return "";
		}
		//
		// Detect malformed file names
		if (srcFiles != null && srcFiles.length > 0) {
			int i = 0;
			while (i < srcFiles.length) {
				if (!isFileNameKosher(request, srcFiles[i])) {
					return "";
				}
				i++;
			}
		}

		if (srcFiles == null || srcFiles.length == 0) {
			return StringDecoder.decode("");
		}
		StringBuffer errorMsg = new StringBuffer();
		String path2 = getFilePath(request, mountingPoint, path).getAbsolutePath();
		CopyFileHolder copyHolder = new CopyFileHolder(forCopy);
		if (!path2.endsWith(FileUtil.FILE_SEPARATOR)) {
			path2 += FileUtil.FILE_SEPARATOR;
		}
		int i = 0;
		while (i < srcFiles.length) {
			File f = new File(path2 + srcFiles[i]);
			if (f.exists()) {
				copyHolder.addASourceFile(f);
			} else {// File does not exist
				errorMsg.append(srcFiles[i]).append(StringDecoder.decode(""));
			}
			i++;
		}
		if (copyHolder.getSourceFileNames().size() > 0) {
			request.getSession().setAttribute(SV_REMOTE_CLIPBOARD, copyHolder);
		}
		if (errorMsg.length() > 0) {
			Auditor.getInstance().log(request, 14, errorMsg.toString());
			return errorMsg.toString();
		}
		if (srcFiles.length == 1) {
			return StringDecoder.decode("");
		}
		if (forCopy) {
			Auditor.getInstance().log(request, 6, copyHolder.toString());
		} else {
			Auditor.getInstance().log(request, 8, copyHolder.toString());
		}
		return srcFiles.length + StringDecoder.decode("");
	}

	/** Returns true if quota is reached, false otherwise */
	protected boolean isQuotaReached(HttpServletRequest request, String mountingPoint) {
		return false;
	}

	/**
	 * An opportunity for subclasses to post process the directory and/or pseudo folder before zipping. Subclasses can override this method and return a
	 * different folder.
	 */
	protected File getPathAfterPreparation(HttpServletRequest request, String mountingPoint, File filePath, String[] filesToDownload) {
		return filePath;
	}

	/**
	 * Removes the temporary upload files written to by the upload servlet. This method is called when an upload is
	 * aborted.
	 */
	protected void removeTemporaryUploadedFiles(File filePath) {
		if (filePath == null || !filePath.exists()) {
			return;
		}
		FileSelector fs = new FileSelector();
		fs.setUseRegex(true);
		fs.addInclude(StringDecoder.decode(""));
		File[] files = filePath.listFiles(fs);
		if (files == null || files.length == 0) {
			return;
		}
		int i = 0;
		while (i < files.length) {
			File f = files[i];
			f.delete();
			i++;
		}
	}

	/** Returns a public link for the given files along with its meta data. */
	@Override
	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest request, String mountingPoint, String path, String[] includeState, boolean readOnly, int expiryDays, boolean autoExpiry, String secret, String subject, String body, String msgFor, String actualBody, String additionalHtml, boolean includeFileNote) {
		String url = StringDecoder.decode("");
		PublicLinkMeta ret = new PublicLinkMeta();
		ret.setUrl(url);
		ret.setMessage(StringDecoder.decode(""));
		ret.setErrorMessage(StringDecoder.decode(""));

		if (expiryDays <= 0) {// No expiration
			ret.setExpiresOn(0);
			return ret;
		}
		ret.setExpiresOn(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * expiryDays);
		return ret;
	}

	/**
	 * Returns an array of {@link FileHolder} for the given list of items found in a folder.
	 * 
	 * @param request
	 *            servlet request object
	 * @param rel
	 *            relative path to be added to each {@link FileHolder} object
	 * @param items
	 *            List of files, findings of which are turned into {@link FileHolder}.
	 * @param startingFolder
	 *            the starting folder; files in sub folders are represented by their sub folder directly under it.
	 */
	protected FileHolder[] getFileHoldersForOneFolder(HttpServletRequest request, String rel, List<File> items, File startingFolder) {
		List<FileHolder> ret = new ArrayList<FileHolder>();
		Set<File> subFoldersFound = new HashSet<File>();
		int imageSize = request.getAttribute(StringDecoder.decode("")) == null ? 0 : FileUtil.parseIntOrDefault((String) request.getAttribute(StringDecoder.decode("")), 0);
		for (File file : items) {
			if (file.getParentFile() == null) {// Disregard files that have no path.
				continue;
			}
			int depth = FileUtil.relativeDepth(file, startingFolder);
			if (depth == -1) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + startingFolder);
			} else {
				if (depth > 0) {// It is in another folder; so add that folder once
					file = FileUtil.ancestorAt(file, depth - 1);
					if (subFoldersFound.contains(file)) {
						continue;
					} else {
						subFoldersFound.add(file);
					}
				}
				FileHolder folder = new FileHolder();
				boolean isDir = file.isDirectory();
				folder.setName(file.getName());
				folder.setFileType(getFileType(file));
				folder.setImagePath(getImagePath(file, imageSize));
				folder.setModifiedDate(getFileDate(file));
				folder.setPath(rel);
				folder.setModifiedDataAsLong(file.lastModified());
				folder.setDirectory(isDir);
				if (isDir) {
					folder.setSize(StringDecoder.decode(""));
					folder.setSizeInBytes(0);
				} else {
					folder.setSizeInBytes(file.length());
					folder.setSize(getFileSize(file));
					folder.setFlags(getFileFlag(request, file));
				}
				ret.add(folder);
			}
		}
		Collections.sort(ret);
		return ret.toArray(new FileHolder[0]);
	}

	/**
	 * Returns one or more flags associated with the given file. Used by
	 * the client to display the file in certain states.
	 */
	protected int getFileFlag(HttpServletRequest request, File file) {
		return 0;
	}

	/**
	 * Throws an exception if session is invalid. Default implementation does nothing. Override this method in sub-classes to provide such functionality.
	 * 
	 * @param request
	 *            Servlet Request object
	 * @exception AFEException
	 *                when session is invalid
	 */
	protected void validateSession(HttpServletRequest request) throws AFEException {
	}

	/**
	 * Fills the PasteOptions with one entry for each source file, holding the name of the file
	 */
	protected void fillFileOptions(PasteOptions options, List<File> sourceFiles) {
		PasteOptionsForOneFile[] oneFile = new PasteOptionsForOneFile[sourceFiles.size()];
		int i = 0;
		while (i < sourceFiles.size()) {
			PasteOptionsForOneFile file = new PasteOptionsForOneFile();
			file.setFileName(sourceFiles.get(i).getName());
			oneFile[i] = file;
			i++;
		}
		options.setFiles(oneFile);
	}

	/** Returns absolute physical path from mounting point */
	protected File getAbsolutePathFromMountingPoint(HttpServletRequest request, String mountingPoint) {
		try {
			if (mountingPoint.startsWith(StringDecoder.decode(""))) {
				return new File(StringDecoder.decode("")).getCanonicalFile();
			}
			if (mountingPoint.startsWith(StringDecoder.decode(""))) {
				return new File(StringDecoder.decode("")).getCanonicalFile();
			}
			if (mountingPoint.startsWith(StringDecoder.decode(""))) {
				return new File(StringDecoder.decode("")).getCanonicalFile();
			}
		} catch (IOException e) {
		}
		return new File(StringDecoder.decode(""));
	}

	/** 
	 * Returns true if there is a matching mounting point matching the given operation. Otherwise returns false.
	 * @param request an instance of HttpServletRequest
	 * @param mountingPoint name of the mounting folder
	 * @param securityConstants one or more security constant(s); combine the appropriate security constants using OR operator
	 * @return true if there is a matching mounting point matching the given operation. Otherwise, returns false
	 */
	protected boolean checkForAccess(HttpServletRequest request, String mountingPoint, int securityConstants) {
		if (mountingPoint == null) {
			return false;
		}
		if (mountingPoint.endsWith(StringDecoder.decode(""))) {
			mountingPoint = mountingPoint.substring(0, mountingPoint.length() - 1);
		}
		try {
			MountingPoint[] points = getMountingPoints(request);
			if (points == null) {
				return false;
			}
			for (int i = 0; i < points.length; i++) {
				if (points[i].getFriendlyName().equals(mountingPoint)) {
					return points[i].isAllowed(securityConstants);
				}
			}
			return false;
		} catch (AFEException e) {
		}
		return false;
	}

	/**
	 * Zips the given files into zipName under the given path, or into a temporary file for a download of multiple files.
	 * <p>
	 * Returns null if all goes well, a String with error message otherwise.
	 * </p>
	 */
	@Override
	public String zipFiles(HttpServletRequest request, String mountingPoint, String path, String zipName, String[] files) throws AFEException {
		validateSession(request);
		if (!isFileNameKosher(request, path)) {
			Auditor.getInstance().log(request, 9, StringDecoder.decode("") + zipName + StringDecoder.decode("") + path);
			return "";
		}
		if (!isFileNameKosher(request, mountingPoint)) {
			Auditor.getInstance().log(request, 9, StringDecoder.decode("") + zipName + StringDecoder.decode("") + path);
			return "";
		}
		File filePath = getFilePath(request, mountingPoint, path);
		if (!isFileNameKosher(request, filePath.getPath())) {
			Auditor.getInstance().log(request, 9, StringDecoder.decode("") + zipName + StringDecoder.decode("") + path);
			return "";
		}
		if (!filePath.exists()) {
			return StringDecoder.decode("");
		}

		if (files != null && files.length > 0) {
			int i = 0;
			while (i < files.length) {
				if (!isFileNameKosher(request, files[i])) {
					Auditor.getInstance().log(request, 9, StringDecoder.decode("") + zipName + StringDecoder.decode("") + FileUtil.join(files, StringDecoder.decode("")));
					return "";
				}
				i++;
			}
		}

		if (!zipName.startsWith("") && !checkForAccess(request, mountingPoint, 64)) {
			return "";
		}
		boolean willBeRemoved = false;// Marks a temporary zip file created for a download
		if (zipName.startsWith("")) {
			willBeRemoved = true;
			zipName = zipName.substring("".length());
			handleMultipleFilesDownload(request, mountingPoint, path, files);
		}
		if (!isFileNameKosher(request, zipName)) {
			return StringDecoder.decode("");
		}

		if (files == null || files.length == 0) {
			return StringDecoder.decode("");
		}
		File zip = null;
		if (willBeRemoved) {// True = we are going to create a temporary zip file in temp directory
			zip = new File(getTempFilePathForZippedFiles(), request.getSession().getId() + TEMP_ZIP_FILE_PREFIX + zipName);
		} else {// False = zipName is to be saved somewhere under the current mounting point
			zip = new File(filePath, zipName);
		}
		try {
			ZipUtil zipUtil = new ZipUtil(zip.getAbsolutePath(), true);
			zipUtil.setRelativePaths(true);
			File filePathNew = null;
			boolean getRidOfTempFolder = false;
			if (willBeRemoved) {
				filePathNew = getPathAfterPreparation(request, mountingPoint, filePath, files);
				if (filePathNew == filePath) {
					// Just an address equality check for performance. The root path is not changed.
					zipUtil.setBasePath(filePathNew.getAbsolutePath());
				} else {
					// The files were prepared in a different folder; use it as the root path and remove it afterwards.
					getRidOfTempFolder = true;
					zipUtil.setBasePath(filePathNew.getAbsolutePath());
				}
			} else {// In this case, we keep filePath unchanged - this is where we want our zip file
				filePathNew = filePath;
				zipUtil.setBasePath(filePathNew.getAbsolutePath());
			}
			int i = 0;
			while (i < files.length) {
				File f = new File(filePathNew, files[i]);
				LoggingFW.log(10000, "", StringDecoder.decode("") + f.getAbsolutePath() + StringDecoder.decode(""));
				if (f.isDirectory()) {
					zipUtil.addDirectory(f.getAbsolutePath(), new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							if (name != null) {
								if (name.equals(StringDecoder.decode(""))) {
									return false;
								} else if (name.equals("")) {
									return false;
								}
							}
							return isFileAllowedToBeZipped(dir, name);
						}
					});
				} else {
					zipUtil.addFile(f.getAbsolutePath() + FileUtil.FILE_SEPARATOR);
				}
				i++;
			}
			zipUtil.finish();
			if (getRidOfTempFolder) {
				FileUtils.deleteRecursively(filePathNew);
			}
			Auditor.getInstance().log(request, 9, StringDecoder.decode("") + zipName + StringDecoder.decode("") + FileUtil.join(files, StringDecoder.decode("")));
			return null;
		} catch (VelroniaException e1) {
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			return StringDecoder.decode("");
		} catch (IOException e2) {
			LoggingFW.log(40000, this, e2.getMessage(), e2);
			return StringDecoder.decode("");
		} catch (InvalidInputException e3) {
			LoggingFW.log(40000, this, e3.getMessage(), e3);
			return StringDecoder.decode("");
		}
	}

	/**
	 * Pastes files based on the content of pasteOption. This method performs no checks before performing the action.
	 * <ul>
	 * <li>Creates the target if it doesn't exist
	 * <li>If the target exists and no action was chosen yet, asks the client for an action
	 * <li>Overwrites the existing target, or pastes into a new copy when source and target are the same
	 * <li>Skips the file and takes no action for such files.
	 * </ul>
	 */
	protected void paste(PasteOptions pasteOption, CopyFileHolder copyFileHolder, File dest) {
		List<File> sourceFiles = copyFileHolder.getSourceFileNames();
		int sum = pasteOption.getFileState();
		int i = 0;
		while (i < sourceFiles.size()) {
			File f = new File(dest.getAbsolutePath() + FileUtil.FILE_SEPARATOR + sourceFiles.get(i).getName());// This is what we are trying to target; some action would be taken on it
			PasteOptionsForOneFile file = pasteOption.getFile(sourceFiles.get(i).getName());
			if (file == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				pasteOption.appendMessageFromServer(StringDecoder.decode(""));
				pasteOption.setFileState(3);// An error - this should not happen
				break;
			}
			if (!f.exists()) {// Case 1 - The file does not exist, just create one - we do no checking
				try {
					LoggingFW.log(10000, "", StringDecoder.decode(""));
					if (sourceFiles.get(i).isDirectory()) {
						FileUtil.copyFileOrDirectory(sourceFiles.get(i), f, null, true);
						file.setAction(4);
					} else {
						FileUtil.copyFile(sourceFiles.get(i), f);
						file.setAction(4);
					}
					LoggingFW.log(10000, "", StringDecoder.decode("") + sourceFiles.get(i).getAbsolutePath() + StringDecoder.decode("") + f.getAbsolutePath());

					//
					// Copy or cut?
					if (!copyFileHolder.isForCopy()) {
						sourceFiles.get(i).delete();
					}
				} catch (IOException e) {
					pasteOption.appendMessageFromServer(e.getMessage());
				}
			} else if (f.exists() && sum == 0) {// Case 2 - File exists but appropriate actions are not instructed
				LoggingFW.log(10000, "", StringDecoder.decode(""));
				pasteOption.setFileState(2);
			} else if (f.exists() && file.getAction() == 2) {// Case 3 - Overwrite
				try {
					LoggingFW.log(10000, "", StringDecoder.decode(""));

					File src = sourceFiles.get(i);
					if (!f.equals(src)) {// Not copying to the exact same place
						if (sourceFiles.get(i).isDirectory()) {
							if (f.exists()) {// Delete the existing folder
								FileUtils.deleteRecursively(f);
							}
							FileUtil.copyFileOrDirectory(sourceFiles.get(i), f, null, true);
							file.setAction(4);
						} else {
							if (f.exists()) {// Delete the old file
								f.delete();
							}
							FileUtil.copyFile(sourceFiles.get(i), f);// Copy over the file
							file.setAction(4);
						}
					} else {// Copying to a file with same name. This will cause loss of data if we hadn't handled it
						File f2 = getNextCopy(f);

						if (sourceFiles.get(i).isDirectory()) {
							if (f2.exists()) {// Delete the existing folder
								FileUtils.deleteRecursively(f2);
							}
							FileUtil.copyFileOrDirectory(sourceFiles.get(i), f2, null, true);
							file.setAction(4);
						} else {
							if (f2.exists()) {// Delete the old file
								f2.delete();
							}
							FileUtil.copyFile(sourceFiles.get(i), f2);// Copy over the file
							file.setAction(4);
						}
					}
					if (!copyFileHolder.isForCopy()) {// Cut? => Remove data from src
						sourceFiles.get(i).delete();
					}
				} catch (IOException e) {
					pasteOption.appendMessageFromServer(e.getMessage());
				}

				pasteOption.setFileState(1);
			} else if (f.exists() && file.getAction() == 3) {// Case 4 - Skip
				LoggingFW.log(10000, "", StringDecoder.decode(""));
			} else if (file.getAction() == 0) {// Case 5 - Error - this makes no sense
				LoggingFW.log(40000, "", StringDecoder.decode(""));
			}
			i++;
		}
		if (pasteOption.getFileState() == 0 && pasteOption.getMessageFromServer().isEmpty()) {
			pasteOption.setFileState(1);
		}
	}

	/** Returns information about the active client */
	@Override
	public ActiveClientsHolder fetchActiveClients(HttpServletRequest request, String clientId) {
		ActiveClientsHolder holder = new ActiveClientsHolder();
		if (clientId.startsWith("")) {
			holder.setErrorMessage(StringDecoder.decode(""));
			return holder;
		}
		holder.setActiveClients(new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		holder.setSuccess(true);
		return holder;
	}

	/**
	 * Deletes a file(s). Returns null to indicate success. <br>
	 * Returns non-null message to indicate failure.
	 */
	@Override
	public String deleteFile(HttpServletRequest request, String mountingPoint, String path, String[] files) throws AFEException {
		validateSession(request);
		if (!checkForAccess(request, mountingPoint, 4)) {
			return "";
		}
		if (!isFileNameKosher(request, path)) {
			return "";
		}
		if (!isFileNameKosher(request, mountingPoint)) {
			return "";
		}
		//
		// Validate to make sure each file is not malformed
		if (files != null && files.length > 0) {
			int i = 0;
			while (i < files.length) {
				if (!isFileNameKosher(request, files[i])) {
					return "";
				}
				i++;
			}
		}
		//
		if (files == null || files.length == 0) {
			return StringDecoder.decode("");
		}
		int totalFiles = files.length;
		long totalSize = 0;
		int filesDeleted = 0;
		int filesNotDeleted = 0;
		int i = 0;
		while (i < totalFiles) {
			File f = new File(getFilePath(request, mountingPoint, path), files[i]);
			LoggingFW.log(10000, "", StringDecoder.decode("") + f.getAbsolutePath());
			if (f.isDirectory()) {// This takes care of deleting the directory even if it contains files and/or other nested directories.

				FlaggedValue result = deleteActualFile(request, mountingPoint, f);

				if (result == null) {
					filesNotDeleted++;
				} else {
					totalSize += result.getTotalBytes();
					filesDeleted += result.getTotalFiles();
				}
			} else {
				FlaggedValue result = deleteActualFile(request, mountingPoint, f);

				if (result == null || result.getTotalFiles() <= 0) {
					filesNotDeleted++;
				} else {
					filesDeleted++;
					totalSize += result.getTotalBytes();
				}
			}
			i++;
		}

		notifyDeletion(request, mountingPoint, totalSize, filesDeleted);

		String msg = StringDecoder.decode("");
		if (filesNotDeleted == 1) {
			return StringDecoder.decode("") + msg;
		} else if (filesNotDeleted > 1) {
			return StringDecoder.decode("") + filesNotDeleted + StringDecoder.decode("") + totalFiles + StringDecoder.decode("") + msg;
		}
		FileUtil.join(files, StringDecoder.decode(""));
		
		Auditor.getInstance().log(request, 4, FileUtil.join(files, StringDecoder.decode("")));
		return null;
	}

	/**
	 * Returns a {@link FilenameFilter} to be used for searching files, or null if no filter to be applied - all files/folders will be listed.
	 */
	protected FilenameFilter getFileFilter(HttpServletRequest request, String mountingPoint, String relativePath, File filePath, String typeOfFile) {
		if (typeOfFile == null || typeOfFile.length() <= 0) {
			return null;
		} else {
			FilterFactory factory = new FilterFactory();
			FilenameFilter retFilter = factory.createFilter(typeOfFile);
			return retFilter;
		}
	}

	/** Returns true if the given path is valid and free of potentially malicious content, false otherwise */
	protected boolean isFileNameKosher(HttpServletRequest request, String path) {
		if (path == null) {
			return true;// Most likely the root path
		}
		//
		// The first '$' is treated as a path separator before validating.
		int ptr = path.indexOf('$');
		if (ptr >= 0) {
			char[] charArr = path.toCharArray();
			charArr[ptr] = '/';
			path = new String(charArr);
		}

		boolean ret = FileUtil.isValidPath(path);
		return ret;
	}

	/**
	 * Searches for files under the given path and that satisfy the given file pattern <b>AND</b> collects them into an array. NULL is returned if
	 * no files are found.
	 */
	protected FileHolder[] searchFiles(HttpServletRequest request, String mountingPoint, String relativePath, String filePattern, long flags, long depth) {
		File filePath = getFilePath(request, mountingPoint, relativePath);

		FilenameFilter fnf = getFileFilter(request, mountingPoint, relativePath, filePath, filePattern);
		List<File> fileList = new ArrayList<File>();
		FileUtil.collectMatching(filePath, fnf, flags, depth, fileList);

		if (fileList.size() == 0) {
			return null;
		}

		//
		// Record the list in session - this may be used as a scratch pad later on.
		//
		request.getSession().setAttribute(SYNAMAN_SEARCH_RESULTS, fileList);

		return getFileHoldersForOneFolder(request, relativePath, fileList, filePath);
	}

	/** Searches for files containing the specified query */
	protected FileHolder[] searchFilesWithContent(HttpServletRequest request, String mountingPoint, String path, String filePattern, String query, long flags, long depth) {
		return null;
	}
	
	/** Returns last modified date in a readable format */
	protected String getFileDate(File f) {
		return FileUtil.formatDate(f.lastModified());
	}

	/** Handles the answer to the pre-download question. */
	@Override
	public String downloadPreReqAnswer(HttpServletRequest request, String mountingPoint, int index) throws AFEException {
		return StringDecoder.decode("");
	}

	/** Returns the size of this file in a readable format */
	protected String getFileSize(File file) {
		return FileUtil.formatSize(file.length());
	}

	/**
	 * Returns true if the current location is a special location such as search results or some other non-file system based item.
	 */
	protected boolean isSpecialLocation(String mountingPointName, String path) {
		if (path != null && (path.startsWith(StringDecoder.decode("")) || path.startsWith(""))) {
			return true;
		}
		return false;
	}

	/** Returns versions of the given file. */
	@Override
	public FileVersionHolder fetchFileVersions(HttpServletRequest request, String mountingPoint, String path, String fileName) {
		FileVersionHolder fh = new FileVersionHolder();
		fh.setFileName(fileName);
		VersionedFile[] vf;
		if (fileName.startsWith(StringDecoder.decode(""))) {
			fh.setTotalFiles(10);
			vf = new VersionedFile[10];
			fh.setEncrypted(true);
		} else {
			fh.setTotalFiles(3);
			vf = new VersionedFile[3];
		}
		vf[0] = new VersionedFile(Integer.MAX_VALUE, StringDecoder.decode(""), StringDecoder.decode(""));
		vf[1] = new VersionedFile(15, StringDecoder.decode(""), StringDecoder.decode(""));
		vf[2] = new VersionedFile(14, StringDecoder.decode(""), StringDecoder.decode(""));
		if (fileName.startsWith(StringDecoder.decode(""))) {// Set versions 13 thru 7
			vf[3] = new VersionedFile(13, StringDecoder.decode(""), StringDecoder.decode(""));
			vf[4] = new VersionedFile(12, StringDecoder.decode(""), StringDecoder.decode(""));
			vf[5] = new VersionedFile(11, StringDecoder.decode(""), StringDecoder.decode(""));
			vf[6] = new VersionedFile(10, StringDecoder.decode(""), StringDecoder.decode(""));
			vf[7] = new VersionedFile(9, StringDecoder.decode(""), StringDecoder.decode(""));
			vf[8] = new VersionedFile(8, StringDecoder.decode(""), StringDecoder.decode(""));
			vf[9] = new VersionedFile(7, StringDecoder.decode(""), StringDecoder.decode(""));
		}
		fh.setFiles(vf);
		return fh;
	}

	/** Returns a path where temporary zip file are created. */
	protected File getTempFilePathForZippedFiles() {
		File f = new File(StringDecoder.decode(""));
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

	/**
	 * Deletes the specified file or directory. Returns the number of bytes and the number of files associated with the file wrapped in the return object.
	 */
	protected FlaggedValue deleteActualFile(HttpServletRequest request, String mountingPoint, File f) {
		if (f.isDirectory()) {
			return FileUtils.deleteFiltered(f, (FileFilter) null);
		} else {
			FlaggedValue result = new FlaggedValue(1, f.length());
			result.setEnabled(true);
			boolean deleted = f.delete();
			if (!deleted) {
				result.setTotalBytes(0);
				result.setTotalFiles(0);
			}
			return result;
		}
	}

	/**
	 * Returns the files for a special location such as search results, using the list of files stored in the session.
	 */
	protected FileHolder[] getFilesForSpecialLocations(HttpServletRequest request, String mountingPoint, String path, String folderToSelectAfterRefresh) throws AFEException {
		String relativePath = path;
		if (path.startsWith(StringDecoder.decode(""))) {
			relativePath = relativePath.substring("".length() + 1);
		} else if (path.startsWith("")) {
			relativePath = relativePath.substring("".length());
		}
		File filePath = getFilePath(request, mountingPoint, relativePath);
		return getFileHoldersForOneFolder(request, relativePath, (List<File>) request.getSession().getAttribute(SYNAMAN_SEARCH_RESULTS), filePath);
	}
}
