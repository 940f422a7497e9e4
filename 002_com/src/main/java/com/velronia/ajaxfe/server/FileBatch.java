/*
 * Holds a flag, a creation time and an ordered list of files. The constructor stamps the current
 * time and starts with an empty list. joinNames joins file names with CRLF, and toString joins
 * them with a separator from StringDecoder. Both give an empty string when no file has been added.
 */
package com.velronia.ajaxfe.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class FileBatch {

	private boolean enabled;
	private long createdAt;
	private List<File> files;
	
	public boolean isEnabled() {
		return enabled;
	}
	public String joinNames(){
		StringBuffer b = new StringBuffer();
		int i, len;
		// The first name has no separator; each later name is preceded by CRLF.
		for( i = 0, len = files.size(); i < len; i++ ){
			if( i == 0 ){
				b.append( files.get(i).getName() );
			} else {
				b.append("\r\n" ).append(files.get(i).getName() );
			}
		}
		return b.toString();
	}
	public long getCreatedAt() {
		return createdAt;
	}
	
	@Override
	public String toString(){
		StringBuffer b = new StringBuffer();
		int i, len;
		for( i = 0, len = files.size(); i < len; i++ ){
			if( i == 0 ){
				b.append( files.get(i).getName() );
			} else {
				b.append( StringDecoder.g("")).append(files.get(i).getName() );
			}
		}
		return b.toString();
	}
	/**
	 * Returns the live list, so changes made through it affect this batch.
	 */
	public List<File> getFiles() {
		return files;
	}
	public void addFile( File f ){
		files.add(f);
	}
	/**
	 * The compression argument is stored as the enabled flag.
	 */
	public FileBatch( boolean compression ){
		this.enabled = compression;
		this.createdAt = System.currentTimeMillis();
		this.files = new ArrayList<File>();
	}
}
