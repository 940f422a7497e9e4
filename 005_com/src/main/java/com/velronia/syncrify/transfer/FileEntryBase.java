package com.velronia.syncrify.transfer;

import unnamed.StringDecoder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.FileContentCache;

import java.io.File;

/**
 * Contains information about a file being uploaded to the server.  
 */
public abstract class FileEntryBase extends SyncResponse 
{

	/** Target path of this file */
	protected String targetPath ;

	/** Parent path of the file */
	protected String parentPath;
	
	/** Relative path of the file */
	protected String relativeName ;
	
	/** Absolute path of the file */
	protected String absolutePath ;

	/** Path of where this entry originates from */
	protected String sourcePath;
	
	/** Timestamp of this file */
	protected long lastModified; 
	
	/** File size */
	protected long size ;
	
	/** MD5 Checksum */
	protected String checksum;
	
	/**
	 * Sequence counter associated with each file entry 
	 * action object. The purpose of the counter is to 
	 * ensure uniqueness of the contentLength field associated
	 * with each File Entry object.
	 */
	protected static long sequenceCounter=0 ;

	private static String mutexLock = "mutex" ;

	/**
	 * Constructor
	 */
	public FileEntryBase() {
	}

	/**
	 * Set the parent path of this file
	 * @param parentPath Parent path
	 */
	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	/**
	 * Get the parent path of this file
	 * @return parentPath Parent path
	 */
	public String getParentPath() {
		return parentPath;
	}

	/**
	 * @return Returns the sourcePath.
	 */
	public String getSourcePath() {
		return sourcePath;
	}
	/**
	 * @param path The sourcePath to set.
	 */
	public void setSourcePath(String path) {
		this.sourcePath = path;
	}

	/**
	 * @return Returns the last modified time.
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Set the modification date
	 */
	public void setLastModified(long md) {
		lastModified = md ;
	}

	/**
	 * @return Returns the md5.
	 */
	public String getChecksum() {
		return checksum;
	}
	
	/**
	 * @return Returns true if MD5 has value, false otherwise.
	 */
	public boolean hasChecksum() {
		return checksum!=null && !checksum.isEmpty() && !checksum.equals("NO_MD5_REQUIRED") ;
	}
	
	/**
	 * @param md5 The md5 to set.
	 */
	public void setChecksum(String md5) {
		this.checksum = md5;
	}
	
	/**
	 * @return Returns the targetPath.
	 */
	public String getTargetPath() {
		return targetPath;
	}
	/**
	 * @param targetPath The targetPath to set.
	 */
	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}
	
	/**
	 * @return Returns the relativeName.
	 */
	public String getRelativeName() {
		return relativeName;
	}
	
	/**
	 * @param relativeName The relativeName to set.
	 */
	public void setRelativeName(String relativeName) {
		this.relativeName = relativeName;
	}
	
	/**
	 * @return Returns the absolutePath with file name.
	 */
	public String getAbsolutePath() {
		return absolutePath;
	}

	/**
	 * @param absolutePath The absolutePath to set.
	 */
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	/**
	 * @param fileSize The fileSize to set.
	 */
	public void setSize(long fileSize) {
		this.size = fileSize;
	}
	
	/**
	 * @return Returns the file size.
	 */
	public long computeVersion() {
		return size ;
	}

	/**
	 * Check, given 2 file names, whether the second file name is actually
	 * a version of the first.
	 * @param targetFile First file
	 * @param nextVersion Second file
	 * @return boolean true is second version is the next version of the first, false otherwise
	 */
	private boolean isVersionOf(File targetFile, File nextVersion) {
		if (targetFile.isDirectory()) return false ;
		String name = nextVersion.getName() ;
		if (name.startsWith(StringDecoder.xorDecode(""))) {
			if (name.indexOf('_')>0) {
				int pos = name.indexOf('_') ;
				name = name.substring(pos+1) ;
				return new File(nextVersion.getParent(), name).equals(targetFile)  ;
			}
		}
		return false ;
	}

	/**
	 * Sets the relative name, absolute path, last modified, size, checksum
	 * @param computeChecksum Boolean if TRUE, checksum is computed
	 */
	public void initialize(String overridePath, File rootPath, File file, File fileWithFullPath, boolean computeChecksum) 
	{

		if (rootPath==null){//No root path
			relativeName = file.getName();
		} else if (CommonUtil.isRootDrive(rootPath)) { //Root directory
	    	relativeName = file.getAbsolutePath().substring(rootPath.getAbsolutePath().length()) ;
		}else if(rootPath.equals(file) || isVersionOf(rootPath, file)){
			//relativePath can not contain sub-path.
	     	relativeName = file.getName() ;
		} else {//Most Common case
	     	relativeName = file.getAbsolutePath().substring(rootPath.getAbsolutePath().length()+1) ;
		}

		
		if(overridePath==null){
			absolutePath = getFileName(rootPath, file);
		}else{
			absolutePath = overridePath; 
		}

		if (file.exists()) {
			lastModified = file.lastModified() ;
		}else{
			lastModified = System.currentTimeMillis();
		}
		
		if(lastModified<=0){
			lastModified = System.currentTimeMillis();
			file.setLastModified(lastModified);
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + file.getAbsolutePath() + StringDecoder.xorDecode(""));
		}
		
		this.size = fileWithFullPath.length();

		if(computeChecksum){
	    	FileContentCache hasher = new FileContentCache() ;
	    	checksum = hasher.readFileCached(fileWithFullPath) ;
		}else{
			checksum = "NO_MD5_REQUIRED" ;
		}
		
		if(checksum==null){
			checksum = "" ;
		}

		nextSequence() ;
	}

	/**
	 * Assign the next sequence number to the contentLength field
	 * of this object. 
	 */
	protected void nextSequence() {
		synchronized(mutexLock){
			contentLength = System.currentTimeMillis() + sequenceCounter ;
			sequenceCounter++ ;
		}
	}	
	
	
}
