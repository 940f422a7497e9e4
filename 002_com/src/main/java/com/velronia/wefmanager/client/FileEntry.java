package com.velronia.wefmanager.client;

/**
 * A composite object to hold details about the files like source path and whether it is selected
 */
public class FileEntry 
{
	private boolean selected;
	private String name;
	private int flags;
	private String path;

	public FileEntry( String name, String path, int flags )
	{
		this.name = name;
		this.path = path;
		this.flags = flags;
		selected = false;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected( boolean selected )
	{
		this.selected = selected;
	}

	public void setPath( String dstDir )
	{
		this.path = dstDir;
	}

	public String getPath() 
	{
		return path;
	}

	public void setFlags( int flags )
	{
		this.flags = flags;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getName() 
	{
		return name;
	}

	public int getFlags() 
	{
		return flags;
	}
}

// End of FileEntry.java
