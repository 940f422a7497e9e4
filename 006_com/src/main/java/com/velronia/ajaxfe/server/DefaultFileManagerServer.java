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
import com.velronia.commons.fileupload.Validator;
import com.velronia.commons.util.FileScanResult;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.PatternFilterFactory;
import com.velronia.commons.util.DirectoryCleaner;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.logging.LoggingFW;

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

/**
 * Sample base implementation of the file manager server working on the local file system.
 * <p>
 * Access to an operation is decided by the permissions of the mounting points returned by getMountingPoints.
 */
public class DefaultFileManagerServer implements FileManagerServer {
	
	@Override
	public void decommission () {
	}
	
	@Override
	public MountingPoint[] getMountingPoints (HttpServletRequest request) throws AFEException {
		
		// Security check before you display information
		validateSession (request);
		
		MountingPoint [] mp = new MountingPoint [3];
		mp[0] = new MountingPoint (StringDecoder.decode (""), StringDecoder.decode (""), 3);
		mp[1] = new MountingPoint ("", StringDecoder.decode (""), 2);
		mp[2] = new MountingPoint (StringDecoder.decode (""), StringDecoder.decode (""), 1);
		return mp;
	}

	@Override
	public ConfigParamHolder getConfigParameters (HttpServletRequest request, HttpServletResponse response) {

		ConfigParamHolder configParams = new ConfigParamHolder ();
		
		configParams.setUploadUrl (StringDecoder.decode (""));
		configParams.setDownloadUrl (StringDecoder.decode (""));
		configParams.setPreviewUrl (StringDecoder.decode (""));
		configParams.setDefaultSubjectUpload (StringDecoder.decode (""));
		configParams.setDefaultSubjectDownload (StringDecoder.decode (""));
		configParams.setUsageTip (StringDecoder.decode (""));
		
		configParams.setAllowFileNote(true);
		configParams.setAllowDragDropUpload (true);
		configParams.setQuestionBeforeDownload (false);
		
		configParams.setAllowSearching (true);
		configParams.setAllowSearchingContents (false);
		
		configParams.setTopLevelFolders (new String[]{StringDecoder.decode ("")});

		// Option for locking a file
		configParams.setFileLockingEnabled(true);
		
		// Do we allow synchronization?
		configParams.setAllowSynchronization(true);
		
		return configParams;
	}
	
	
	/*
	 * 
	 * ------------------------------------------------------------------------------------------------------------------------------
	 * 
	 *   File and Folder specific methods
	 *   
	 * ------------------------------------------------------------------------------------------------------------------------------
	 */
	
	/**
	 * Returns a list of files inside a folder, or null if the folder cannot be listed.
	 * 
	 * @param request Request received from client
	 * @param mountingPoint Mounting point associated for the path
	 * @param path Sub-folder under the mounting point, relative to the mounting point
	 * @param pattern To filter the files to be displayed. Leave it blank if files need not be filtered.
	 * @return List of files or null if an error occurs
	 */
	@Override
	public FileHolder [] getFiles (HttpServletRequest request, String mountingPoint, String path, String pattern) throws AFEException {
		
		// Security check before you display information
		validateSession (request);
		
		// Validate path
		if (!FileUtils.isPathSafe (path))
			return null;
		
	    // Special locations list the files kept in the session instead of a folder
        if (isSpecialLocation (mountingPoint, path))
            return getFilesForSpecialLocations (request, mountingPoint, path, pattern);
			
		long started = System.currentTimeMillis ();
		
		File f = getFilePath (request, mountingPoint, path);
		
		if (!FileUtils.isPathSafe (f.getPath ()))
			return null;

		int imageFlag = request.getAttribute (StringDecoder.decode ("")) == null ? 0 : FileUtils.parseInt ((String) request.getAttribute (StringDecoder.decode ("")), 0);
		
		if (f.exists () && f.isDirectory ()) {
			
			LoggingFW.log(10000, "" , StringDecoder.decode ("") + f.getAbsolutePath ());
			
			File [] files =null ;
			FilenameFilter filter = getFileFilter (request, mountingPoint, path, f, pattern);
			if (filter != null)
				files = f.listFiles (filter);
			else
				files = f.listFiles ();
			
			if (files == null)
				return null;
			
			List<FileHolder> list = new ArrayList<FileHolder> (files.length);
			
			addFolderToGoToParent (path, imageFlag, list);
			
			boolean includeFolder = includeSubFolders (request, mountingPoint);
			
			for (int i=0; i<files.length; i++) {
				
				boolean isDirectory = files [i].isDirectory ();
				
				if (!isDirectory || includeFolder) {
					
					FileHolder fh = new FileHolder ();
					fh.setName (files[i].getName ());
					fh.setFileType (getFileType (files[i]));
					fh.setImagePath (getImagePath (files[i], imageFlag));
					fh.setModifiedDate (getFileDate (files [i]));
					fh.setPath (path);
					fh.setModifiedDataAsLong (files[i].lastModified ());
					fh.setDirectory (isDirectory);
					if (isDirectory) {
						fh.setSize (StringDecoder.decode (""));
						fh.setSizeInBytes (0L);
					} else {
						fh.setSize (getFileSize (files[i]));
						fh.setSizeInBytes (files[i].length ());
						fh.setFlags (getFileFlag (request, files[i]));
					}
					list.add (fh);
				}
			}
			
			// Sort folders and files
			Collections.sort (list);
			
			long timeTaken = System.currentTimeMillis () - started;
			LoggingFW.log(10000, "" , StringDecoder.decode ("") + FileUtils.formatDuration (timeTaken) + StringDecoder.decode ("") +  list.size () + StringDecoder.decode ("") + f.getPath ());
			
			// Remember the current folder and mounting point in the session
			request.getSession ().setAttribute(SV_CURRENT_PATH, f.getAbsolutePath ());
			request.getSession ().setAttribute(SV_CURRENT_MOUNTING_POINT, mountingPoint);
			Auditor.getInstance ().log(request, 3, f.getPath ());
			
			return (FileHolder[]) list.toArray (new FileHolder [0]);
		} else {
			LoggingFW.log (30000, this, StringDecoder.decode ("") + path);
			
			long timeTaken = System.currentTimeMillis () - started;
			LoggingFW.log(10000, "" , StringDecoder.decode ("") + FileUtils.formatDuration (timeTaken) + StringDecoder.decode (""));
			
			return null;
		}
	}
	
	protected void addFolderToGoToParent (String path, int imageFlag, List<FileHolder> list) {
		if (path.isEmpty () || path.equals ("") || path.equals (StringDecoder.decode (""))) {
			// No need to add
		} else {
			FileHolder fh = new FileHolder ();
			fh.setName ("");
			fh.setFileType (getFileType (null));
			fh.setImagePath (getImagePath (null, imageFlag));
			fh.setModifiedDate (getFileDate (null));
			fh.setPath (path);
			fh.setModifiedDataAsLong (System.currentTimeMillis ());
			fh.setDirectory (true);
			fh.setSize (StringDecoder.decode (""));
			fh.setSizeInBytes (0L);
			list.add (fh);
		}
	}

	/**
	 * Used to decide if sub-folders shall be included or not. The default implementation includes them.
	 */
	protected boolean includeSubFolders (HttpServletRequest request, String mountingPoint) {
		return true;
	}
	
	/*
	 * Called by getFiles () and returns the flags of a listed file. The default is 0.
	 */
	protected int getFileFlag (HttpServletRequest request, File f) {
	    return 0;
	}
	
	protected boolean isSpecialLocation (String mountingPoint, String path) {
	    if (path != null && (path.startsWith (StringDecoder.decode ("")) || path.startsWith (SPECIAL_PREFIX)))
	        return true;
	    return false;
	}
	
	/**
	 * Lists the files kept in the session by the last search, relative to the given path.
	 */
	protected FileHolder [] getFilesForSpecialLocations (HttpServletRequest request, String mountingPoint, String path, String pattern) throws AFEException {
	    if (path.startsWith (StringDecoder.decode ("")))
	        path = path.substring (SPECIAL_PREFIX.length ()+1);
	    else if (path.startsWith (SPECIAL_PREFIX))
	        path = path.substring (SPECIAL_PREFIX.length ());


	    File f = getFilePath (request, mountingPoint, path);
	    
	    List<File> l = (List<File>) request.getSession ().getAttribute (SV_FILES_AFTER_SEARCH_RESULTS);
	    
	    return getFileHoldersForOneFolder (request, path, l, f);
	}
	
	/**
	 * Return absolute path by looking at the mounting point information, client input, e.g., path, etc.
	 * 
	 * @param request Request received from client
	 * @param mountingPoint Mounting point associated for the path
	 * @param path This is supplied by client in the request and is relative to mounting point.
	 * @param fileName File name to be appended.
	 * @return File object, or null if path or mounting point is not acceptable
	 */
	public File getAbsolutePathFromMountingPointAndPath (HttpServletRequest request, String mountingPoint, String path, String fileName) {
		
		if (!isFileNameKosher (request, path))
			return null;
		
		if (!isFileNameKosher (request,  mountingPoint))	// No weird character in mounting point
		    return null;
		    
		File fBase = getAbsolutePathFromMountingPoint (request, mountingPoint);

		File fTemp = new File (fBase, path);
		fBase = new File (fTemp, fileName);
		return fBase;
	}
	
	/**
	 * Return File instance for the provided input. This is the same method used by the default implementation for
	 * other operations inside this class.
	 * 
	 * @param request Request received from client
	 * @param mountingPoint Mounting point associated for the path
	 * @param path This is supplied by client in the request and is relative to mounting point. If no path is given, we return the folder for mounting point.
	 * @return File object
	 */
	@Override
	public File getFilePath (HttpServletRequest request, String mountingPoint, String path) {
		
		if (path == null || path.isEmpty ()) {
			return getAbsolutePathFromMountingPoint (request, mountingPoint);
		} else {
			
			if (!isFileNameKosher (request, path))
				return new File (StringDecoder.decode (""));
			
			File f = new File (getAbsolutePathFromMountingPoint (request, mountingPoint), path);
			
			if (!isFileNameKosher (request, f.getPath ()))
				return new File (StringDecoder.decode (""));
			
			return f;
		}
	}
	
	/**
	 * Returns FilenameFilter if a pattern is supplied, null otherwise.
	 * 
	 * @param request Request received from client
	 * @param mountingPoint Mounting point associated for the path
	 * @param path Sub-folder under the mounting point
	 * @param folder Folder whose files are to be displayed
	 * @param pattern to create the FilenameFilter
	 * @return a valid instance of FilenameFilter or null
	 */
	protected FilenameFilter getFileFilter (HttpServletRequest request, String mountingPoint, String path, File folder, String pattern) {
		if (pattern != null && pattern.length () > 0)
			return new PatternFilterFactory ().createFilter (pattern);
		else
			return null;
	}
	
	/**
	 * @param f instance of a file. 
	 * @return extension of a file in lower case, or blank if there is none.
	 */
	protected String getFileExtension (File f) {
		
		String name = f.getName ();
		int m = name.lastIndexOf ('.');
		if (m == -1)
			return "";
		
		String ext = name.substring (m+1).toLowerCase ();
		return ext;
	}
	
	/**
	 * Return path for the image icon by looking at the file extension.
	 * 
	 * @param f File object
	 * @param imageFlag Image flag read from the request
	 * @return either file extension image path or default image path
	 */
	protected String getImagePath (File f, int imageFlag) {
	    if (f == null || f.isDirectory ())
			return StringDecoder.decode ("");

		String ext = getFileExtension (f);

		f = new File (StringDecoder.decode ("") + ext.toLowerCase () + StringDecoder.decode (""));
		if (f.exists ())
		    return StringDecoder.decode ("") + f.getName ();
		else
		    return StringDecoder.decode ("");
	}

	/**
	 * Return value representing files's date.
	 * 
	 * @param f File object
	 * @return representation of file's date
	 */
	protected String getFileDate (File f) {
	    if (f == null)
	        return FileUtils.getCurrentDate ();
		return FileUtils.formatDate (f.lastModified ());
	}

	/**
	 * Return size which can be displayed to the user.
	 * 
	 * @param f File object
	 * @return representation of file's size
	 */
	protected String getFileSize (File f) {
		return  FileUtils.formatSize (f.length ());
	}

	/**
	 * Return type which can be displayed to the user, derived from the file extension.
	 * 
	 * @param f File object
	 * @return representation of file's type
	 */
	protected String getFileType (File f) {
		
		if (f == null || f.isDirectory ())
			return "";
		
		String ext = getFileExtension (f);
		if (ext.isEmpty ())
			return "";
		else
			return ext + StringDecoder.decode ("");
	}
	
	/**
	 * Returns true if file is allowed to be zipped. Default implementation always returns 'true'.
	 * 
	 * @param folder
	 * @param fileToBeZipped
	 */
	protected boolean isFileAllowedToBeZipped (File folder, String fileToBeZipped) {
		return true;
	}
	
	/**
	 * Returns folders in a folder.
	 * 
	 * @see FileManagerServer#getFiles(HttpServletRequest, String, String, String)
	 * 
	 * @param request HttpServletRequest
	 * @param mountingPoint Logical View
	 * @param path Starting folder path
	 * @return Folder names
	 */
	@Override
	public FolderHolder[] getFolders (HttpServletRequest request, String mountingPoint, String path) throws AFEException{
		
		// Security check before you display information
		validateSession (request);
		
		if (!isFileNameKosher (request, path))
			return null;
		
		if (!isFileNameKosher (request, mountingPoint))
			return null;
		
		File f = getFilePath (request, mountingPoint, path);
		
		if (!isFileNameKosher (request, f.getPath ()))
			return null;

		if (f.exists () && f.isDirectory ()) {
			
			LoggingFW.log(10000, "" , StringDecoder.decode ("") + f.getAbsolutePath ());
			File [] files = f.listFiles (new FileFilter () {
				@Override
				public boolean accept(File arg0) {
					return arg0.isDirectory ();
				}
			});
			
			if (files == null)
				return null;
			
			List<FolderHolder> list = new ArrayList<FolderHolder> (files.length);
			for (int i=0; i<files.length; i++) {
				FolderHolder fn = new FolderHolder ();
				fn.setName (files[i].getName ());
				list.add (fn);
			}
			
			// Sort all folders
			Collections.sort (list);
			
			// Copy back
			FolderHolder[] fhArr = list.toArray (new FolderHolder [0]);
			Auditor.getInstance ().log(request, 15, f.getPath ());
			return fhArr;
		} else {
            Auditor.getInstance ().log(request, 14, StringDecoder.decode ("") +f.getPath ());
			LoggingFW.log(30000, this, StringDecoder.decode ("") + path);
			return null;
		}
	}

	/**
	 * Rename file. The input may come from somebody calling the backend servlet directly, therefore every
	 * variable that represents a file or a folder name is checked with isFileNameKosher.
	 * 
	 * @param request HttpServletRequest
	 * @param mountingPoint Mounting point associated for the path
	 * @param path Folder path
	 * @param oldName File name
	 * @param newName New name
	 * 
	 */
	@Override
	public String rename (HttpServletRequest request, String mountingPoint, String path, String oldName, String newName) throws AFEException{
		
		// Security check before you attempt to modify the file system
		validateSession (request);
		
		if (!checkForAccess (request, mountingPoint, 8))
			return "";
		
		if (!isFileNameKosher (request, path))
			return "";
		
		if (!isFileNameKosher (request, mountingPoint))
			return "";
		
		if (!isFileNameKosher (request, oldName) || !isFileNameKosher (request, newName))
			return "";
		
		File f = getFilePath (request, mountingPoint, path);
		
		File f1 = new File (f, oldName);
		File f2 = new File (f, newName);
		if (f1.equals (f2)) {
			// Old and new are same
			Auditor.getInstance ().log(request, 5, StringDecoder.decode ("") + oldName + StringDecoder.decode ("") + newName);
			return StringDecoder.decode ("");
		}
		
		if (f2.exists ()) {
			// target already exists
			Auditor.getInstance ().log(request, 5, StringDecoder.decode ("") + oldName + StringDecoder.decode ("") + newName);
			return StringDecoder.decode ("");
		}

		if (!f1.exists ()) {
			// file or folder to rename does not exist
			Auditor.getInstance ().log(request, 5, StringDecoder.decode ("") + oldName + StringDecoder.decode ("") + newName);
			return StringDecoder.decode ("");
		}
		
		if (f1.renameTo (f2)) {
			Auditor.getInstance ().log(request, 5, StringDecoder.decode ("") + oldName + StringDecoder.decode ("") + newName);
		    return "";
		} else {
			Auditor.getInstance ().log(request, 5, StringDecoder.decode ("") + oldName + StringDecoder.decode ("") + newName);
			return StringDecoder.decode ("");
		}
	}
	

    /*
     * 
     * ------------------------------------------------------------------------------------------------------------------------------
     * 
     *   Any operation concerning a File
     *   
     * ------------------------------------------------------------------------------------------------------------------------------
     */
	
	/**
	 * Deletes a single file or a folder. Applications may override it to do something fancier.
	 *  
	 * @param request HttpServletRequest
	 * @param mountingPoint Mounting point associated for the path
	 * @param file File object, either a file or a folder
	 * @return number and size of deleted files
	 */
	protected FileScanResult deleteActualFile (HttpServletRequest request, String mountingPoint, File file) {
	    
	    if (file.isDirectory ()) {
	        return DirectoryCleaner.deleteContents (file, (FileFilter) null);
	    } else {
	        FileScanResult fsr = new FileScanResult (1, file.length ());
            fsr.setSuccessful (true);
	        if (!file.delete ()) {
	            fsr.setTotalSize (0L);
	            fsr.setFileCount (0);
            }
	        return fsr;
	    }
	}

	/**
	 * This routine is called when files are deleted. Default implementation ignores the call.
	 * <p>
	 * Applications can implement logic needed to update the usage for the mounting point.
	 * 
	 * @param request
	 * @param mountingPoint
	 */
	protected void notifyDeletion (HttpServletRequest request, String mountingPoint, long spaceSaved, int numberOfFiles) {
	}
	
    /**
     * Delete files.
     * 
     * @param request HttpServletRequest
     * @param mountingPoint Mounting point associated for the path
     * @param path Folder path
     * @param fileNames Delete all file names provided
     * @return null on success, otherwise an error message
     */
    @Override
    public String deleteFile (HttpServletRequest request, String mountingPoint, String path, String [] fileNames) throws AFEException {
        
        validateSession (request);
        
        if (!checkForAccess (request, mountingPoint, 4))
            return "";
        
        if (!isFileNameKosher (request, path))
            return "";
        
        if (!isFileNameKosher (request, mountingPoint))
            return "";
        
        if (fileNames != null && fileNames.length > 0) {
            for (int i=0; i<fileNames.length; i++) {
                if (!isFileNameKosher (request, fileNames [i]))
                    return "";
            }
        }
        
        if (fileNames == null || fileNames.length == 0)	// nothing to delete
            return StringDecoder.decode ("");
        
        // Ok. Now delete the file
        int numberOfFiles = fileNames.length;
        int statusCode = 0;
        long spaceFreed=0;
        int filesDeleted=0;
        for (int i=0; i<numberOfFiles; i++) {
            File f = new File (getFilePath (request, mountingPoint, path), fileNames [i]);
            LoggingFW.log(10000, "" , StringDecoder.decode ("") + f.getAbsolutePath ());
            
            if (f.isDirectory ()) {
                FileScanResult fc = deleteActualFile (request, mountingPoint, f);
                if (fc == null)	// unable to delete the folder.
                    statusCode--;
                else {
                    spaceFreed += fc.getTotalSize ();
                    filesDeleted += fc.getFileCount ();
                }
            } else {
                FileScanResult fc = deleteActualFile (request, mountingPoint, f);
                if (fc == null || fc.getFileCount () <= 0)
                    statusCode--;
                else {
                    filesDeleted++;
                    spaceFreed += fc.getTotalSize ();
                }
            }
        }
        
        // Now tweak the usage information if any
        notifyDeletion (request, mountingPoint, spaceFreed, filesDeleted);
        
        String errCode = StringDecoder.decode ("");
        if (statusCode == -1)
            return StringDecoder.decode ("") + errCode;
        else if (statusCode < -1)
            return StringDecoder.decode ("") + (statusCode * -1) + StringDecoder.decode ("") + numberOfFiles + StringDecoder.decode ("") + errCode;
        else {
            FileUtils.join (fileNames, StringDecoder.decode (""));
            Auditor.getInstance ().log(request, 4, FileUtils.join (fileNames, StringDecoder.decode ("")));
            return null;	// No error
        }
    }
	
	/**
	 * Returns the question to be asked before a download. Sample implementation.
	 */
	@Override
	public String downloadPreReqQuestion (HttpServletRequest request, String mountingPoint, String path, String [] fileNames) throws AFEException {
		return StringDecoder.decode ("");
	}
	

	/**
	 * Receives the answer to the question asked before a download. Default implementation returns blank.
	 */
	@Override
	public String downloadPreReqAnswer (HttpServletRequest request, String mountingPoint, int id) throws AFEException {
		return "";
	}
	
	/**
	 * Returns true if the entered password matches the one of the encrypted file. Sample implementation.
	 *  
	 * @param request
	 * @param mountingPoint
	 * @param path
	 * @param fileName
	 * @param enteredPassword
	 * @return boolean
	 */
	@Override
	public boolean verifyEncryptionPassword (HttpServletRequest request, String mountingPoint, String path, String fileName, String enteredPassword) {
	    if (enteredPassword != null && enteredPassword.equals (StringDecoder.decode ("")))
	        return true;

	    return false;
	}
	
	/*
	 * 
	 * ------------------------------------------------------------------------------------------------------------------------------
	 * 
	 *   Public link
	 *   
	 * ------------------------------------------------------------------------------------------------------------------------------
	 */
	
	/**
     * Returns a sample public link together with its expiry.
	 *
	 * @param request HttpServletRequest
	 * @param mountingPoint Mounting point associated for the path
	 * @param path Folder path
	 * @param fileNames Name of the files to be shared
	 * @param daysToBeActive Number of days the link stays active; 0 or less means no expiry
	 */
	@Override
	public PublicLinkMeta generatePublicLinkWithMeta (HttpServletRequest request, String mountingPoint, String path,
															String [] fileNames, boolean isGeneratedUsingUserInterface,
															int daysToBeActive, boolean allowUpload, String sharingPassword,
															String recipientAddress, String subjectLine, String emailFrom,
															String guestComments, String language, boolean allowDownload) {
		
	    String s = StringDecoder.decode ("");
	    PublicLinkMeta plm = new PublicLinkMeta ();
        
	    plm.setUrl(s);
	    plm.setMessage(StringDecoder.decode (""));
	    plm.setErrorMessage(StringDecoder.decode (""));
	    if (daysToBeActive > 0)
	        plm.setExpiresOn(System.currentTimeMillis () + 86400000L * daysToBeActive);
	    else
	    	plm.setExpiresOn(0L);
		return plm;
	}

	/**
	 * Sample implementation. Waits five seconds to simulate a long-running job and returns a sample message.
	 */
	@Override
	public String generatePublicLink (HttpServletRequest request, String mountingPoint, String path,
									      String [] fileNames, boolean isGeneratedUsingUserInterface,
									      int daysToBeActive, boolean allowUpload, String sharingPassword,
									      String recipientAddress, String subjectLine, String emailFrom,
									      String guestComments, String language, boolean allowDownload
									      ) {

	    try { Thread.sleep (1000*5); } catch (InterruptedException exe){}
	    
	    String s = StringDecoder.decode ("");
	    
		return StringDecoder.decode ("") + recipientAddress + StringDecoder.decode ("") + daysToBeActive
				+ StringDecoder.decode ("") + StringDecoder.decode ("") + s + StringDecoder.decode ("")
				+ s + StringDecoder.decode ("");
	}

	/**
	 * Returns results for the query. Searches by content if a search text is given, by file name otherwise.
     */
	@Override
	public SpecialFileHolder searchFiles (HttpServletRequest request, String mountingPoint, String path, String pattern, String searchText, long startingDate, long endingDate) {
		
		if (path == null)
			path = "";

		SpecialFileHolder sfh = new SpecialFileHolder ();

		sfh.setNodeName (SYNAMAN_SEARCH_RESULTS);
		sfh.setNodeText (StringDecoder.decode (""));

		if (searchText != null && !searchText.isEmpty ()) {
			sfh.setFileHolders (searchFilesWithContent (request, mountingPoint, path, pattern, searchText, startingDate, endingDate));
		} else {
			sfh.setFileHolders (searchFiles (request, mountingPoint, path, pattern, startingDate, endingDate));
			
			// Files satisfying the above criteria are already in the session.
			List<File> l = null;
			if ((l = (List<File>) request.getSession ().getAttribute (SV_FILES_AFTER_SEARCH_RESULTS)) != null) {
			    sfh.setResultCount (l.size ());
			    return sfh;
			}
		}

	    return sfh;
		
	}
	
	/**
	* Searches files by their content. Default implementation returns null.
	*/
	protected FileHolder [] searchFilesWithContent (HttpServletRequest request, String mountingPoint, String path, String pattern, String q, long startingDate, long endingDate) {
		return null;
	}
	
	/**
	 * Returns results for the query and keeps the found files in the session.
	 */
	protected FileHolder [] searchFiles (HttpServletRequest request, String mountingPoint, String path, String pattern, long startingDate, long endingDate) {
		File f = getFilePath (request, mountingPoint, path);
		
		FilenameFilter filter = getFileFilter (request, mountingPoint, path, f, pattern);
		
		List<File> l = new ArrayList<File> ();
		FileUtils.collectFiles (f, filter, startingDate, endingDate, l);
		
		if (l.size () == 0)
			return null;
			
		request.getSession ().setAttribute (SV_FILES_AFTER_SEARCH_RESULTS, l);
		FileHolder[] fh = getFileHoldersForOneFolder (request, path, l, f);
		return fh;
	}
	
	/**
	 * Converts found files to FileHolders. Files in sub-folders of f are represented by their folder
	 * directly under f, each such folder only once.
     * @param request Request received from client
     * @param path Path set on the returned entries
     * @param l Files to be converted
     * @param f Folder the files are relative to
	 */
	protected FileHolder[] getFileHoldersForOneFolder(HttpServletRequest request, String path, List<File> l, File f) {
	    
	    List<FileHolder> fh = new ArrayList<FileHolder> ();
	    Set<File> set = new HashSet<File> ();

        int imageFlag = request.getAttribute (StringDecoder.decode ("")) == null ? 0 : FileUtils.parseInt ((String) request.getAttribute (StringDecoder.decode ("")), 0);

	    for (File file : l) {
	        
	        if (file.getParentFile () == null)
	            continue;	// We don't handle anything in the root folder
	        
	        int match = FileUtils.getRelativeDepth (file, f);
	        if (match == -1) {
	            LoggingFW.log(10000, this, StringDecoder.decode ("") + file + StringDecoder.decode ("") + f);
	            continue;
	        }
            if (match > 0) {
                file = FileUtils.getAncestor (file, match-1);
                if (set.contains (file))
                    continue;
                set.add (file);
            }

	        FileHolder fileHolder = new FileHolder ();
            boolean isDirectory = file.isDirectory ();
	        fileHolder.setName (file.getName ());
	        fileHolder.setFileType (getFileType (file));
            fileHolder.setImagePath (getImagePath (file, imageFlag));
	        fileHolder.setModifiedDate (getFileDate (file));
	        fileHolder.setPath (path);	        
	        fileHolder.setModifiedDataAsLong (file.lastModified ());
            fileHolder.setDirectory (isDirectory);
            if (isDirectory) {
                fileHolder.setSize (StringDecoder.decode (""));
                fileHolder.setSizeInBytes (0L);
            } else {
                fileHolder.setSizeInBytes (file.length ());
                fileHolder.setSize (getFileSize (file));
    	        fileHolder.setFlags (getFileFlag (request, file));
            }
            fh.add (fileHolder);
	    }
	    
	    // Sort all files and folders
	    Collections.sort (fh);
	    
	    return fh.toArray (new FileHolder [0]);
	}

	/**
	 * Returns the path relative to the mounting point, null if it does not exist or cannot be resolved.
	 */
	@Override
	public String verifyPath (HttpServletRequest request, String mountingPoint, String path) throws AFEException {
		
		// Security check before you display information
		validateSession (request);
		
		if (path == null || path.isEmpty ())
			return "";

		if (!isFileNameKosher (request, path))
			return "";
		
		if (!isFileNameKosher (request, mountingPoint))
			return "";
		
		if (!(path.startsWith (MULTI_FILE_PREFIX) || path.startsWith (StringDecoder.decode (""))))
		    path = ROOT_PREFIX + path;
		
		File f = getFilePath (request, mountingPoint, path);

		if (!f.exists ())
			return null;
		
		// We need to discover the path relative to mounting point
		
		try {
			String fullPath = f.getCanonicalPath ();
			File base = getAbsolutePathFromMountingPoint (request, mountingPoint);
			String basePath = base.getCanonicalPath ();
			
			if (basePath.length () >= fullPath.length ()) {
				LoggingFW.log(40000, this, StringDecoder.decode ("") + mountingPoint + StringDecoder.decode ("") + path);
				return null;
			}
			return fullPath.substring (basePath.length ());
			
		} catch (IOException ioexe) {
			LoggingFW.log(40000, this, ioexe.getMessage (), ioexe);
			return null;
		}
	}

    /*
     * 
     * ------------------------------------------------------------------------------------------------------------------------------
     * 
     *   Any operation concerning user, session, creation, deletion, constraints, quota, authentication, authority, etc
     *   
     * ------------------------------------------------------------------------------------------------------------------------------
     */
	
	/**
	 * Cancels the upload in progress and removes temporary files from the destination folder after a short delay.
	 */
	@Override
    public void abortUpload (HttpServletRequest request, String mountingPoint, String path, String fileName) {
        String sessionID = request.getSession ().getId ();
        Validator.getInstance ().cancelUpload (sessionID, fileName);
        
        if (mountingPoint == null || !isFileNameKosher (request, path) || !isFileNameKosher (request, mountingPoint))
            return;
        
        File destinationFolder = getFilePath (request, mountingPoint, path);
        if (!isFileNameKosher (request, destinationFolder.getPath ()))
            return;
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { Thread.sleep (1000 * 3); } catch (InterruptedException exe) {}
                removeTemporaryUploadedFiles (destinationFolder);
            }
        }).start ();
    }

	/**
	 * Deletes temporary files left in the folder by an aborted upload.
	 * 
	 * @param destinationFolder
	 */
	protected void removeTemporaryUploadedFiles (File destinationFolder) {
		if (destinationFolder == null || !destinationFolder.exists ())
			return;
		
		PrefixFilter filter = new PrefixFilter ();
		filter.setMatchPrefix (true);
		filter.setPattern (StringDecoder.decode (""));
		
		File f[] = destinationFolder.listFiles (filter);
		if (f == null || f.length == 0)
			return;
		
		for (int i=0; i<f.length; i++)
			f[i].delete ();
	}
	
	/*
	 * 
	 * ------------------------------------------------------------------------------------------------------------------------------
	 * 
	 *   Monitoring activity and notification.
	 *   
	 * ------------------------------------------------------------------------------------------------------------------------------
	 */
	
	/**
	 * Returns status or percentage complete and ETA of the upload of the current session.
	 * 
	 * @param request HttpServletRequest
	 * @return UploadingFileStatus
	 */
	@Override
	public UploadingFileStatus getUploadingFileStatus (HttpServletRequest request) {
		
		UploadingFileStatus ufs = new UploadingFileStatus ();
		String  sessionID = request.getSession ().getId ();
		
		double percentDone = 0;
		
		UploadProgress progress = Validator.getInstance ().getUploadStatus (sessionID);
		if (progress != null) {
			percentDone = progress.getPercentDone ();
			if (percentDone == 100 && progress.getState () == UploadProgress.FileUploadState.renaming)
				percentDone = 99;

			ufs.setApproximateSize (FileUtils.formatSize (progress.getApproximateSize ()));
			ufs.setFileName (progress.getFileName ());
			ufs.setPercentDone (percentDone);
			ufs.setPercentDoneString (FileUtils.formatPercent (percentDone));
			ufs.setTransferredSoFar (FileUtils.formatSize (progress.getTransferredSoFar ()));
			ufs.setTimeElapsed (progress.getTimeElapsed ());
			ufs.setTimeRemaining (progress.getTimeRemaining ());
			ufs.setSpeed (progress.getSpeed ());
			ufs.setErrorMsg (progress.getErrorMessage ());
			LoggingFW.log(10000, "" , StringDecoder.decode ("") + progress.getErrorMessage () + StringDecoder.decode ("") + sessionID);
			return ufs;
		}
		
		ufs.setApproximateSize (StringDecoder.decode (""));
		ufs.setFileName ("");
		ufs.setPercentDone (0.0);
		ufs.setPercentDoneString (StringDecoder.decode (""));
		ufs.setTransferredSoFar ("");
		ufs.setTimeElapsed ("");
		ufs.setTimeRemaining ("");
		ufs.setSpeed (StringDecoder.decode (""));
		return ufs;
	}

	
	/**
	 * Returns quota information
	 * @param mountingPoint Mounting point associated for the path
	 */
	@Override
	public String getQuotaValue (HttpServletRequest request, String mountingPoint) throws AFEException {
		
		return StringDecoder.decode ("");
	}
	
	
	/**
	 * Hook to verify the session before an operation. Default implementation does nothing.
	 */
	protected void validateSession (HttpServletRequest request) throws AFEException {
	}
	
	@Override
	public String zipFiles (HttpServletRequest request, String mountingPoint, String path, String zipFileName, String[] fileNames) throws AFEException {
		
		validateSession (request);
		
		if (!isFileNameKosher (request, path)) {
			Auditor.getInstance ().log(request, 9, StringDecoder.decode ("") + zipFileName + StringDecoder.decode ("") + path);
			return "";
		}
		
		if (!isFileNameKosher (request, mountingPoint)) {
			Auditor.getInstance ().log(request, 9, StringDecoder.decode ("") + zipFileName + StringDecoder.decode ("") + path);
			return "";
		}
		
		File baseFolder = getFilePath (request, mountingPoint, path);
		if (!isFileNameKosher (request, baseFolder.getPath ())) {
			Auditor.getInstance ().log(request, 9, StringDecoder.decode ("") + zipFileName + StringDecoder.decode ("") + path);
			return "";
		}
		
		if (!baseFolder.exists ()) {
			// Folder doesn't exist
			return StringDecoder.decode ("");
		} else {
			for (int i=0; fileNames != null && i <fileNames.length; i++) {
				if (!isFileNameKosher (request, fileNames[i])) {
					Auditor.getInstance ().log(request, 9, StringDecoder.decode ("") + zipFileName + StringDecoder.decode ("") + FileUtils.join (fileNames, StringDecoder.decode ("")));
					return "";
				}
			}
		}
		
		if (!zipFileName.startsWith (MULTI_FILE_PREFIX) && !checkForAccess (request, mountingPoint, 64))
			return "";
		
       /*
        * A zip file name starting with MULTI_FILE_PREFIX means files from a special location are zipped.
        * The zip file is then created in the temporary folder.
        */
        boolean isMultipleFileSupplied = false;
        if (zipFileName.startsWith (MULTI_FILE_PREFIX)) {
            isMultipleFileSupplied = true;
            zipFileName = zipFileName.substring (MULTI_FILE_PREFIX.length ());
            handleMultipleFilesDownload (request, mountingPoint, path, fileNames);
        }

		if (!isFileNameKosher (request, zipFileName)) {
			return StringDecoder.decode ("");
		}
		
		if (fileNames == null || fileNames.length == 0) {
			// Nothing to zip.
			return StringDecoder.decode ("");
		}
		
		File zipFile;
		if (isMultipleFileSupplied)
			zipFile = new File (getTempFilePathForZippedFiles (), request.getSession ().getId () + TEMP_ZIP_FILE_PREFIX + zipFileName);
		else
			zipFile = new File (baseFolder, zipFileName);
		
		try {
			ZipUtils zipUtils = new ZipUtils (zipFile.getAbsolutePath (), true);
			zipUtils.setUseRelativePaths (true);
			
			boolean folderToBeDeletedAfterZipping = false;		// Folder is created inside the temporary directory
			File targetFolder = baseFolder;
			if (isMultipleFileSupplied) {
				targetFolder = getPathAfterPreparation (request, mountingPoint, baseFolder, fileNames);
				if (targetFolder != baseFolder)
					folderToBeDeletedAfterZipping = true;
			}
			zipUtils.setBasePath (targetFolder.getAbsolutePath ());
			
			for (int i=0; i < fileNames.length; i++) {
				File f = new File (targetFolder, fileNames[i]);
				LoggingFW.log(10000, "" , StringDecoder.decode ("") + f.getAbsolutePath () + StringDecoder.decode (""));
				if (f.isDirectory ()) {
					zipUtils.addDirectory (f.getAbsolutePath (), new FilenameFilter () {
						@Override
						public boolean accept (File dir, String name) {
							if (name != null && (name.equals (StringDecoder.decode ("")) || name.equals ("")))
								return false;
							
							return isFileAllowedToBeZipped (dir,  name);
						}
					});
				} else {
					zipUtils.addFileToZip (f.getAbsolutePath () + FileUtils.PATH_SEPARATOR);
				}
			}
			
			zipUtils.finishArchive ();
			if (folderToBeDeletedAfterZipping)
				DirectoryCleaner.deleteTree (targetFolder);
			
			Auditor.getInstance ().log(request, 9, StringDecoder.decode ("") + zipFileName + StringDecoder.decode ("") + FileUtils.join (fileNames, StringDecoder.decode ("")));
			return null;
			
		} catch (VelroniaException sexe) {
			LoggingFW.log(40000, this, sexe.getMessage (), sexe);
			return StringDecoder.decode ("");
		} catch (IOException ioexe) {
			LoggingFW.log(40000, this, ioexe.getMessage (), ioexe);
			return StringDecoder.decode ("");
		} catch (InvalidInputException iexe) {
			LoggingFW.log(40000, this, iexe.getMessage (), iexe);
			return StringDecoder.decode ("");
		}
		
	}
	
	/**
	 * Called when files of a special location are zipped. Applications can copy those files to a temporary
	 * folder and return it; a returned folder other than baseFolder is deleted after zipping.
	 * <p>
	 * By default we return baseFolder.
	 * 
	 * @param request
	 * @param mountingPoint
	 * @param baseFolder
	 * @param fileNames
	 */
	protected File getPathAfterPreparation (HttpServletRequest request, String mountingPoint, File baseFolder, String [] fileNames) {
	    return baseFolder;
	}

	/**
	 * Folder in which zip files of special locations are created
	 */
	protected File getTempFilePathForZippedFiles () {
		File folder = new File (StringDecoder.decode (""));
		
		if (!folder.exists ())
			folder.mkdirs ();

		return folder;
	}
	
    
    /**
     * Called when files of a special location are to be zipped. Default implementation does nothing.
     * 
     * @param request
     * @param mountingPoint
     * @param path
     * @param fileNames
     */
    protected void handleMultipleFilesDownload (HttpServletRequest request, String mountingPoint, String path, String [] fileNames) {
    }
    
	/**
	 * Takes a zipped file and extracts its content into the same folder.
	 * 
     * @param request HttpServletRequest
     * @param mountingPoint Mounting point associated for the path
     * @param path Folder path
     * @param zipFileName Zip file name to be extracted
     * @return message
	 */
	@Override
	public String unzipFiles (HttpServletRequest request, String mountingPoint, String path, String zipFileName) throws AFEException {
		
		validateSession (request);
		
		File f = getFilePath (request, mountingPoint, path);

		if (!f.exists ()) {
			// Folder doesn't exist
			return StringDecoder.decode ("");
		} else {
			
			if (!checkForAccess (request, mountingPoint, 64))
				return StringDecoder.decode ("");
			
			if (isQuotaReached (request, mountingPoint))
				return StringDecoder.decode ("");
			
			if (!isFileNameKosher (request, path))
				return StringDecoder.decode ("");
			
			if (!isFileNameKosher (request, zipFileName))
				return StringDecoder.decode ("");
			
			if (!isFileNameKosher (request, mountingPoint))	// No weird character in mounting point
				return StringDecoder.decode ("");
		}
		
		String fullPath = f.getAbsolutePath () + FileUtils.PATH_SEPARATOR + zipFileName;
		
		try {
			int returnValue = ZipUtils.unzipArchive (fullPath, f.getAbsolutePath () + FileUtils.PATH_SEPARATOR);
			Auditor.getInstance ().log(request, 10, StringDecoder.decode ("") + zipFileName);
			switch (returnValue) {
				case 0:
					return StringDecoder.decode ("");
				case 1:
					return StringDecoder.decode ("");
				default:
					return StringDecoder.decode ("") + returnValue  + StringDecoder.decode ("");
			}
		} catch (VelroniaException sexe) {
			LoggingFW.log(40000, this, sexe.getMessage (), sexe);
			return StringDecoder.decode ("") + zipFileName + StringDecoder.decode ("");
		}
	}
	

	/**
	 * Associates a note with a file. Default implementation does nothing and returns null.
	 * 
	 * @param request HttpServletRequest
	 * @param mountingPoint Mounting point associated for the path
	 * @param path Folder path
	 * @param key File name
	 * @param data File note to be associated with the file
	 * @see FileNoteHolder
	 */
	@Override
	public String setFileNote (HttpServletRequest request, String mountingPoint, String path, String key, String data) {
	    return null;
	}


	@Override
	public String synchronizeFiles (HttpServletRequest request, String[] fileNames, String matchingFolder, String matchingType, String [] synchronizationCriterion) {
		System.out.println (synchronizationCriterion[0] + StringDecoder.decode ("") + fileNames [0] + StringDecoder.decode ("") + matchingFolder + StringDecoder.decode ("") +  matchingType + StringDecoder.decode (""));
		return null;
	}
	
	
	
	@Override
	public String getLoggedInUserName (HttpServletRequest request) throws AFEException {
		return null;
	}

	@Override
	public ActiveClientsHolder fetchActiveClients (HttpServletRequest request, String userSearchString) {
	    ActiveClientsHolder ach = new ActiveClientsHolder ();

	    if (userSearchString.startsWith ("")) {
	        ach.setErrorMessage (StringDecoder.decode (""));
	        return ach;
	    }
	    
	    ach.setActiveClients (new String [] {StringDecoder.decode (""), StringDecoder.decode ("")});
	    ach.setSuccess (true);
		return ach;
	}
	
	
	@Override
	public FileNoteHolder fetchFileNote (HttpServletRequest request, String mountingPoint, String path, String fileName, boolean expand) {
	    
	    if (fileName != null && fileName.equalsIgnoreCase (StringDecoder.decode (""))) {
	        FileNoteHolder fnh = new FileNoteHolder ();
	        fnh.setNote (StringDecoder.decode (""));
	        fnh.setAuthor (StringDecoder.decode (""));
	        fnh.setCreatedOn (System.currentTimeMillis () - 1000L * 60 * 60 * 24);
	        fnh.setHTML (true);
	        fnh.setLastModifiedOn (System.currentTimeMillis ());
	        return fnh;
	    }
	    
	    return null;
	}


	@Override
	public LockFileStatus lockOrRelease (HttpServletRequest request, boolean lock, String mountingPoint, String path, String fileName) {
	    
	    LockFileStatus lockFileStatus = new LockFileStatus ();
	    if (lock) {
	        lockFileStatus.setSuccess(true);
	        lockFileStatus.setLocked(false);
	        lockFileStatus.setMessage (StringDecoder.decode (""));
	        return lockFileStatus;
	    }
	    
        lockFileStatus.setSuccess(true);
        lockFileStatus.setLocked(true);
        lockFileStatus.setMessage (StringDecoder.decode (""));
        return lockFileStatus;
	}

	@Override
	public FileVersionHolder fetchFileVersions (HttpServletRequest request, String mountingPoint, String path, String fileName) {

	    FileVersionHolder fileVersionHolder = new FileVersionHolder ();
	    fileVersionHolder.setFileName (fileName);
	    
	    VersionedFile [] vfs;
	    
	    if (fileName.startsWith (StringDecoder.decode (""))) {
	        vfs = new VersionedFile [10];
	        fileVersionHolder.setEncrypted (true);
	    } else
	        vfs = new VersionedFile [3];
	    
	    
	    fileVersionHolder.setTotalFiles(vfs.length);
        vfs [0] = new VersionedFile (Integer.MAX_VALUE, StringDecoder.decode (""), StringDecoder.decode (""));
        vfs [1] = new VersionedFile (15, StringDecoder.decode (""), StringDecoder.decode (""));
        vfs [2] = new VersionedFile (14, StringDecoder.decode (""), StringDecoder.decode (""));
        
        if (fileName.startsWith (StringDecoder.decode (""))) {
            vfs [3] = new VersionedFile (13, StringDecoder.decode (""), StringDecoder.decode (""));
            vfs [4] = new VersionedFile (12, StringDecoder.decode (""), StringDecoder.decode (""));
            vfs [5] = new VersionedFile (11, StringDecoder.decode (""), StringDecoder.decode (""));
            vfs [6] = new VersionedFile (10, StringDecoder.decode (""), StringDecoder.decode (""));
            vfs [7] = new VersionedFile (9,  StringDecoder.decode (""), StringDecoder.decode (""));
            vfs [8] = new VersionedFile (8,  StringDecoder.decode (""), StringDecoder.decode (""));
            vfs [9] = new VersionedFile (7,  StringDecoder.decode (""), StringDecoder.decode (""));
        }
        fileVersionHolder.setFiles (vfs);
        
        return fileVersionHolder;
	}

	/**
	 * Returns true if the quota of the mounting point is reached. Default implementation returns false.
	 * 
	 * @return boolean
	 */
	protected boolean isQuotaReached (HttpServletRequest request, String mountingPoint) {
		return false;
	}
	


	/**
	 * Returns a not yet existing file for a copy of f in the same folder, or f itself if it does not exist.
     * 
     * @param f File to be copied
     * @return New file, or null if none was found
     */
	protected File getNextCopy (File f) {
		if (!f.exists ())
			return f;
		
		new File (f.getParent (), f.getName ());
		for (int i=0; i < 100; i++) {
			File tempFile = new File (f.getParent (), StringDecoder.decode ("") + f.getName ());
			if (!tempFile.exists ())
				return tempFile;
		}
		return null;
	}
	

	/**
	 * Fill pasteOptions with one entry for each file that is being pasted, so that the end user can
	 * choose an action for each file.
	 * 
	 * @param tempPasteOptions
	 * @param l_ofFiles
	 */
	protected void fillFileOptions (PasteOptions tempPasteOptions, List<File> l_ofFiles) {
        
        PasteOptionsForOneFile [] filesArray = new PasteOptionsForOneFile [l_ofFiles.size ()];
	    
	    for (int i=0; i <l_ofFiles.size (); i++) {
	        PasteOptionsForOneFile pf = new PasteOptionsForOneFile ();
	        pf.setFileName (l_ofFiles.get (i).getName ());
	        filesArray [i] = pf;
	    }
	    tempPasteOptions.setFiles(filesArray);
	}

	/**
	 * Perform the cut/copy task. The file state and the action of each file in pasteOptions decide
	 * what happens to files that already exist in the destination folder.
	 */
	protected void paste (PasteOptions pasteOptions, CopyFileHolder copyFileHolder, File destinationFolder) {

		List<File> l_ofFiles = copyFileHolder.getSourceFileNames ();
		
		int generalActionTakenByUser = pasteOptions.getFileState ();
		for (int i=0; i <l_ofFiles.size (); i++) {
			File f = new File (destinationFolder.getAbsolutePath () + FileUtils.PATH_SEPARATOR + l_ofFiles.get(i).getName());
			PasteOptionsForOneFile pf = pasteOptions.getFile(l_ofFiles.get (i).getName ());
			if (pf == null) {
				LoggingFW.log(40000, this, StringDecoder.decode (""));
				pasteOptions.appendMessageFromServer (StringDecoder.decode (""));
				pasteOptions.setFileState (3);
				return;
			}
			
			if (!f.exists ()) {	// Target does not exist. Just paste it
				try {
					LoggingFW.log(10000, "" , StringDecoder.decode (""));
					if (l_ofFiles.get(i).isDirectory ()) {
						FileUtils.copyDirectory (l_ofFiles.get(i), f, null, true);
						pf.setAction(4);
					} else {
						FileUtils.copyFile (l_ofFiles.get(i), f);
						pf.setAction (4);
					}
					LoggingFW.log(10000, "" , StringDecoder.decode ("") +  l_ofFiles.get(i).getAbsolutePath () + StringDecoder.decode ("") + f.getAbsolutePath ());
					
					// If cut, delete the source file
					if (!copyFileHolder.isForCopy())
						l_ofFiles.get(i).delete();
					
				} catch (IOException ioexe) {
					pasteOptions.appendMessageFromServer (ioexe.getMessage ());
				}
			} else if (f.exists () && generalActionTakenByUser == 0) {	// The user has to decide about existing files
				LoggingFW.log(10000, "" , StringDecoder.decode (""));
				pasteOptions.setFileState (2);
			} else if (f.exists () && pf.getAction () == 2) {		// File exist and user wants to overwrite

				try {
					LoggingFW.log(10000, "" , StringDecoder.decode (""));
					if (!f.equals (l_ofFiles.get(i))) {
						
						if (l_ofFiles.get(i).isDirectory ()) {
							if (f.exists ())
								DirectoryCleaner.deleteTree (f);
							FileUtils.copyDirectory (l_ofFiles.get(i), f, null, true);
							pf.setAction(4);
						} else {
							if (f.exists ())
								f.delete ();
							FileUtils.copyFile (l_ofFiles.get(i), f);
							pf.setAction (4);
						}
					} else {
						// Copy to its own parent is not allowed, Instead NEW unique file is created. In this case
						// Overwrite will be same as cloning.
						
						File f_new = getNextCopy (f);
						if (l_ofFiles.get(i).isDirectory()) {
							if (f_new.exists ())
								DirectoryCleaner.deleteTree (f_new);
							FileUtils.copyDirectory (l_ofFiles.get(i), f_new, null, true);
							pf.setAction(4);
						} else {
							if (f_new.exists ())
								f_new.delete ();
							FileUtils.copyFile (l_ofFiles.get(i), f_new);
							pf.setAction (4);
						}
					}
					
					// If cut, delete the source file
					if (!copyFileHolder.isForCopy())
						l_ofFiles.get(i).delete();
					
					pasteOptions.setFileState (1);
				} catch (IOException ioexe) {
					pasteOptions.appendMessageFromServer (ioexe.getMessage ());
					pasteOptions.setFileState (1);
				}
			} else if (f.exists () && pf.getAction () == 3) {			// File exist and user wants to skip it
				LoggingFW.log(10000, "" , StringDecoder.decode (""));
			} else if (pf.getAction () == 0) {	// No action is known. Log an error
				LoggingFW.log(40000, "", StringDecoder.decode (""));
			}
		}
		
		// Before we leave, if every file was added correctly, we mark the state as approved
		if (pasteOptions.getFileState () == 0 && pasteOptions.getMessageFromServer ().isEmpty ())
			pasteOptions.setFileState (1);
	}
	
	@Override
	public PasteOptions paste (HttpServletRequest request, String mountingPoint, String path, PasteOptions pasteOptions) throws AFEException {
		
		validateSession (request);
		
		if (!isFileNameKosher (request, path)) {
			PasteOptions tempPasteOptions = new PasteOptions ();
			tempPasteOptions.setFileState (3);
			tempPasteOptions.setMessageFromServer ("");
			return tempPasteOptions;
		}
		
		if (!isFileNameKosher (request, mountingPoint)) {	// No weird character in mounting point
			PasteOptions tempPasteOptions = new PasteOptions ();
			tempPasteOptions.setFileState (3);
			tempPasteOptions.setMessageFromServer ("");
			return tempPasteOptions;
		}
		
		if (!checkForAccess (request, mountingPoint, 16)) {
			PasteOptions tempPasteOptions = new PasteOptions ();
			tempPasteOptions.setFileState (3);
			tempPasteOptions.setMessageFromServer ("");
			return tempPasteOptions;
		}
		
		if (isQuotaReached (request, mountingPoint)) {
			PasteOptions tempPasteOptions = new PasteOptions ();
			tempPasteOptions.setFileState (3);
			tempPasteOptions.setMessageFromServer ("");
			return tempPasteOptions;
		}

		// Files kept by a previous cut or copy
		CopyFileHolder copyFileHolder = (CopyFileHolder) request.getSession ().getAttribute (SV_REMOTE_CLIPBOARD);
		
		if (copyFileHolder == null) {
			PasteOptions tempPasteOptions = new PasteOptions ();
			tempPasteOptions.setFileState (3);
			tempPasteOptions.setMessageFromServer (StringDecoder.decode (""));
			return tempPasteOptions;
		}
		
		if (pasteOptions == null) {
		    // Single paste for the first time
			PasteOptions tempPasteOptions = new PasteOptions ();
			fillFileOptions (tempPasteOptions, copyFileHolder.getSourceFileNames ());
			paste (tempPasteOptions, copyFileHolder, getFilePath (request, mountingPoint, path));
			Auditor.getInstance ().log(request, 7, copyFileHolder.toString ());
			return tempPasteOptions;
		}
		
		paste (pasteOptions, copyFileHolder, getFilePath (request, mountingPoint, path));
		Auditor.getInstance ().log(request, 7, copyFileHolder.toString ());
		return pasteOptions;
	}
	
	/**
	 * Keeps the given files in the session for a following paste.
	 */
	@Override
	public String cutOrCopy (boolean forCopy, HttpServletRequest request, String mountingPoint, String path, String [] fileNames) throws AFEException {
		
		validateSession (request);
		
		if (!checkForAccess (request, mountingPoint, 16))
			return "";
		
		if (!isFileNameKosher (request, path))
			return "";
		
		if (!isFileNameKosher (request, mountingPoint))	// No weird character in mounting point
		    return "";
		    
		if (fileNames != null && fileNames.length > 0) {
			for (int i=0; i<fileNames.length; i++) {
				if (!isFileNameKosher (request, fileNames [i]))
					return "";
			}
		}
		
		if (fileNames == null || fileNames.length == 0)
			return StringDecoder.decode ("");
		
		// Store the CUT or COPY object
		StringBuffer missingFiles = new StringBuffer   ();
	    String fullPath = getFilePath (request, mountingPoint, path).getAbsolutePath ();
	    CopyFileHolder copyFileHolder = new CopyFileHolder (forCopy);
	    if (!fullPath.endsWith (FileUtils.PATH_SEPARATOR))
	        fullPath = fullPath + FileUtils.PATH_SEPARATOR;
		for (int i=0; i < fileNames.length; i++) {
			File f = new File (fullPath + fileNames[i]);
			if (f.exists ()) {
				copyFileHolder.addASourceFile (f);
			} else
				missingFiles.append (fileNames [i]).append(StringDecoder.decode (""));
		}
		
		if (copyFileHolder.getSourceFileNames ().size () > 0)
		    request.getSession ().setAttribute (SV_REMOTE_CLIPBOARD, copyFileHolder);
		
		if (missingFiles.length () > 0) {
			Auditor.getInstance ().log(request, 14, missingFiles.toString ());
			return missingFiles.toString ();
		}
		
		if (fileNames.length == 1) 
			return StringDecoder.decode ("");
		else {
			if (forCopy)
				Auditor.getInstance ().log(request, 6, copyFileHolder.toString ());
			else
				Auditor.getInstance ().log(request, 8, copyFileHolder.toString ());
			return  fileNames.length + StringDecoder.decode ("");
		}
	}
	
	/*
	 * A '$' in the name is checked as if it were a path separator.
	 */
	protected boolean isFileNameKosher (HttpServletRequest request, String fileName)
	{
	    if (fileName == null)
	        return true;
	    
	    int index = fileName.indexOf ('$');
	    if (index >= 0) {
	        char [] chars = fileName.toCharArray ();
	        chars [index] = '/';
	        fileName = new String (chars);
	    }
	    return FileUtils.isPathSafe (fileName);
	}
	
	/**
	 * Return absolute path by looking at the mounting point information.
	 * 
	 * @param request Request received from client
	 * @param mountingPoint Mounting point associated for the path
	 * @return File object
	 */
	protected File getAbsolutePathFromMountingPoint (HttpServletRequest request, String mountingPoint) {
		try {
			if (mountingPoint.startsWith (StringDecoder.decode (""))) {
				return new File (StringDecoder.decode ("")).getCanonicalFile ();
			} else if (mountingPoint.startsWith (StringDecoder.decode (""))) {
				return new File (StringDecoder.decode ("")).getCanonicalFile ();
			} else if (mountingPoint.startsWith (StringDecoder.decode (""))) {
				return new File (StringDecoder.decode ("")).getCanonicalFile ();
			}
		} catch (IOException ioexe) {
		}
		
		return new File (StringDecoder.decode (""));
	}
	
	/*
	 * Returns true if the mounting point, looked up by its friendly name, allows the given permission.
	 */
	protected boolean checkForAccess (HttpServletRequest request, String mountingPoint, int permission) {
		if (mountingPoint == null)
			return false;
		
		if (mountingPoint.endsWith (StringDecoder.decode ("")))
			mountingPoint = mountingPoint.substring (0, mountingPoint.length () - 1);
		
		try {
			MountingPoint [] mp = getMountingPoints (request);
			if (mp == null)
				return false;
			
			for (int i=0; i<mp.length; i++) {
				if (mp[i].getFriendlyName ().equals (mountingPoint))
					return mp[i].isAllowed (permission);
			}
			return false;
		} catch (AFEException afeexe) {
		}
		return false;
	}
	
	
	public static final String           SV_REMOTE_CLIPBOARD = "";
	protected static final String        SYNAMAN_SEARCH_RESULTS        = "";
	protected static final String        SV_FILES_AFTER_SEARCH_RESULTS = "";
	private static final String          MULTI_FILE_PREFIX    = "";
	public static final String           ERROR_PREFIX  = "";
	private static final String          SPECIAL_PREFIX   = "";
    public static final String           SV_CURRENT_MOUNTING_POINT = "";
    public static final String           SV_CURRENT_PATH = "";
	private static final String          ROOT_PREFIX     = "";
	public static final String           TEMP_ZIP_FILE_PREFIX = "";

}
