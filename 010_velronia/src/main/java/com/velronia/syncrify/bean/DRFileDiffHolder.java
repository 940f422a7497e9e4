/*
 * Holds one file's size and last-modified time on the local side and on the slave side, so the two
 * can be compared. setLocalFile fills the local half from disk; the slave half has no setter and
 * is written straight into the public fields. toString joins the path, both sizes and both
 * formatted dates into one line.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;

import java.io.File;

import unnamed.StringDecoder;

/**
 * This class is used in showing differences between files on slave and local systems.
 * 
 *
 */
public class DRFileDiffHolder {
	public String folderPath;
	public String fileName;
	
	public long slaveLmd;
	public long localLmd;
	public long slaveSize;
	public long localSize;
	
	public void setLocalFile (File localFile, String path) {
		this.folderPath = localFile.getAbsolutePath();
		this.fileName = path;
		
		// The stats come from the child of the base folder, not the folder itself. If that file is
		// missing, java.io.File reports 0 for both values.
		localFile = new File (localFile, path);
		this.localLmd=localFile.lastModified();
		this.localSize =localFile.length();
		
	}
	
	@Override
	public String toString () {
		return new StringBuilder(String.valueOf(this.folderPath))
			.append(FileUtil.SEPARATOR).append(this.fileName)
			.append(StringDecoder.decode("")).append(this.localSize)
			.append(StringDecoder.decode("")).append(this.slaveSize)
			.append(StringDecoder.decode("")).append(FileUtil.formatDate(this.localLmd))
			.append(StringDecoder.decode("")).append(FileUtil.formatDate(this.slaveLmd)).toString();
	}
}
