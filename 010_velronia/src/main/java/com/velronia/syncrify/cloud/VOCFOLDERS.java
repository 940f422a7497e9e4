/*
 * Holds one folder row, its relative path and key, plus org_FOLDERID, which DaoCFOLDERS uses as
 * the stored row's key when posting. Both setters mark the object dirty, and clone makes a shallow
 * copy.
 */
package com.velronia.syncrify.cloud;

import java.io.Serializable;

public class VOCFOLDERS implements Serializable, Cloneable
{
	protected String RELPATH;
	protected Integer org_FOLDERID;
	protected boolean dirty = false;
	protected Integer FOLDERID;

	public void setClean()
	{
		this.dirty = false;
	}

	public boolean isDirty() 
	{
		return this.dirty;
	}

	
	public void setRELPATH(String relPath)
	{
		this.RELPATH = relPath;
		this.dirty = true;
	}

	public String getRELPATH()
	{
		return this.RELPATH;
	}

	public void setFOLDERID(Integer folderId) 
	{
		this.FOLDERID = folderId;
		this.dirty = true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public Integer getFOLDERID()
	{
		return this.FOLDERID;
	}
}
