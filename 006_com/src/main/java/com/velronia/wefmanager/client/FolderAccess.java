/*
 * A plain holder for a folder's name and its read and write permissions, both false until set.
 * toString shows the name through toDisplayName, which replaces one reserved name with
 * HOME_FOLDER_LABEL.
 */
package com.velronia.wefmanager.client;

/**
 * Holds access privileges to a  folder
 */
public class FolderAccess
{
	private String name;
	
	private boolean allowRead;
	private boolean allowWrite;
	
	public static final String HOME_FOLDER_LABEL = "Home Folder";
	
	public void setName(String name)
	{
		this.name = name;
	}

	
	public void setAllowWrite(boolean yes)
	{
		this.allowWrite = yes;
	}
	
	public boolean isAllowRead()
	{
		return allowRead;
	}

	public void setAllowRead(boolean yes)
	{
		this.allowRead = yes;
	}

	public boolean isAllowWrite()
	{
		return allowWrite;
	}

	@Override
	public String toString()
	{
		return toDisplayName(name);
	}
	
	/**
	 * Null and every other name are returned unchanged.
	 */
	public static String toDisplayName(String name)
	{
		if(name != null && name.equals("SYNAMAN_USER_HOME"))
		{
			return HOME_FOLDER_LABEL;
		}
		return name;
	}

	public String getName()
	{
		return name;
	}
}
