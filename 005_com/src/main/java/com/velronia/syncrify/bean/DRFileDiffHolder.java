/*
 * Records one file that differs between the local copy and a slave copy, keeping the size and
 * last-modified time of each side and rendering them as one line.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;

import java.io.File;

import unnamed.StringDecoder;

public class DRFileDiffHolder {
	public String folderPath;
	public String fileName;
	public long localSize;
	public long localLmd;
	public long slaveSize;
	public long slaveLmd;
	@Override
	public String toString(){
		StringBuffer buff = new StringBuffer();
		buff.append(folderPath);
		buff.append(CommonUtil.SEPARATOR);
		buff.append(fileName);
		buff.append(StringDecoder.xorDecode(""));
		buff.append(localSize);
		buff.append(StringDecoder.xorDecode(""));
		buff.append(slaveSize);
		buff.append(StringDecoder.xorDecode(""));
		buff.append(CommonUtil.formatDate(localLmd));
		buff.append(StringDecoder.xorDecode(""));
		buff.append(CommonUtil.formatDate(slaveLmd));	
		return buff.toString();
	}
	/**
	 * Reads the local size and time from disk; per java.io.File both come back 0 if the file is
	 * missing. The slave fields are public and set by the caller.
	 */
	public void setLocalFile(File aFolder, String aFileName) {
		this.folderPath = aFolder.getAbsolutePath();
		this.fileName 	= aFileName;
		File f 			= new File(aFolder, aFileName);
		this.localLmd 	= f.lastModified(); 
		this.localSize 	= f.length();
	}
}
