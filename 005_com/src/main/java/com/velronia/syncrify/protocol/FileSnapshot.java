/*
 * Records a file's path, size, last-modified time and directory flag, and converts that record to
 * and from a delimited string. serialize writes a marker token followed by lastModified, size,
 * directory flag and path, in the order parse reads them back. toString gives a padded,
 * column-aligned line for display.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;

import java.io.File;

import unnamed.My;

public class FileSnapshot {
	private long size, lastModified;
	private boolean directory;
	private String path;
	
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		// The time is right-aligned in a 22-character column and the size, or a fixed label for
		// directories, is left-aligned in 14 characters, so paths line up.
		sb.append(CommonUtil.padLeft(Long.toString(lastModified), 22, ' '));
		if (directory){
			sb.append(CommonUtil.padRight(My.xorDecode(""), 14 , ' '));
		} else {
			sb.append(CommonUtil.padRight(CommonUtil.formatSize(size), 14, ' '));
		}
		sb.append(My.xorDecode("")).append(this.path);
		return sb.toString();
	}
	
	
	
	
	public long getLastModified() {
		return lastModified;
	}
	public FileSnapshot(File file){
		// A null file leaves every field at its default: null path, zero size and time, not a
		// directory.
		if (file == null) return;
		this.path 		  = file.getAbsolutePath();
		if (file.exists()){
			this.lastModified = file.lastModified();
			this.size 		  = file.length();
			this.directory 	  = file.isDirectory();
		} else {
			// A file that does not exist is marked with -1 for both time and size, and directory
			// stays false.
			this.lastModified = -1;
			this.size = -1;
		}
	}
	public FileSnapshot(String serializedData) throws InvalidInputException{
		parse(serializedData);
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	public long getSize() {
		return size;
	}
	public String serialize(){
		return  new StringBuilder().append(My.xorDecode("")).append(lastModified)
		.append("").append(this.size)
		.append("").append(this.directory?"":"")
		.append("").append(this.path).toString();
	}
	public void setSize(long size) {
		this.size = size;
	}
	
	private void parse(String s) throws InvalidInputException{
		TokenHolder delf = null;
		delf = new TokenHolder(s, ""); 
		if (delf.getTokenCount() < 2) throw new InvalidInputException(My.xorDecode(""));
		// The first token must equal the expected marker, or the whole string is rejected.
		if (delf.getTokenAt(0).equals("")) {
			try{
				this.lastModified = Long.parseLong(delf.getTokenAt(1));
				this.size = Long.parseLong(delf.getTokenAt(2));
				// Only the value 1 means directory; any other number is read as a plain file.
				this.directory = Integer.parseInt(delf.getTokenAt(3)) == 1;
				// The path is taken as all remaining data after token 3, so a path that contains
				// the delimiter is kept whole.
				this.path = delf.getRemainingDataAfter(3);
			} catch(NumberFormatException ex){
				throw new InvalidInputException(new StringBuilder(My.xorDecode("")).append(s).toString());
			}
		} else {
			throw new InvalidInputException(new StringBuilder(My.xorDecode("")).append(s).toString());
		}
	}

	
	
}
