/*
 * Serves a web file manager from the local file system. Each request names a mounting point and a
 * relative path, which getFilePath turns into a directory through getAbsolutePathFromMountingPoint
 * after isFileNameKosher has screened the names. Listing, search, rename, folder creation,
 * deletion, zip, unzip and cut/copy/paste mostly follow the same order: validateSession, name and
 * access checks, java.io.File work, then an Auditor entry. State shared across calls lives in the
 * HTTP session. getFiles records the current folder, searchFiles stores its hit list for
 * getFilesForSpecialLocations, and cutOrCopy stores the clipboard holder that paste needs, so a
 * paste has to follow a cutOrCopy in the same session. Versions, public links, notes, locks,
 * configuration and active clients come back as fixed values, and the empty protected hooks can be
 * overridden by subclasses.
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
import com.velronia.commons.fileupload.UploadProgress;
import com.velronia.commons.fileupload.UploadTracker;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FlaggedValue;
import com.velronia.commons.util.NameFilterFactory;
import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class DefaultFileManagerServer implements FileManagerServer
{
	/**
	 * Session variable set by getFiles method that tells the location of the files listed right now.
	 */
	public final static String SV_CURRENT_PATH = "";
	
	/**
	 * Session variable set by getFiles method that tells under which mounting point the files are located right now.
	 */
	public final static String SV_CURRENT_MOUNTING_POINT = "";
	
	protected static final String SYNAMAN_SEARCH_RESULTS = "";
	
	/**
	 * Session variable to hold the list of matching files after a search.
	 */
	protected static final String SV_FILES_AFTER_SEARCH_RESULTS = "";
	
	/**
	 * Session key under which cutOrCopy stores its CopyFileHolder; paste reads the holder back
	 * from here and answers with file state 3 when nothing is stored.
	 */
	public final static String SV_REMOTE_CLIPBOARD = "";
	
    /**
     * Prefix of the names of the temporary zip files made for downloading several files at once.
     */
    public final static String TEMP_ZIP_FILE_PREFIX						= "";
    
    public final static String ERROR_PREFIX 				= "";
	
	private final static	String emptyValueG = "";
	private final static	String emptyValueI = "";
	private final static	String emptyValueF = "";
	
	/**
	 * Looks up the mounting point whose friendly name equals directoryName and asks it whether
	 * accessType is allowed. Callers pass 4 for delete, 8 for rename, 16 for cut/copy/paste, 32
	 * for new folder and 64 for zip/unzip.
	 */
	protected boolean checkForAccess(HttpServletRequest request, String directoryName, int accessType) 
	{
		// A missing name is denied outright rather than matched against anything.
		if (directoryName == null)
			return false;
		
		// When the name ends with the decoded suffix, only its last character is dropped before
		// the comparison with friendly names.
		if (directoryName.endsWith(StringDecoder.xorDecode("")))
			directoryName = directoryName.substring(0, directoryName.length()-1);
		
		try
		{
			MountingPoint[] mps			= getMountingPoints(request);
			// No mounting points means nothing can be allowed.
			if (mps == null)
				return false;
			
			for (int i=0; i < mps.length; ++i)
			{
				// The first point with a matching friendly name decides; later points with the
				// same name are never consulted.
				if (mps[i].getFriendlyName().equals(directoryName))
				{
					return mps[i].isAllowed(accessType);
				}
			}
		}
		catch (AFEException e)
		{
			// An AFEException from getMountingPoints (raised by validateSession there) becomes a
			// denial instead of reaching the caller.
			return false;
		}
		
		return false;
	}

	
	/**
	 * Verifies that the given password can unlock the encrypted file that the user is trying to download.
	 * 
	 * @param encryptedFileName
	 * @param password
	 * @return
	 */
	@Override
	public boolean verifyEncryptionPassword(HttpServletRequest request, String mountingPoint, String path, String encryptedFileName, String password)
   	{
		// The password is accepted only when it equals one fixed decoded value. The mounting
		// point, path and file name are not consulted, and a null password is rejected.
		boolean result = false;
		if (password != null && password.equals(StringDecoder.xorDecode("")))
			result = true;
		return result;
   	}
	
	/**
	 * Gets the content of a folder and populates the details of each file in {@link FileHolder} object.
	 */
	@Override
	public FileHolder[] getFiles(HttpServletRequest request, String mountingPoint, String path, String namePattern) throws AFEException 
	{
		// The session is validated before anything touches the disk, so an overriding
		// validateSession can abort the listing by throwing AFEException.
		validateSession(request);
		// An unsafe path yields null rather than an exception, and the client gets no listing.
		if (!CommonUtil.isSafePath(path))
			return null;
		
		// Special locations are built from the search hits kept in the session instead of from a
		// directory listing.
		if (isSpecialLocation(mountingPoint, path))
			return getFilesForSpecialLocations(request, mountingPoint, path, namePattern);
		
		long start	= System.currentTimeMillis();
		
		File rootDir 				= getFilePath(request, mountingPoint, path);
		// The path is checked again after joining it to the mount root, because the joined result
		// is what actually gets listed.
		if (!CommonUtil.isSafePath(rootDir.getPath()))
			return null;
		
		// The icon prefix level comes from a request attribute and defaults to 0 when the
		// attribute is absent or does not parse as an int.
		int imagePathPrefixLevel	= request.getAttribute(StringDecoder.xorDecode("")) == null ? 0 : CommonUtil.parseIntOr((String) request.getAttribute(StringDecoder.xorDecode("")), 0);
		if (rootDir.exists() && rootDir.isDirectory())
		{
			LoggingFW.log(10000, "", StringDecoder.xorDecode("") + rootDir.getAbsolutePath());
			File[] files				= null;
			
			// A null filter (no name pattern) lists every entry of the folder.
			FilenameFilter filter		= getFileFilter(request, mountingPoint, path, rootDir, namePattern);
			if (filter != null)
				files					= rootDir.listFiles(filter);
			else
				files					= rootDir.listFiles();
			
			// File.listFiles returns null on an I/O error or when the folder cannot be read, and
			// that is passed on as null.
			if (files == null)
				return null;
			
			List fileHolders					= new ArrayList(files.length);
			// The parent-folder entry is added before sorting, so where it ends up depends on
			// FileHolder's ordering.
			addFolderToGoToParent(path, imagePathPrefixLevel, fileHolders);
			
			FileHolder fileHolder 	= null;
			
			// Does this user have access to sub-folders?
			boolean allowSubFolders	= includeSubFolders(request, mountingPoint);
			
			for (int i = 0; i < files.length; i++)
			{
				boolean isDir 			= files[i].isDirectory();
				
				boolean createHolder	= false;
				if (!isDir)							// files are always shown
					createHolder	= true;
				else if (allowSubFolders)			// user cannot see subfolders if these are not allowed
					createHolder	= true;
				
				// When sub-folders are not allowed, directories are dropped here and only plain
				// files remain.
				if (!createHolder)
					continue;
				
				fileHolder 			= new FileHolder();
				fileHolder.setName(files[i].getName());
				fileHolder.setFileType(getFileType(files[i]));
				fileHolder.setImagePath(getImagePath(files[i], imagePathPrefixLevel));
				fileHolder.setModifiedDate(getFileDate(files[i]));
				fileHolder.setPath(path);
				fileHolder.setModifiedDataAsLong(files[i].lastModified());
					
					fileHolder.setDirectory(isDir);
					if (isDir)
					{
						// Directories report size 0 and get no flags; only plain files have
						// getFileFlag applied.
						fileHolder.setSize(StringDecoder.xorDecode(""));
						fileHolder.setSizeInBytes(0);
					}
					else
					{
						fileHolder.setSize(getFileSize(files[i]));
						fileHolder.setSizeInBytes(files[i].length());
	                    fileHolder.setFlags(getFileFlag(request, files[i]));
					}
				
				fileHolders.add(fileHolder);
			}

			// The raw list is sorted through FileHolder's natural ordering, so FileHolder has to
			// stay Comparable.
			Collections.sort(fileHolders);
			
			long end		= System.currentTimeMillis();	
			LoggingFW.log(10000, "", StringDecoder.xorDecode("") + CommonUtil.formatElapsed(end - start) + StringDecoder.xorDecode("") + fileHolders.size() + StringDecoder.xorDecode("") + rootDir.getPath());
			// The absolute folder and the mounting point are stored in the session only after a
			// successful listing.
			request.getSession().setAttribute(SV_CURRENT_PATH, rootDir.getAbsolutePath());
			request.getSession().setAttribute(SV_CURRENT_MOUNTING_POINT, mountingPoint);
			// Audit code 3 is written only on the success path; a missing folder is just logged.
			Auditor.getInstance().log(request, 3, rootDir.getPath());
			
			return (FileHolder[]) fileHolders.toArray(new FileHolder[]{});
		}
		// Reached when the resolved path does not exist or is not a directory; this is logged as a
		// warning and the method returns null.
		LoggingFW.log(30000, this, StringDecoder.xorDecode("") + path);
				
		long end		= System.currentTimeMillis();	
		LoggingFW.log(10000, "", StringDecoder.xorDecode("") + CommonUtil.formatElapsed(end - start) + StringDecoder.xorDecode(""));
		return null;
	}
	
	/**
	 * Returns the text after the last dot, lower-cased. For example "report.TAR.GZ" gives "gz",
	 * "README" gives "", ".profile" gives "profile" and "name." gives "".
	 */
	protected String getFileExtension(File f)
	{
		String name   = f.getName();
		int index     = name.lastIndexOf('.');
		if (index == -1)
			return "";
		else
		{
		    String temp  = name.substring(index+1).toLowerCase();
		    return temp;
		}
	}
	
	/**
	 * Returns a file that does not exist yet to copy the given file to, or the given file itself if it does not
	 * exist. Returns null if no such file was found.
	 */
	protected File getNextCopy(File file)
	{
		// A target that does not exist yet can be used as is.
		if (!file.exists())
			return file;
		
		new File(file.getParent(), file.getName());
		// Tries up to 100 candidates in the same parent folder, each named with a decoded prefix
		// in front of the original name, and returns the first one that does not exist. Null is
		// returned once all attempts are used up.
		for (int i=0; i < 100; ++i)
		{
			File copy			= new File(file.getParent(), StringDecoder.xorDecode("") + file.getName());
			if (!copy.exists())
				return copy;
		}
		return null;
	}
	
	@Override
	public FileVersionHolder fetchFileVersions(HttpServletRequest request, String mountingPoint, String path, String fileName)
	{
		// Builds a fixed version list; nothing is read from disk, and the mounting point and path
		// are ignored.
		FileVersionHolder holder	= new FileVersionHolder();
		holder.setFileName(fileName);
		VersionedFile[] versions;
		
		// Names with the decoded prefix get ten versions and the encrypted flag; every other name
		// gets three.
		if (fileName.startsWith(StringDecoder.xorDecode("")))
		{
			holder.setTotalFiles(10);
			versions				= new VersionedFile[10];
			holder.setEncrypted(true);
		}
		else
		{
			holder.setTotalFiles(3);
			versions				= new VersionedFile[3];
		}
		
		// The first entry carries version number Integer.MAX_VALUE, followed by 15 and 14.
		versions[0]					= new VersionedFile(Integer.MAX_VALUE, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		versions[1]					= new VersionedFile(15, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		versions[2]					= new VersionedFile(14, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		// This repeats the prefix test from above, so indices 3 to 9 are written only when the
		// array was created with length 10, and the array is never overrun.
		if (fileName.startsWith(StringDecoder.xorDecode("")))
		{
			versions[3]				= new VersionedFile(13, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			versions[4]				= new VersionedFile(12, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			versions[5]				= new VersionedFile(11, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			versions[6]				= new VersionedFile(10, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			versions[7]				= new VersionedFile(9, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			versions[8]				= new VersionedFile(8, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			versions[9]				= new VersionedFile(7, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		}
		
		holder.setFiles(versions);
		return holder;
	}
	
	@Override
	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest request, String mpToUse, String path, String[] fileNodes, boolean stream, int expireInDays, boolean allowDownload, String subject, String msg,
			String footerLine, String password, String utypeNameEnabled, String utypeEmailIdEnabled, boolean emailLink)
	{
		// Returns a fixed URL and messages. No link is recorded anywhere, and the file, stream,
		// password and e-mail arguments are not used.
		String url				= StringDecoder.xorDecode("");
		PublicLinkMeta meta		= new PublicLinkMeta();
		meta.setUrl(url);
		meta.setMessage(StringDecoder.xorDecode(""));
		meta.setErrorMessage(StringDecoder.xorDecode(""));
		
		// A non-positive day count stores 0 as the expiry time.
		if (expireInDays <= 0)
		{
			meta.setExpiresOn(0L);
			return meta;
		}
		
		// The expiry is now plus whole days in milliseconds. For 7 days that is 7 × 86,400,000 =
		// 604,800,000 ms. The long literal keeps the multiplication in long arithmetic, so large
		// day counts do not overflow an int.
		meta.setExpiresOn(System.currentTimeMillis() + 86400000L * expireInDays);
		return meta;
	}
	
	@Override
	public void abortUpload(HttpServletRequest request, String mountingPoint, String path, String fileName)
	{
		// The session id is the tracker key, the same key getUploadingFileStatus uses to read
		// progress.
		String uuid					= request.getSession().getId();
		UploadTracker.getTracker().cancelUpload(uuid, fileName);
		// The folder is resolved on the request thread and made final, so the background thread
		// captures only a File and not the request.
		final File uploadDir		= getFilePath(request, mountingPoint, path);
		
		// Give the aborted upload some time to stop before removing its temporary files
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Waits 3,000 ms so the cancelled upload can stop writing. An interruption
					// only shortens the wait, and the cleanup still runs.
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{}
				removeTemporaryUploadedFiles(uploadDir);
			}
		}).start();
	}

	/**
	 * Hook consulted by unzipFiles and paste before they write. It always returns false here, so
	 * neither is ever refused for quota.
	 */
	protected boolean isQuotaReached(HttpServletRequest request, String mountingPoint)
	{
		return 	false;
	}


	/**
	 * Hook consulted by getFiles and newFolder. It returns true here, so sub-folders are listed
	 * and can be created.
	 */
	protected boolean includeSubFolders(HttpServletRequest request, String mountingPoint) 
	{
		return true;
	}


	/**
	 * Turns a flat list of search hits into one folder view relative to rootDir. A hit nested
	 * below the top level is shown as an ancestor entry, and addedDirs makes each such ancestor
	 * appear only once however many hits lie under it.
	 */
	protected FileHolder[] getFileHoldersForOneFolder(HttpServletRequest request, String path, List<File> files, File rootDir)
	{	
		List allFileHolders			= new ArrayList();
		Set addedDirs				= new HashSet();
		int imagePathPrefixLevel	= request.getAttribute(StringDecoder.xorDecode("")) == null ? 0 : CommonUtil.parseIntOr((String) request.getAttribute(StringDecoder.xorDecode("")), 0);

		for (Iterator iterator = files.iterator(); iterator.hasNext();) 
		{
			File file				= (File) iterator.next();
			File loc				= file.getParentFile();
			
			// Files without a parent are skipped without a log entry.
			if (loc != null)
			{
				int topRelDepth		= CommonUtil.relativeDepth(file, rootDir);
				// A relative depth of -1 means the hit is not under rootDir; it is logged and
				// skipped.
				if (topRelDepth == -1)
				{
					LoggingFW.log(10000, this, StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("") + rootDir);
					continue;
				}
					
				File displayFileHolder = file;
				// A hit directly inside rootDir (depth 0) is shown itself. For deeper hits,
				// CommonUtil.ancestorAt with depth minus one chooses the entry to display.
				if (topRelDepth > 0)
				{
					File mountedFile	= CommonUtil.ancestorAt(file, topRelDepth - 1);
					if (addedDirs.contains(mountedFile))
						continue;
					
					addedDirs.add(mountedFile);
					displayFileHolder = mountedFile;
				}
				
				FileHolder fileHolder = new FileHolder();
				boolean isDir = false;
				isDir = displayFileHolder.isDirectory();
									
				fileHolder.setName(displayFileHolder.getName());
				fileHolder.setFileType(getFileType(displayFileHolder));
				fileHolder.setImagePath(getImagePath(displayFileHolder, imagePathPrefixLevel));
				fileHolder.setModifiedDate(getFileDate(displayFileHolder));
				fileHolder.setPath(path);
				fileHolder.setModifiedDataAsLong(displayFileHolder.lastModified());
				fileHolder.setDirectory(isDir);
				// As in getFiles, directories get size 0 and no flags.
				if (isDir)
				{
					fileHolder.setSize(StringDecoder.xorDecode(""));
					fileHolder.setSizeInBytes(0);
				}
				else
				{
	    			fileHolder.setSizeInBytes(displayFileHolder.length());
	                fileHolder.setSize(getFileSize(displayFileHolder));
                    fileHolder.setFlags(getFileFlag(request, displayFileHolder));
				}
				
				allFileHolders.add(fileHolder);
			}
		}
		
		// Sorting uses FileHolder's natural ordering, as in getFiles.
		Collections.sort(allFileHolders);
		FileHolder fileHolderArray[] = (FileHolder[]) allFileHolders.toArray(new FileHolder[] {});
		
		return fileHolderArray;
	}

	/**
	 * Filter hook called by zipFiles for every entry beneath a zipped directory. Returning true
	 * keeps the entry in the archive.
	 */
	protected boolean isFileAllowedToBeZipped(File root, String fileName) 
	{
		return true; 			// no filtering in default doc
	}
	
	/**
	 * Returns null for a null or empty pattern, which getFiles treats as "no filtering"; otherwise
	 * NameFilterFactory interprets the pattern.
	 */
	protected FilenameFilter getFileFilter(HttpServletRequest request, String mountingPoint, String path, File rootDir, String namePattern)
	{
		if (namePattern != null && namePattern.length() > 0)
			return new NameFilterFactory().create(namePattern);
		
		return null;
	}
	
	/**
	 * Returns the human readable date of a file.
	 */
	protected String getFileDate(File file) 
	{
		// A null file is how the parent-folder entry asks for a date, and it receives the
		// library's default date.
		if (file == null)
			return CommonUtil.defaultDate();
		return CommonUtil.formatDate(file.lastModified());
	}
	 
	/**
	 * Preparation hook for download zips. zipFiles compares the result by reference, so returning
	 * any File object other than filePath, even one for the same path, makes zipFiles delete that
	 * folder recursively after archiving.
	 */
	protected File getPathAfterPreparation(HttpServletRequest request, String mountingPoint, File filePath, String[] selectedFileNames) 
	{
	   return filePath; 
	}


	/**
	 * Renames a file/folder in this location.
	 */
	@Override
	public String rename(HttpServletRequest request, String mountingPoint, String path, String oldName, String newName) throws AFEException
	{
		// Order of checks: session first, then rename permission (8), then the path, mounting
		// point and both names.
		validateSession(request);
		if (!checkForAccess(request, mountingPoint, 8))
			return "";
		
		if (!isFileNameKosher(request, path))
			return "";
		
		if (!isFileNameKosher(request, mountingPoint))
			return "";
		
		if ( !( isFileNameKosher(request, oldName) && isFileNameKosher(request, newName) ) )
			return "";
		
		File rootDir 			= getFilePath(request, mountingPoint, path);
		File oldf				= new File(rootDir, oldName);
		File newf				= new File(rootDir, newName);
		
		// Renaming to the same File is audited and answered with a message; nothing on disk
		// changes.
		if (oldf.equals(newf))
		{
			Auditor.getInstance().log(request, 5, StringDecoder.xorDecode("") + oldName + StringDecoder.xorDecode("") + newName);
			return StringDecoder.xorDecode("");
		}
		else if (newf.exists())
		{
			Auditor.getInstance().log(request, 5, StringDecoder.xorDecode("") + oldName + StringDecoder.xorDecode("") + newName);
			return StringDecoder.xorDecode("");
		}
		else if (!oldf.exists())
		{
			Auditor.getInstance().log(request, 5, StringDecoder.xorDecode("") + oldName + StringDecoder.xorDecode("") + newName);
			return StringDecoder.xorDecode("");
		}
		
		// Audit code 5 is written on every branch. Success returns the literal value, while each
		// refusal or a failed File.renameTo returns a decoded message.
		if (oldf.renameTo(newf))
		{
			Auditor.getInstance().log(request, 5, StringDecoder.xorDecode("") + oldName + StringDecoder.xorDecode("") + newName);	
			return "";
		}
		else
		{
			Auditor.getInstance().log(request, 5, StringDecoder.xorDecode("") + oldName + StringDecoder.xorDecode("") + newName);
			return StringDecoder.xorDecode("");
		}
	}
	
	/**
	 * Joins the mount root, path and fileName with File constructors rather than string
	 * concatenation. Returns null when the path or the mounting point fails the name check.
	 */
	public File getAbsolutePathFromMountingPointAndPath(HttpServletRequest request, String mountingPoint, String path, String fileName)
	{
		if (!isFileNameKosher(request, path))
			return null;
		
		if (!isFileNameKosher(request, mountingPoint))
			return null;
		
		File mountDir			= getAbsolutePathFromMountingPoint(request, mountingPoint);
		File dir				= new File(mountDir, path);
		return new File(dir, fileName);
	}
	
	@Override
	public String newFolder(HttpServletRequest request, String mountingPoint, String path, String folderName) throws AFEException
	{
		// Order of checks: session, path and mounting-point names, the sub-folder hook, then
		// folder-creation permission (32).
		validateSession(request);
		if (!isFileNameKosher(request, path))
			return "";
		
		if (!isFileNameKosher(request, mountingPoint))
			return "";
		
		if (!includeSubFolders(request, mountingPoint))
			return StringDecoder.xorDecode("");
		
		if (!checkForAccess(request, mountingPoint, 32))
			return "";
		
		File rootDir 			= getFilePath(request, mountingPoint, path);
		// The parent folder has to exist already; a missing parent is audited with code 14 and
		// refused.
		if (!rootDir.exists())
		{
			Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + rootDir.getPath());
			return StringDecoder.xorDecode("");
		}
		
		if (!isFileNameKosher(request, folderName))
		{
			Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + rootDir.getPath());
			return StringDecoder.xorDecode("");
		}
		
		File newDir				= new File(rootDir, folderName);
		LoggingFW.log(10000, "", StringDecoder.xorDecode("") + newDir.getAbsolutePath() + StringDecoder.xorDecode(""));
		// File.mkdirs also returns false when the folder already exists, so a duplicate name takes
		// this failure branch.
		if (!newDir.mkdirs())
		{
			Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + rootDir.getPath());
			return StringDecoder.xorDecode("");
		}
		
		Auditor.getInstance().log(request, 16, rootDir.getPath());
		// Success is signalled by null after audit code 16; every failure returns a decoded
		// message.
		return null;
	}
	
	@Override
	public String getQuotaValue(HttpServletRequest request, String mountingPoint) throws AFEException
	{
		return StringDecoder.xorDecode("");
	}
	
	/**
	 * Deletes the selected files or folders one by one, counts successes and failures, and reports
	 * the totals to notifyDeletion.
	 */
	@Override
	public String deleteFile(HttpServletRequest request, String mountingPoint, String path, String[] selectedFileNames) throws AFEException
	{
		// Order of checks: session, delete permission (4), path, mounting point.
		validateSession(request);
		if (!checkForAccess(request, mountingPoint, 4))
			return "";
		
		if (!isFileNameKosher(request, path))
			return "";
		
		if (!isFileNameKosher(request, mountingPoint))
			return "";
		
		// Every selected name is screened before anything is deleted, so one bad name aborts the
		// whole batch with nothing removed.
		if (selectedFileNames != null && selectedFileNames.length > 0)
		{
			for (int i=0; i < selectedFileNames.length; ++i)
				if (!isFileNameKosher(request, selectedFileNames[i]))
					return "";
		}
		
		if (selectedFileNames == null || selectedFileNames.length == 0)
			return StringDecoder.xorDecode("");
		
		int selectedCount			= selectedFileNames.length;
		long totalBytes				= 0;
		int totalFiles				= 0;
		int failedCount				= 0;
		
		for (int i=0; i < selectedCount; ++i)
		{
			File file				= new File(getFilePath(request, mountingPoint, path), selectedFileNames[i]);
			LoggingFW.log(10000, "", StringDecoder.xorDecode("") + file.getAbsolutePath());
			
			FlaggedValue fv			= null;
			// For a folder, a null result from the tree deletion counts as one failure; otherwise
			// the reported file and byte totals are added.
			if (file.isDirectory())
			{
				fv					= deleteActualFile(request, mountingPoint, file);	// directory deletion
				if (fv == null)
				{
					++failedCount;
				}
				else
				{
					totalBytes		+= fv.getTotalBytes();
					totalFiles		+= fv.getTotalFiles();
				}
			}
			else
			{
				fv					= deleteActualFile(request, mountingPoint, file);	// single file deletion
				// A plain file counts as deleted only when deleteActualFile reports at least one
				// file, which it does only if File.delete succeeded.
				if (fv != null && fv.getTotalFiles() > 0)
				{
					++totalFiles;
					totalBytes		+= fv.getTotalBytes();
				}
				else
				{
					++failedCount;
				}
			}
		}
		
		// Called even when some deletions failed, and it receives only the totals of what was
		// actually removed.
		notifyDeletion(request, mountingPoint, totalBytes, totalFiles);
		
		String suffix				= StringDecoder.xorDecode("");
		// One failure returns a short message. Several failures return a message with both counts,
		// for example 2 failures out of 5 selected.
		if (failedCount == 1)
			return StringDecoder.xorDecode("") + suffix;
		
		if (failedCount > 1)
			return StringDecoder.xorDecode("") + failedCount + StringDecoder.xorDecode("") + selectedCount + StringDecoder.xorDecode("") + suffix;
		
		CommonUtil.joinValues(selectedFileNames, StringDecoder.xorDecode(""));
		// Audit code 4 is written only when nothing failed, and null then signals success.
		Auditor.getInstance().log(request, 4, CommonUtil.joinValues(selectedFileNames, StringDecoder.xorDecode("")));
		return null;
	}
	
	/**
	 * Deletes the given file or folder. Returns the number of deleted files and bytes.
	 */
	protected FlaggedValue deleteActualFile(HttpServletRequest request, String mountingPoint, File file)
	{
		// Folders are removed by FileUtils.deleteTree with no filter, and its FlaggedValue is
		// returned as is.
		if (file.isDirectory())
			return FileUtils.deleteTree(file, (FileFilter) null);
		
		// The size is read before deleting, because File.length reports 0 for a file that no
		// longer exists.
		FlaggedValue result			= new FlaggedValue(1, file.length());
		result.setEnabled(true);
		// On failure both counts are zeroed, which deleteFile reads as a failed deletion.
		if (!file.delete())
		{
			result.setTotalBytes(0L);
			result.setTotalFiles(0);
		}
		return result;
	}
    
    /**
     * Implementations may use this method to keep track of deletion and generate a notification etc.
     * It is called after the files have been deleted.
     * 
     * @param request
     * @param mountingPoint
     * @param totalBytes
     * @param totalFiles
     */
	protected void notifyDeletion(HttpServletRequest request, String mountingPoint, long totalBytes, int totalFiles) 
	{}


	/**
     * 
     * @param request
     * @param file
     * @return
     */
	protected int getFileFlag(HttpServletRequest request, File file) 
    {
        // Always 0 here; getFiles and getFileHoldersForOneFolder request flags only for plain
        // files.
        return 0;
    }

	/**
	 * Adds an entry for going to the parent folder, unless the given path is the top level.
	 * 
     * @param path
     * @param files
     */
	protected void addFolderToGoToParent(String path, int imagePathPrefixLevel, List<FileHolder> files) 
	{
		// No parent entry is added for an empty path or a path equal to the decoded top-level
		// marker.
		if (!path.isEmpty() && !path.equals("") && !path.equals(StringDecoder.xorDecode("")))
		{
			FileHolder fileHolder = new FileHolder();
			fileHolder.setName("");
			// Passing a null File makes getFileType and getImagePath return their directory values
			// and getFileDate return the default date.
			fileHolder.setFileType(getFileType(null));
			fileHolder.setImagePath(getImagePath(null, imagePathPrefixLevel));	// file is null - directory
			fileHolder.setModifiedDate(getFileDate(null));
			fileHolder.setPath(path);
			// The entry has no real file behind it, so the current time is used as its
			// modification time.
			fileHolder.setModifiedDataAsLong(System.currentTimeMillis());
			fileHolder.setDirectory(true);
			fileHolder.setSize(StringDecoder.xorDecode(""));
			fileHolder.setSizeInBytes(0);
			
			files.add(fileHolder);
		}
	}
	
	@Override
	public ConfigParamHolder getConfigParameters(HttpServletRequest req, HttpServletResponse resp) 
	{
		// Returns the same settings for every request; neither the request nor the response is
		// read.
		ConfigParamHolder cpHolder		= new ConfigParamHolder();
		
		cpHolder.setUploadUrl(StringDecoder.xorDecode(""));
		cpHolder.setDownloadUrl(StringDecoder.xorDecode(""));
		cpHolder.setPreviewUrl(StringDecoder.xorDecode(""));
		cpHolder.setDefaultSubjectUpload(StringDecoder.xorDecode(""));
		cpHolder.setDefaultSubjectDownload(StringDecoder.xorDecode(""));
		cpHolder.setUsageTip(StringDecoder.xorDecode(""));
		cpHolder.setAllowFileNote(true);
		cpHolder.setAllowDragDropUpload(true);
		cpHolder.setQuestionBeforeDownload(false);
		cpHolder.setAllowSearching(true);
		cpHolder.setAllowSearchingContents(false);
		cpHolder.setTopLevelFolders(new String[]{StringDecoder.xorDecode("")});
		cpHolder.setFileLockingEnabled(true);
		cpHolder.setAllowSynchronization(true);
		return cpHolder;
	}


	@Override
	public String getLoggedInUserName(HttpServletRequest request) throws AFEException
	{
		// Always null; no user name is known to this implementation.
		return null;
	}


	/**
	 * Zips a set of selected files/folders of a location.
	 */
	@Override
	public String zipFiles(HttpServletRequest request, String mountingPoint, String path, String zipFileName, String[] selectedFileNames) throws AFEException
	{
		// Zips selected entries either into the current folder or, when the name carries the temp
		// prefix, into a session-specific file in the temp folder for download. Every name refusal
		// is audited with code 9.
		validateSession(request);
		if (!isFileNameKosher(request, path))
		{
			Auditor.getInstance().log(request, 9, StringDecoder.xorDecode("") + zipFileName + StringDecoder.xorDecode("") + path);
			return "";
		}
		
		if (!isFileNameKosher(request, mountingPoint))
		{
			Auditor.getInstance().log(request, 9, StringDecoder.xorDecode("") + zipFileName + StringDecoder.xorDecode("") + path);
			return "";
		}
		
		File filePath				= getFilePath(request, mountingPoint, path);
		
		// The joined path is screened again, in addition to its path and mounting-point parts.
		if (!isFileNameKosher(request, filePath.getPath()))
		{
			Auditor.getInstance().log(request, 9, StringDecoder.xorDecode("") + zipFileName + StringDecoder.xorDecode("") + path);
			return "";
		}
		
		if (!filePath.exists())
			return StringDecoder.xorDecode("");

		if (selectedFileNames != null && selectedFileNames.length > 0)
		{
			for (int i=0; i < selectedFileNames.length; ++i)
			{
				if (!isFileNameKosher(request, selectedFileNames[i]))
				{
					Auditor.getInstance().log(request, 9, StringDecoder.xorDecode("") + zipFileName + StringDecoder.xorDecode("") + CommonUtil.joinValues(selectedFileNames, StringDecoder.xorDecode("")));
					return "";
				}
			}
		}				
		
		// Download bundles skip the zip permission check (64); a zip written into the user's
		// folder needs it.
		if (!zipFileName.startsWith(TEMP_ZIP_FILE_PREFIX))
		{
			if (!checkForAccess(request, mountingPoint, 64))
				return "";
		}
		
		boolean isForDownload		= false;
		
		if (zipFileName.startsWith(TEMP_ZIP_FILE_PREFIX))
        {
        	isForDownload			= true;
        	zipFileName				= zipFileName.substring(TEMP_ZIP_FILE_PREFIX.length());		// remove the temp zip file marker prior to checking the file name
        	// The download hook runs before the checks for a valid zip name and a non-empty
        	// selection.
        	handleMultipleFilesDownload(request, mountingPoint, path, selectedFileNames);
        }
        
		// Checked only after the marker has been removed, so the name that is checked is the name
		// that gets written.
		if (!isFileNameKosher(request, zipFileName))
			return StringDecoder.xorDecode("");
			
		if (selectedFileNames == null || selectedFileNames.length == 0)
			return StringDecoder.xorDecode("");
		
		try 
		{
		    File zipFile;
	        if (isForDownload)
	        {
	            // The session id is prefixed to the file name so that two sessions asking for the
	            // same bundle name write different files.
	            File tempDir 		= getTempFilePathForZippedFiles();                                                                 
	            zipFile				= new File(tempDir, request.getSession().getId() + "" + zipFileName);
	        }
	        else
	            {
	                // A non-download archive is created inside the same folder as the entries it
	                // contains.
	                zipFile			= new File(filePath, zipFileName);
	            }

	        ArchiveUtils zu 			= new ArchiveUtils(zipFile.getAbsolutePath(), true);
			// Entries are stored relative to the base path set below, so the archive holds names
			// relative to folderPointer.
			zu.setRelativePaths(true);
			
			boolean removeDeleteTempFolder	= false;
			File folderPointer;
			
			if (isForDownload)
			{
				// The hook may stage the selection in another folder; such a folder is used as the
				// source and removed afterwards.
				File folderPointer2		= getPathAfterPreparation(request, mountingPoint, filePath, selectedFileNames);
				if (folderPointer2 != filePath)
				{
					removeDeleteTempFolder	= true;
					folderPointer 			= folderPointer2;
				}
				else
				{
					folderPointer			= filePath;
				}
			}
			else
				folderPointer				= filePath;
			
			zu.setBasePath(folderPointer.getAbsolutePath());	

			for (int i=0; i < selectedFileNames.length; ++i)
			{
				File file				= new File(folderPointer, selectedFileNames[i]);
				LoggingFW.log(10000, "",  StringDecoder.xorDecode("") + file.getAbsolutePath() + StringDecoder.xorDecode(""));
				if (file.isDirectory())
				{
					// Directories are added recursively through the filter. Two specific names are
					// always excluded, and every other name is passed to isFileAllowedToBeZipped.
					zu.addDirectory(	file.getAbsolutePath(),
										new FilenameFilter()
										{
											@Override
											public boolean accept(File root, String name)
											{
												if (name != null && (name.equals(StringDecoder.xorDecode("")) || name.equals("")))
													return false;

												return isFileAllowedToBeZipped(root, name);
											}
										}
									);
				}
				else
				{
					zu.addFile(file.getAbsolutePath() + CommonUtil.FILE_SEPARATOR);
				}
			}
			
			// The archive is finished before the staged folder is deleted, because its contents
			// are read while the archive is written.
			zu.finishArchive();

			if (removeDeleteTempFolder)
			{
				FileUtils.deleteRecursively(folderPointer);
			}

			// Success is audited with the zip name and the joined selection, then null is
			// returned.
			Auditor.getInstance().log(request, 9, StringDecoder.xorDecode("") + zipFileName + StringDecoder.xorDecode("") + CommonUtil.joinValues(selectedFileNames, StringDecoder.xorDecode("")));
			return null;
        }
        catch (VelroniaException e)
        {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return StringDecoder.xorDecode("");
        }
		catch (IOException e) 
		{
            LoggingFW.log(40000, this, e.getMessage(), e);
            return StringDecoder.xorDecode("");
		} 
		catch (InvalidInputException e) 
		{
            LoggingFW.log(40000, this, e.getMessage(), e);
            return StringDecoder.xorDecode("");
		} 
	}
	
	@Override
	public String unzipFiles(HttpServletRequest request, String mountingPoint, String path, String zipFileName) throws AFEException
	{
		// Checks run in this order: session, folder existence, zip permission (64), quota hook,
		// then name screening of path, zip name and mounting point.
		validateSession(request);
		File filePath				= getFilePath(request, mountingPoint, path);
		if (!filePath.exists())
			return StringDecoder.xorDecode("");
		
		if (!checkForAccess(request, mountingPoint, 64))
			return StringDecoder.xorDecode("");
		
		if (isQuotaReached(request, mountingPoint))
			return StringDecoder.xorDecode("");
		
		if ( !( isFileNameKosher(request, path) && isFileNameKosher(request, zipFileName) ) )
			return StringDecoder.xorDecode("");
		
		if (!isFileNameKosher(request, mountingPoint))
			return StringDecoder.xorDecode("");
		
		String zipFile				= filePath.getAbsolutePath() + CommonUtil.FILE_SEPARATOR + zipFileName;
		// The archive is scanned before extraction. If any entry would resolve outside the target
		// folder, the whole archive is refused and nothing is written.
		if (!entriesStayInside(zipFile, filePath))
		{
			LoggingFW.log(40000, this, zipFile);
			return StringDecoder.xorDecode("") + zipFileName + StringDecoder.xorDecode("");
		}
		try
		{
			// unzipAll's return value chooses the reply: 0 gives one message, 1 falls through to
			// the final message, and any other value is quoted in the reply. The audit entry is
			// written before the value is examined.
			int retVal				= ArchiveUtils.unzipAll(zipFile, filePath.getAbsolutePath() + CommonUtil.FILE_SEPARATOR);
			Auditor.getInstance().log(request, 10, StringDecoder.xorDecode("") + zipFileName);
			if (retVal == 0)
				return StringDecoder.xorDecode("");
			
			if (retVal != 1)
				return StringDecoder.xorDecode("") + retVal + StringDecoder.xorDecode("");
		}
		catch (VelroniaException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
			return StringDecoder.xorDecode("") + zipFileName + StringDecoder.xorDecode("");
		}
		return StringDecoder.xorDecode("");
	}


	/**
	 * Returns true if every entry of the given zip file resolves to a location inside the target folder.
	 */
	private boolean entriesStayInside(String zipFile, File targetDir)
	{
		ZipFile zf = null;
		try
		{
			// ISO-8859-1 maps every byte to a character, so entry names that are not valid UTF-8
			// are still read instead of making ZipFile throw.
			zf = new ZipFile(new File(zipFile), StandardCharsets.ISO_8859_1);
			// The canonical base gets a trailing separator, so a base of /data/up does not accept
			// a target of /data/upload/x, because "/data/upload/x/" does not start with
			// "/data/up/".
			String base = targetDir.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements())
			{
				// The canonical path resolves ".." and symbolic links; an entry named "../../x"
				// resolves outside the base and fails the test.
				String target = new File(targetDir, entries.nextElement().getName()).getCanonicalPath();
				// The separator is appended to the target as well, so an entry that resolves to
				// the target folder itself still matches the base.
				if (!(target + File.separator).startsWith(base))
					return false;
			}
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}
		finally
		{
			// The ZipFile is closed on every path, and errors while closing are ignored.
			if (zf != null)
			{
				try
				{
					zf.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	protected String getImagePath(File file, int imagePathPrefixLevel)
	{
		// Directories and the null parent entry get a fixed decoded image path.
		if (file == null || file.isDirectory())
		{
			return StringDecoder.xorDecode("");
		}
		else
		{
			String extension = getFileExtension(file);
			// A file's icon is looked up on disk from its extension. If that icon file exists its
			// name is returned with a decoded prefix; otherwise a default path is returned.
			File iconFile = new File(StringDecoder.xorDecode("") + extension.toLowerCase() + StringDecoder.xorDecode(""));
			if (iconFile.exists())
				return StringDecoder.xorDecode("") + iconFile.getName();
			return StringDecoder.xorDecode("");
		}
	}

	protected String getFileType(File file)
	{
		// Directories and the null parent entry share one fixed type string.
		if (file == null || file.isDirectory())
		{
			return StringDecoder.xorDecode("");
		}
		else
		{
			String extension = getFileExtension(file);
			// Files without an extension get the literal type; otherwise the type is the extension
			// plus a decoded suffix.
			if (extension.isEmpty())
			{
				return "";
			}
			else
			{
				return extension + StringDecoder.xorDecode("");
			}
		}
	}
	
	protected boolean isSpecialLocation(String mountingPoint, String path)
	{
		// A path is special when it starts with either of two markers; a null path is never
		// special.
		if (path != null && (path.startsWith(StringDecoder.xorDecode("")) || path.startsWith("")))
			return true;
		
		return false;
	}
	
	/**
	 * Returns true if the file/folder name is valid, false otherwise. This check prevents a request from
	 * reaching files outside of the mounting point. A null name is considered valid. The first '$' in the
	 * name is treated as '/' before checking.
	 * 
	 * @param request				HTTP request
	 * @param resource				Resource to be validated
	 * @return
	 */
	protected boolean isFileNameKosher(HttpServletRequest request, String resource)
	{
		if (resource == null)
			return true;
		
		// Only the first '$' is turned into '/'. For example "a$b$c" is checked as "a/b$c".
		int pos	= resource.indexOf('$');
		
		if (pos >= 0)
		{
			char[] ch	= resource.toCharArray();
			ch[pos]		= '/';
			resource	= new String(ch);
		}
		
		// The verdict comes entirely from CommonUtil.isSafePath on the rewritten name.
		return CommonUtil.isSafePath(resource);
	}
	
	
	@Override
	public void decommission() 
	{
	}


	/**
	 * Removes temporary files left in the given folder by an abandoned upload.
	 * @param uploadDir				Folder where the uploaded file got landed.
	 */
	protected void removeTemporaryUploadedFiles(File uploadDir) 
	{
		if (uploadDir == null || !uploadDir.exists())
			return;
		
		// Candidate files are chosen by a regular expression and searched only at the top level of
		// uploadDir, not in sub-folders.
		PatternFileFilter filter = new PatternFileFilter();
		filter.setUseRegex(true);
		filter.addInclude(StringDecoder.xorDecode(""));

		File[] files					= uploadDir.listFiles(filter);
		if (files == null || files.length == 0)
			return;

		// Loop through the files and erase them all!
		File temp						= null;
		for (int i=0; i < files.length; ++i)
		{
			temp						= files[i];	 
			// The result of File.delete is not checked, so a file that cannot be removed stays in
			// place without any report.
			temp.delete();
		}
	}
	
	@Override
	public String downloadPreReqQuestion(HttpServletRequest req, String mountingPoint, String path, String[] fileNames) throws AFEException
	{
		// Both pre-download hooks return fixed answers and ask nothing of the user.
		return StringDecoder.xorDecode("");
	}
	
	@Override
	public String downloadPreReqAnswer(HttpServletRequest req, String mountingPoint, int action) throws AFEException
	{
		return "";
	}


	/**
	 * Called by zipFiles only for temp-prefixed download requests, before the selection is checked
	 * for being empty.
	 */
	protected void handleMultipleFilesDownload(HttpServletRequest request, String mountingPoint, String path, String[] selectedFileNames)
	{
	}

	/**
	 * Empty here. The listing and file-changing methods call it first, so an override that throws
	 * AFEException stops them; in checkForAccess it turns into a denial through getMountingPoints.
	 */
	protected void validateSession(HttpServletRequest req) throws AFEException
	{	
	}
	
	
	@Override
	public UploadingFileStatus getUploadingFileStatus(HttpServletRequest req)
	{	
		UploadingFileStatus status			= new UploadingFileStatus();
		// Progress is keyed by session id, so each session tracks one upload at a time.
		String uuid							= req.getSession().getId();
		double percentDone					= 0;
		UploadProgress up					= UploadTracker.getTracker().getProgress(uuid);
		
		if (up != null)
		{
			percentDone			= up.getPercentDone();
			
			// At 100% while the tracker is still renaming the upload, 99 is reported, so 100
			// appears only once the upload has left the renaming state.
			if (percentDone == 100.0)
				if (up.getState() == UploadProgress.FileUploadState.renaming)
					percentDone = 99;
		
			status.setApproximateSize(CommonUtil.formatSize(up.getTotalSize()));
			status.setFileName(up.getFileName());
			status.setPercentDone(percentDone);
			status.setPercentDoneString(CommonUtil.formatPercent(percentDone));
			status.setTransferredSoFar(CommonUtil.formatSize(up.getBytesTransferred()));
			status.setTimeElapsed(up.getElapsedTime());
			status.setTimeRemaining(up.getRemainingTime());
			status.setSpeed(up.getSpeed());
			status.setErrorMsg(up.getErrorMessage());
			
			// Every status poll with a tracker entry is logged at level 10000, together with the
			// error message and the session id.
			LoggingFW.log(10000, "", StringDecoder.xorDecode("") + up.getErrorMessage() + StringDecoder.xorDecode("") + uuid);
		}
		else
		{
			// With no tracker entry, a zeroed status with placeholder texts is returned.
			status.setApproximateSize(StringDecoder.xorDecode(""));
			status.setFileName("");
			status.setPercentDone(0);
			status.setPercentDoneString(StringDecoder.xorDecode(""));
			status.setTransferredSoFar("");
			status.setTimeElapsed("");
			status.setTimeRemaining("");
			status.setSpeed(StringDecoder.xorDecode(""));
		}
		
		return status;
	}

	
	@Override
	public PasteOptions paste(HttpServletRequest request, String mountingPoint, String destFolder, PasteOptions opt) throws AFEException 
	{
		// Each refusal below returns a new PasteOptions with file state 3, and nothing is copied.
		validateSession(request);
		if (!isFileNameKosher(request, destFolder))
		{
			PasteOptions result 		= new PasteOptions();
			result.setFileState(3);
			result.setMessageFromServer("");
			return result;
		}
		
		if (!isFileNameKosher(request, mountingPoint))
		{
			PasteOptions result 		= new PasteOptions();
			result.setFileState(3);
			result.setMessageFromServer("");
			return result;
		}
		
		// Paste uses the same permission value (16) as cutOrCopy.
		if (!checkForAccess(request, mountingPoint, 16))
		{
			PasteOptions result 		= new PasteOptions();
			result.setFileState(3);
			result.setMessageFromServer("");
			return result;
		}
		
		if (isQuotaReached(request, mountingPoint))
		{
			PasteOptions result 		= new PasteOptions();
			result.setFileState(3);
			result.setMessageFromServer("");
			return result;
		}

		// The clipboard is read but not cleared, so the same holder can be pasted again.
		CopyFileHolder holder 		= (CopyFileHolder) request.getSession().getAttribute(SV_REMOTE_CLIPBOARD);
		if (holder == null)
		{
			PasteOptions result 		= new PasteOptions();
			result.setFileState(3);
			result.setMessageFromServer(StringDecoder.xorDecode(""));
			return result;
		}
		
		// first time, just create the structure
		if (opt == null)
		{
			opt							= new PasteOptions();
			fillFileOptions(opt, holder.getSourceFileNames());
			paste(opt, holder, getFilePath(request, mountingPoint, destFolder));
			Auditor.getInstance().log(request, 7, holder.toString());
			return opt;
		}
		
		// paste again
		paste(opt, holder, getFilePath(request, mountingPoint, destFolder));
		Auditor.getInstance().log(request, 7, holder.toString());
		return opt;
	}
	
	
	@Override
	public SpecialFileHolder searchFiles(HttpServletRequest request, String mountingPoint, String path, String namePattern, String grepPattern, long minSize, long maxSize)
	{
		// A null path is treated as the empty path, which getFilePath maps to the mount root.
		if (path == null)
			path			= "";
		
		SpecialFileHolder holder 	= new SpecialFileHolder();
		holder.setNodeName("");
		holder.setNodeText(StringDecoder.xorDecode(""));
		FileHolder fileHolders[];
	
		// is content search needed?
		if ( grepPattern != null && !grepPattern.isEmpty() )
		{
			fileHolders					= searchFilesWithContent(request, mountingPoint, path, namePattern, grepPattern, minSize, maxSize);
			holder.setFileHolders(fileHolders);
			return holder;
		}
		
		// content filtering is not required
		fileHolders							= searchFiles(request, mountingPoint, path, namePattern, minSize, maxSize);
		holder.setFileHolders(fileHolders);

		// The count comes from the hit list that the protected searchFiles stores in the session.
		List hits 							= (List) request.getSession().getAttribute(SV_FILES_AFTER_SEARCH_RESULTS);
		if (hits != null)
			holder.setResultCount(hits.size());
		
		return holder;
	}
	
	protected FileHolder[] searchFiles(HttpServletRequest request, String mountingPoint, String path, String namePattern, long minSize, long maxSize)
	{
		File rootDir 				= getFilePath(request, mountingPoint, path);
		FilenameFilter filter		= getFileFilter(request, mountingPoint, path, rootDir, namePattern);
		ArrayList hits				= new ArrayList();
		// CommonUtil.findFiles collects matches below rootDir into hits, applying the name filter
		// and the minimum and maximum sizes.
		CommonUtil.findFiles(rootDir, filter, minSize, maxSize, hits);
		// When nothing matches, null is returned and the session list is left as it was.
		if (hits.size() == 0)
			return null;
		
		// The raw hit list is stored so that getFilesForSpecialLocations can show the results
		// again later.
		request.getSession().setAttribute(SV_FILES_AFTER_SEARCH_RESULTS, hits);
		return getFileHoldersForOneFolder(request, path, hits, rootDir);
	}
	
	protected FileHolder[] searchFilesWithContent(HttpServletRequest request, String mountingPoint, String path, String namePattern, String grepPattern, long minSize, long maxSize)
	{
		return null;
	}


	@Override
	public String setFileNote(HttpServletRequest req, String mountingPoint, String path, String resourceName, String note) 
	{
		// Notes are not stored; null is always returned.
		return null;
	}
	
	@Override
	public FileNoteHolder fetchFileNote(HttpServletRequest request, String mountingPoint, String path, String resourceName, boolean editable)
	{
		// Only one specific resource name has a note: fixed HTML text whose creation time is one
		// day (86,400,000 ms) before now and whose last modification is now. Every other name gets
		// null.
		if (resourceName != null && resourceName.equalsIgnoreCase(StringDecoder.xorDecode("")))
		{
			FileNoteHolder note		= new FileNoteHolder();
			note.setNote(StringDecoder.xorDecode(""));
			note.setAuthor(StringDecoder.xorDecode(""));
			note.setCreatedOn(System.currentTimeMillis() - 86400000L);
			note.setHTML(true);
			note.setLastModifiedOn(System.currentTimeMillis());
			return note;
		}
		return null;
	}

	@Override
	public ActiveClientsHolder fetchActiveClients(HttpServletRequest request, String mountingPoint)
	{
		ActiveClientsHolder h		= new ActiveClientsHolder();
		
		// Mounting points that start with the literal prefix get an error message; all others get
		// the same two fixed client names.
		if (mountingPoint.startsWith(""))
		{
			h.setErrorMessage(StringDecoder.xorDecode(""));
			return h;
		}

		h.setActiveClients(new String[]{StringDecoder.xorDecode(""), StringDecoder.xorDecode("")});
		h.setSuccess(true);

		return h;
	}

	
	protected File getTempFilePathForZippedFiles() 
	{
	    // The temp folder is created on demand; whether File.mkdirs succeeded is not checked.
	    File tempFile = new File("");
		
	    if (!tempFile.exists())
	        tempFile.mkdirs();
	    
	    return tempFile;
	}


	/**
	 * Fills the information for the given paste operation, one entry per source file.
	 * 
	 * @param opt
	 * @param sourceFiles
	 */
	protected void fillFileOptions(PasteOptions opt, List<File> sourceFiles)
	{
		// Entries are keyed only by file name, which paste later uses with opt.getFile to find
		// each source's options.
		PasteOptionsForOneFile file	= null;
		PasteOptionsForOneFile arrayOfOptions[]	= new PasteOptionsForOneFile[sourceFiles.size()];
		
		for (int i=0; i < sourceFiles.size(); ++i)
		{
			file		= new PasteOptionsForOneFile();
			file.setFileName(((File) sourceFiles.get(i)).getName());
			arrayOfOptions[i]	= file;
		}
		
		opt.setFiles(arrayOfOptions);
	}
	
	
	/**
	 * Returns the size of a file in human readable format.
	 */
	protected String getFileSize(File file) 
	{
    	// Formats the byte count with the shared size formatter; it is used only for plain files.
    	return CommonUtil.formatSize(file.length());
	}
	
	
	/*
	 * Maps a mounting point name to its root directory on disk. Every file operation is resolved against
	 * the directory returned here.
	 */
	protected File getAbsolutePathFromMountingPoint(HttpServletRequest request, String mountPtName)
	{
		// The first matching prefix wins, so the order of tests matters when one prefix begins
		// with another. Canonical files are returned so that verifyPath can compare canonical
		// paths.
		try 
		{
			if (mountPtName.startsWith(StringDecoder.xorDecode("")))
				return new File(StringDecoder.xorDecode("")).getCanonicalFile();
			else if (mountPtName.startsWith(StringDecoder.xorDecode("")))
				return new File(StringDecoder.xorDecode("")).getCanonicalFile();
			else if (mountPtName.startsWith(StringDecoder.xorDecode("")))
				return new File(StringDecoder.xorDecode("")).getCanonicalFile();
		} 
		catch (IOException e) 
		{
		}
		// Unknown names, and any IOException while canonicalizing, fall back to one fixed File
		// that is not canonicalized.
		return new File(StringDecoder.xorDecode(""));
	}
	
	
	/**
	 * Returns the mounting points available to the user. This implementation returns the same mounting points
	 * for every user.
	 * 
	 * @param req
	 * @return
	 * @throws AFEException 
	 * 
	 */
	@Override
	public MountingPoint[] getMountingPoints(HttpServletRequest req) throws AFEException 
	{
		MountingPoint points[]		= null;

		// The session is validated before the points are built, so a failing validateSession makes
		// checkForAccess deny every request.
		validateSession(req);
		// Three fixed points are returned, with 3, 2 and 1 as the access value passed to their
		// constructors.
		points		= new MountingPoint[3];
		points[0]	= new MountingPoint(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), 3);
		points[1]	= new MountingPoint("", StringDecoder.xorDecode(""), 2);
		points[2]	= new MountingPoint(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), 1);
			
		return points;
	}
	
	
	/**
	 * Loads the immediate sub-folders of the given folder, sorted.
	 */
	@Override
	public FolderHolder[] getFolders(HttpServletRequest request, String mountingPoint, String path) throws AFEException
	{
		validateSession(request);
		// The path, the mounting point and the joined path are each screened, as in getFiles.
		if (!isFileNameKosher(request, path))
			return null;
		
		if (!isFileNameKosher(request, mountingPoint))
			return null;
		
		File rootDir 				= getFilePath(request, mountingPoint, path);
		if (!isFileNameKosher(request, rootDir.getPath()))
			return null;
		
		if (rootDir.exists() && rootDir.isDirectory())
		{	
			LoggingFW.log(10000, "", StringDecoder.xorDecode("") +rootDir.getAbsolutePath());
			// Only directories pass the filter, so the result holds sub-folders and no files.
			File[] files				= rootDir.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					return pathname.isDirectory();
				}
			});
			
			// File.listFiles gives null when the folder cannot be read, and that is passed on as
			// null.
			if (files == null)
				return null;
				
			List folderList 	= new ArrayList(files.length);
			FolderHolder folder = null;

			for (int i = 0; i < files.length; i++)
			{
				folder 			= new FolderHolder();
				String fileName	= files[i].getName();

				folder.setName(fileName);
				folderList.add(folder);
			}
			
			// FolderHolder's natural ordering decides the order; success is audited with code 15.
			Collections.sort(folderList);

			Auditor.getInstance().log(request, 15, rootDir.getPath());
			return (FolderHolder[]) folderList.toArray(new FolderHolder[] {});
		}
		
		// A missing path or one that is not a folder is audited with code 14 and logged before
		// returning null.
		Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + rootDir.getPath());
		LoggingFW.log(30000, this, StringDecoder.xorDecode("") + path);
		
		return null;
	}

	/**
	 * Cuts or copies a set of selected files/folders of a location to the clipboard.
	 */
	@Override
	public String cutOrCopy(boolean cut, HttpServletRequest request, String mountingPoint, String path, String[] selectedFileNames) throws AFEException
	{
		validateSession(request);
		// The permission check (16) comes before name screening here, whereas paste screens names
		// first.
		if (!checkForAccess(request, mountingPoint, 16))
		{
			return "";
		}
		
		if (!isFileNameKosher(request, path))
    		return "";
		
		if (!isFileNameKosher(request, mountingPoint))
    		return "";
		
		// Every name is screened before any clipboard change, so one bad name leaves the previous
		// clipboard untouched.
		if (selectedFileNames != null && selectedFileNames.length > 0)
		{
			for (int i=0; i < selectedFileNames.length; ++i)
				if (!isFileNameKosher(request, selectedFileNames[i]))
		    		return "";
		}
		if (selectedFileNames == null || selectedFileNames.length == 0)
			return StringDecoder.xorDecode("");
		
		File selectedFile			= null;
		StringBuffer badFiles		= new StringBuffer();
		File filePath				= getFilePath(request, mountingPoint, path);
		String fullDirNormalName				= filePath.getAbsolutePath();
		
		CopyFileHolder holder 		= new CopyFileHolder(cut);
		
		// The folder path gets a trailing separator, because the selected names are appended to it
		// by string concatenation.
		if (!fullDirNormalName.endsWith(CommonUtil.FILE_SEPARATOR))
			fullDirNormalName						+= CommonUtil.FILE_SEPARATOR;
		
        for (int i=0; i < selectedFileNames.length; ++i)
        {
			selectedFile 			= new File(fullDirNormalName + selectedFileNames[i]);
			
			// Existing entries go onto the clipboard; missing names are collected into badFiles,
			// each followed by a decoded separator.
			if (selectedFile.exists())
				holder.addASourceFile(selectedFile);
			else
				badFiles.append(selectedFileNames[i]).append(StringDecoder.xorDecode(""));
        }
        
        // The session clipboard is replaced only when at least one source exists; otherwise the
        // earlier clipboard stays.
        if (holder.getSourceFileNames().size() > 0)
        	request.getSession().setAttribute(SV_REMOTE_CLIPBOARD, holder);
        
        // Missing names are reported and audited with code 14 even though the existing ones were
        // already placed on the clipboard.
        if (badFiles.length() > 0)
        {
        	Auditor.getInstance().log(request, 14, badFiles.toString());
        	return badFiles.toString();
        }
        
        // A single selection returns a fixed message without an audit entry.
        if (selectedFileNames.length == 1)
        	return StringDecoder.xorDecode("");
        
        // Several selections are audited with code 6 for cut or 8 for copy and answered with the
        // count followed by text; three files give "3" plus the decoded suffix.
        if (cut)
        	Auditor.getInstance().log(request, 6, holder.toString());
		else
			Auditor.getInstance().log(request, 8, holder.toString());
		
        return selectedFileNames.length + StringDecoder.xorDecode("");
	}

	
	/**
	 * Does the actual work of copying the given source paths to the given destination within this file system
	 * 
	 * @param opt					PasteOptions filled with the user response
	 * @param holder				holds the information for the last clipboard fill up 
	 * @param dstImmFolder			within this location
	 */
	protected void paste(PasteOptions opt, CopyFileHolder holder, File dstImmFolder)
	{
		// Copies each clipboard source into dstImmFolder according to its per-file action and
		// keeps a running file state in opt.
		List sourceFileNames				= holder.getSourceFileNames();
		// The state opt arrived with; a conflict is turned into a question only while this is 0.
		int finalState						= opt.getFileState();
		PasteOptionsForOneFile curFileOpt	= null;
		
		// copy one file at a time!
		for (int i=0; i < sourceFileNames.size(); ++i)
		{
			// The destination is the target folder plus the source's own name, so a source pasted
			// into its own folder collides with itself.
			File destImmFile					= new File(dstImmFolder.getAbsolutePath() + CommonUtil.FILE_SEPARATOR + ((File) sourceFileNames.get(i)).getName());
			// A source with no option entry stops the loop with state 3, and the remaining sources
			// are left untouched.
			curFileOpt				= opt.getFile(((File) sourceFileNames.get(i)).getName());
			if (curFileOpt != null)
			{
				// With no conflict the source is copied, marked with action 4, and for a cut the
				// original is deleted only after the copy succeeded.
				if (!destImmFile.exists())
				{
					try 
					{
						LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
						if (((File) sourceFileNames.get(i)).isDirectory())
						{
							CommonUtil.copyTree((File) sourceFileNames.get(i), destImmFile, null, true);
							curFileOpt.setAction(4);
						}
						else
						{
							CommonUtil.copyFile(((File) sourceFileNames.get(i)), destImmFile);
							curFileOpt.setAction(4);
						}
					
						LoggingFW.log(10000, "", StringDecoder.xorDecode("") + ((File) sourceFileNames.get(i)).getAbsolutePath() + StringDecoder.xorDecode("") + destImmFile.getAbsolutePath());
	
						// if this was a cut (or move operation then delete the original file!)
						if (!holder.isForCopy())
							((File) sourceFileNames.get(i)).delete();
							
					} 
					catch (IOException e) 
					{
						// An IOException is appended to the server message; the original is kept
						// because deletion comes after the copy inside the try.
						opt.appendMessageFromServer(e.getMessage());
					}
				} 
				// destination exists and no decision was made yet - the user has to be asked
				else if (destImmFile.exists() && finalState == 0)
				{
					LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
					opt.setFileState(2);
				}
				else if (destImmFile.exists() && curFileOpt.getAction() == 2)
				{
					try 
					{
						LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
						
						// When the destination is the source itself, the copy goes to
						// getNextCopy's free name instead of replacing the source.
						if (!destImmFile.equals(sourceFileNames.get(i)))
						{
							if (((File) sourceFileNames.get(i)).isDirectory())
							{
								if (destImmFile.exists())
									FileUtils.deleteRecursively(destImmFile);
								CommonUtil.copyTree((File) sourceFileNames.get(i), destImmFile, null, true);
								curFileOpt.setAction(4);
							}
							else
							{
								if (destImmFile.exists())
									destImmFile.delete();
								CommonUtil.copyFile(((File) sourceFileNames.get(i)), destImmFile);
								curFileOpt.setAction(4);
							}
						}
						else
						{
							File ret					= getNextCopy(destImmFile);
							if (((File) sourceFileNames.get(i)).isDirectory())
							{
								if (ret.exists())
									FileUtils.deleteRecursively(ret);
								CommonUtil.copyTree((File) sourceFileNames.get(i), ret, null, true);
								curFileOpt.setAction(4);
							}
							else
							{
								if (ret.exists())
									ret.delete();
								CommonUtil.copyFile(((File) sourceFileNames.get(i)), ret);
								curFileOpt.setAction(4);
							}
						}
						
						// if this was a cut (or move operation then delete the original file!)
						if (!holder.isForCopy())
							((File) sourceFileNames.get(i)).delete();
							
					}
					catch (IOException e)
					{
						opt.appendMessageFromServer(e.getMessage());
					}
					// State 1 is set after the overwrite branch, even when the copy raised an
					// IOException.
					opt.setFileState(1);
				}
				else if (destImmFile.exists() && curFileOpt.getAction() == 3)
				{
					// nothing as file was skipped
					LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
				}
				else if (curFileOpt.getAction() == 0)
				{
					// nothing has been specified on what to do
					LoggingFW.log(40000, "", StringDecoder.xorDecode(""));
				}
			}
			else	// the source file is not in the options list
			{
				LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
				opt.appendMessageFromServer(StringDecoder.xorDecode(""));
				opt.setFileState(3);
				break;
			}
		}
		
		// set the final state now
		if (opt.getFileState() == 0 && opt.getMessageFromServer().isEmpty())
		{
			opt.setFileState(1);
		}
	}
	
	@Override
	public File getFilePath(HttpServletRequest request, String mountingPoint, String path) 
	{
		// A null or empty path means the mount root itself.
		if (path == null || path.isEmpty())
			return getAbsolutePathFromMountingPoint(request, mountingPoint);
		// An unsafe path gives a fixed fallback File rather than null, so callers always receive a
		// File.
		if (!isFileNameKosher(request, path))
			return new File(StringDecoder.xorDecode(""));

		// The path is appended directly to the root's string form and needs its own leading
		// separator: root /srv/a with /docs gives /srv/a/docs, while docs would give /srv/adocs.
		File tmp					= new File(getAbsolutePathFromMountingPoint(request, mountingPoint) + path);
		// The joined result is screened again before it is returned.
		if (!isFileNameKosher(request, tmp.getPath()))
			return new File(StringDecoder.xorDecode(""));

		return tmp;	
	}


	/**
	 * Returns the files of a special location, taken from the file list stored in the session.
	 */
	protected FileHolder[] getFilesForSpecialLocations(HttpServletRequest request, String mountingPoint, String path, String pattern) throws AFEException
	{ 
		// The marker prefix is stripped to leave the real folder path: for the decoded marker, one
		// extra character is removed as well.
		if (path.startsWith(StringDecoder.xorDecode("")))
		{
			path				= path.substring("".length() + 1);
		}
		else if (path.startsWith(""))
		{
			path						= path.substring("".length());
		}
		
		// Entries come from the hit list stored in the session by searchFiles, mapped relative to
		// the stripped folder.
		File rootDir 						= getFilePath(request, mountingPoint, path);
		return getFileHoldersForOneFolder(	request, 
											path, 
											(List) request.getSession().getAttribute(SV_FILES_AFTER_SEARCH_RESULTS),
											rootDir);
	}


	@Override
	public LockFileStatus lockOrRelease(HttpServletRequest request, boolean lock, String mountingPoint, String path, String selectedFileName) 
	{
		// Nothing is locked on disk. A lock request answers success with locked set to false, and
		// a release answers success with locked set to true, each with a fixed message.
		LockFileStatus stat = new LockFileStatus();
		
		if (lock)
		{
			stat.setSuccess(true);
			stat.setLocked(false);
			stat.setMessage(StringDecoder.xorDecode(""));
			return stat;
		}
		
		stat.setSuccess(true);
		stat.setLocked(true);
		stat.setMessage(StringDecoder.xorDecode(""));
		
		return stat;
	}


	/**
	* Checks whether the path is valid. Returns null if the path is invalid, otherwise the path relative to the
	* mounting point. An empty String is returned for an empty path.
	*/
	@Override
	public String verifyPath(HttpServletRequest request, String mountingPoint, String path ) throws AFEException
	{
		validateSession(request);
		String resolved         = "";
		
		// A null or empty path resolves to the empty string, meaning the mount root.
		if ( ( path == null ) || path.isEmpty()) 
			return resolved;

		if (!isFileNameKosher(request, path))
			return "";
		
		if (!isFileNameKosher(request, mountingPoint))
			return "";
		
		// The leading marker is prepended when the path has neither accepted prefix, so the
		// concatenation in getFilePath forms a path beneath the mount root.
		if ( !path.startsWith( "" ) && !path.startsWith( StringDecoder.xorDecode("") ) )
		{
			path = "" + path;
		}
	
		File file		= getFilePath(request, mountingPoint, path);
		// A path that does not exist yields null rather than an empty result.
		if (!file.exists())
			return null;
		
		try
		{
			String pathCanon			= file.getCanonicalPath();
			String mountCanon			= getAbsolutePathFromMountingPoint(request, mountingPoint).getCanonicalPath();
			
			// A canonical path no longer than the mount root's is refused and logged. For example,
			// a path that resolves to /srv/a itself under mount /srv/a is rejected.
			if (mountCanon.length() >= pathCanon.length())
			{
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + mountingPoint + StringDecoder.xorDecode("") + path);
				return null;
			}
			
			// The result is the canonical remainder after the root's length: /srv/a/docs/x under
			// /srv/a gives /docs/x.
			resolved				= pathCanon.substring(mountCanon.length());
		
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}
		
	    return resolved;
	}
	
	
	@Override
	public String synchronizeFiles(HttpServletRequest request, String[] sourceFiles, String targetMP, String targetPath, String[] targetFiles)
	{
		// Only the first source and target names and the target location are printed to standard
		// output; nothing is copied, and null is returned.
		System.out.println(targetFiles[0] + StringDecoder.xorDecode("") + sourceFiles[0] + StringDecoder.xorDecode("") + targetMP + StringDecoder.xorDecode("") + targetPath + StringDecoder.xorDecode(""));
		return null;
	}

	
	@Override
	public String generatePublicLink(HttpServletRequest request, String mpToUse, String path, String[] fileNodes, boolean stream, int expireInDays, boolean allowDownload, String subject, String msg,
			String footerLine, String password, String utypeNameEnabled, String utypeEmailIdEnabled, boolean emailLink)
	{
		try
		{
			// Waits 5,000 ms before answering; an interruption just ends the wait early.
			Thread.sleep(5000);
		}
		catch (InterruptedException e)
		{
			// ignore this
		}
		
		String entrUrl			= StringDecoder.xorDecode("");
		
		// The reply is assembled from the message, the day count and the same fixed URL twice; no
		// link is stored anywhere.
		return StringDecoder.xorDecode("") + msg + StringDecoder.xorDecode("") + expireInDays + StringDecoder.xorDecode("") + StringDecoder.xorDecode("") + entrUrl + StringDecoder.xorDecode("") + entrUrl + StringDecoder.xorDecode("");
	}
}
