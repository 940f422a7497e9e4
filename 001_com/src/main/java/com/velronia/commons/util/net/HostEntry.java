/*
 * Holds one host's name together with an optional address, description and alias list. The name is
 * fixed by the constructor and is also what toString returns. The other fields are filled in later
 * through the setters and addAlias.
 */
package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Host name with its address, description and aliases.
 */
public class HostEntry
{
	private String hostName;
	private String address;
	private String description;
	/**
	 * Created in the constructor, so it is never null. addAlias appends without checks, so
	 * duplicates and nulls are kept.
	 */
	private List<String> aliases;

	//==============================================================================================
	// Access Routines
	//==============================================================================================
	public String getAddress()
	{
		return this.address;
	}

	//==============================================================================================
	public void setAddress(final String as)
	{
		this.address = as;
	}

	//==============================================================================================
	public void setDescription(final String as)
	{
		this.description = as;
	}

	//==============================================================================================
	public String getDescription()
	{
		return this.description;
	}

	//==============================================================================================
	public void addAlias(final String as)
	{
		this.aliases.add(as);
	}

	//==============================================================================================
	//==============================================================================================
	public HostEntry(final String asHostName)
	{
		this.hostName = asHostName;
		// Address and description stay null until their setters are called.
		this.address = null;
		this.aliases = new ArrayList<String>(10); // initial capacity
	}

	//==============================================================================================
	@Override
	public String toString()
	{
		return this.hostName;
	}

	//==============================================================================================
	public List<String> getAliases()
	{
		// An empty list is reported as null, so callers must check for null. Otherwise the
		// internal list itself is returned, and changes made through it alter this entry.
		if (this.aliases.size() == 0)
		{
			return null;
		}
		else
		{
			return this.aliases;
		}
	}

	//==============================================================================================
	public String getHostName()
	{
		return this.hostName;
	}
}
