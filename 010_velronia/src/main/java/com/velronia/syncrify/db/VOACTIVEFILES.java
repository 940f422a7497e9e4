/*
 * Serializable holder for four column values; every setter marks the object dirty, and setClean
 * resets the flag. clone is Object's field-by-field copy, so the dirty flag and org_ fields carry
 * over.
 */
package com.velronia.syncrify.db;

import java.io.Serializable;

public class VOACTIVEFILES implements Serializable, Cloneable
{
	protected Integer JOBNUMBER;
	public void setJOBNUMBER(Integer val)
	{
		JOBNUMBER = val;
		dirty = true;
	}
	public Integer getJOBNUMBER()
	{
		return(JOBNUMBER);
	}

	protected Integer SEQNUM;
	public void setSEQNUM(Integer val)
	{
		SEQNUM = val;
		dirty = true;
	}
	public Integer getSEQNUM()
	{
		return(SEQNUM);
	}

	protected String FILENAME;
	public void setFILENAME(String val)
	{
		FILENAME = val;
		dirty = true;
	}
	public String getFILENAME()
	{
		return(FILENAME);
	}

	protected Integer ACTION;
	public void setACTION(Integer val)
	{
		ACTION = val;
		dirty = true;
	}
	public Integer getACTION()
	{
		return(ACTION);
	}


	/**
	 * Separate copies of the three key columns; nothing in this class assigns them.
	 */
	protected Integer org_JOBNUMBER;
	protected Integer org_SEQNUM;
	protected String org_FILENAME;
	protected boolean dirty = false;

	public VOACTIVEFILES()
	{
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setClean()
	{
		dirty = false; 
	}
}
