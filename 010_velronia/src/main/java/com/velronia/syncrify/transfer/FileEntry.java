package com.velronia.syncrify.transfer;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.FileContentCache;

import java.io.File;

import unnamed.StringDecoder;

public abstract class FileEntry extends ProtocolResponse {
	protected static long 	sequence;
	protected String 		remotePath, rootPath;
	protected String		relativePath;
	protected String		alias;
	protected String		md5;
	protected String 		key;
	protected long			lastModified, size;
	private static String	lock="mutex";

	public String getMd5() 					{ return md5; }
	public long getLastModified()			{ return lastModified; }
	public String getRemotePath() 			{ return remotePath;}
	public String getRootPath() 			{ return rootPath; }
	public void setMd5(String md5) 			{ this.md5 =md5; }
	/**
	 * @param lm Last modified time, a long value as returned by {@link File#lastModified()}.
	 */
	public void setLastModified(long lm)	{ this.lastModified = lm; }
	public void setRemotePath(String remotePath) { this.remotePath = remotePath; }
	public void setRootPath(String rootPath){ this.rootPath = rootPath; }
	
	public void setSize(long size) 				{ this.size = size; }
	public long getSize() 						{ return size; }
	public String getAlias()					{ return alias; }
	public void setKey(String key) 				{ this.key = key; }
	public String getKey()						{ return key; }
	public void setAlias(String alias)			{ this.alias = alias; }
	public void setRelativePath(String rp)		{ relativePath = rp; }	
	public String getRelativePath()				{ return relativePath; }
	protected void assignSequence()				{
        synchronized (lock) { // synchronized lock to prevent sequence conflict on multi-threaded environment
            timestamp = System.currentTimeMillis() + sequence;		
            sequence++;
        }
	}

	/**
	 * Determines if an actual MD5 checksum has been set, i.e. it is neither
	 * null, empty nor the "not required" marker.
	 */
	public boolean checkQuota() {
		if (this.md5 == null || this.md5.isEmpty() || this.md5.equals("NO_MD5_REQUIRED") ) {
			return false;
		}
		return true;		
	}
	
	
	/**
	 * Determines if the name of {@code folder}, with everything up to and including
	 * its first underscore removed, names {@code file} in the parent directory of
	 * {@code folder}. The name of {@code folder} must also start with a fixed prefix.
	 *    
	 * @param file Candidate for being the twin file; a directory never matches.
	 * @param folder Candidate whose prefixed name may point to {@code file}.
	 * @return True, if {@code folder} points to {@code file} in this way.
	 */
	private boolean isNamedAfter(File file, File folder) {
		if (file.isDirectory()) {			
			return false;
		}
		String fileName = folder.getName();
		
		if (! fileName.startsWith(StringDecoder.decode(""))) {
			return false;
		}
		
		// The underscore must not be the first character of the name
		int posFirstDot = fileName.indexOf('_');
		if (posFirstDot <= 0) {
			return false;
		}
		File twinFile = new File(folder.getParent(), fileName.substring(posFirstDot+1));
		
		return twinFile.equals(file);
	}

	/**
	 * Populates this entry from the given file and assigns it a new sequence timestamp.
	 * 
	 * @param key Key of the entry; if null, one is derived from {@code rootDir} and {@code file}.
	 * @param rootDir Root directory used to determine the relative path of the file (with root removed).
	 * @param file File whose name, path and modification time are recorded.
	 * @param nonSymlinkedFile File whose length and checksum are recorded.
	 * @param doCheckSum Indicates if checksum is required or not.
	 */
	public void populate(String key, File rootDir, File file, File nonSymlinkedFile, boolean doCheckSum) {
		
		if (rootDir == null) {
			relativePath = file.getName();			
		} else if (FileUtil.isRoot(rootDir)) {
			relativePath = file.getAbsolutePath().substring(rootDir.getAbsolutePath().length());
		} else if (rootDir.equals(file) || isNamedAfter(rootDir, file) ) {
			relativePath = file.getName();			
		} else {
			relativePath = file.getAbsolutePath().substring(rootDir.getAbsolutePath().length()+1);
		}
		
		// Without a key, derive one from the root directory and the file
		if (key == null) {
			this.key = buildKey(rootDir, file);
		} else {
			this.key = key;
		}
		
		lastModified = (file.exists() ? file.lastModified() : System.currentTimeMillis() );
		if (lastModified <= 0) {			
			lastModified = System.currentTimeMillis();
			file.setLastModified(lastModified);
			LoggingFW.log(30000, this, StringDecoder.decode("").concat(file.getAbsolutePath()).concat(StringDecoder.decode("")));
		}
		size = nonSymlinkedFile.length();
		
		if (doCheckSum) {
			FileContentCache fcc = new FileContentCache(); 
			md5 = fcc.readFileCached(nonSymlinkedFile);
		} else {
			md5="NO_MD5_REQUIRED";
		}
		if (md5 == null) { md5 = ""; }
		assignSequence();
	}



}
