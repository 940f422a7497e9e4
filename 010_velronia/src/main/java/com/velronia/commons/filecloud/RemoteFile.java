package com.velronia.commons.filecloud;

import unnamed.StringDecoder;

public class RemoteFile {

	/**
	 * Name of the file; For example: name.txt
	 */
	private String fileName;

	/**
	 * Relative path of the file
	 */
	private String relativePath;

	/**
	 * Length of the file
	 */
	private long fileSize;

	/**
	 * Last modified time
	 */
	private long lastModified;

	/**
	 * Is it a file? 
	 */
	private boolean file;

	public RemoteFile( 	String fileName, String relativePath, long size, long lmd, boolean file ) {
		this.fileName = fileName ; 
		this.relativePath = relativePath ;
		fileSize = size ;
		lastModified = lmd ;
		this.file = file ;
	}

	public RemoteFile() {
	}
	
	/**
	 * @param lmd the lastModified to set
	 */
	public void setLmd(long lmd) {
		lastModified = lmd ;
	}

	/**
	 * @param name the fileName to set
	 */
	public void setFileName(String name) {
		this.fileName = name ;
	}

	/**
	 * @param length the fileSize to set
	 */
	public void setFileSize(long length) {
		this.fileSize = length ;
	}

	/**
	 * Returns true if the current object is a file
	 */
	public boolean isFile() {
		return file ;
	}

	/**
	 * Returns file size
	 * @return the fileSize
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Returns name of the file
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Returns last modified date of the file
	 * @return the lastModified
	 */
	public long getLmd() {
		return lastModified;
	}

	/**
	 * Sets relative path to the object.
	 * @param relPath the relativePath to set
	 */
	public void setRelativePath(String relPath) {
		relativePath = relPath ;
	}

	/**
	 * Returns the relative path
	 * @return the relativePath
	 */
	public String getRelativePath() {
		return relativePath;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder() ;
		sb.append(file ? StringDecoder.decode("") : StringDecoder.decode("") ) ;
		sb.append(fileName) ;
		sb.append(StringDecoder.decode("")) ;
		sb.append(fileSize) ;
		sb.append(StringDecoder.decode("")) ;
		sb.append(lastModified) ;
		sb.append(StringDecoder.decode("")) ;
		sb.append(relativePath) ;
		return sb.toString() ;
	}

	/**
	 * @param t true if the object is a file
	 */
	public void setFile(boolean t) {
		file = t ;
	}
}
