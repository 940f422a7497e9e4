/*
 * Serializable file or folder entry returned by listFiles, holding name, MIME type, modification
 * time, size, permissions and path in fields that callers fill through setters and read back
 * unchanged, except for the name.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

public class FileInfo extends NamedEntry implements Serializable
{
	public static final int TYPE_FILE = 1;
	public static final int TYPE_FOLDER = 2;   	
	protected String name;
	protected String mimeType;
	protected long lastModified;
	protected long fileSize;
	protected String permissions;
	protected String path;

	public String getName()
	{
		// A null name is replaced by a fallback from StringDecoder, so getName never returns null
		// even before setName is called.
		if (name == null){
			return StringDecoder.decode("");
		}
		return name;
	}

	public void setLastModified(long value){
		this.lastModified = value;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setPath (String value){
		this.path = value;
	}
	
	public String getPath (){
		return path;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public String getPermissions()
	{
		return permissions;
	}

	public void setPermissions(String value){
		permissions = value;
	}

	public void setName(String value){
		name = value;
	}
	
	public void setMimeType (String value){
		mimeType = value;
	}
	
	public void setSize (long value){
		this.fileSize = value;
	}
	
	/**
	 * Returns exactly what setSize stored; the size defaults to zero.
	 */
	public long getSize2(){
		return fileSize;
	}
}
