/*
 * Holds the column values of one file record, plus the key values as last loaded or written and a
 * dirty flag. Each setter sets dirty, setClean clears it, and the DAO subclass also clears it
 * after insert, post or fetch. post locates the row through the org_ key fields, so changing
 * FILE_PATH or FILE_NAME still updates the original row.
 */
package com.velronia.syncrify.filecache;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOFILE_REC  implements Serializable, Cloneable
{
	// Used in update statements for primary key (loaded
	// when fetch occurs, and updated when inserted or posted)
	protected String org_FILE_PATH;
	protected String org_FILE_NAME;

	// Table fields - start
	protected String FILE_PATH;
	protected String FILE_NAME;
	protected Long LMD;
	protected Long SIZE;
	protected String MD5;
	protected Short STATE;
	protected Timestamp MD5_TIME;
	// Table fields - end

	protected boolean dirty = false;					// true if any value has changed since last insert/update
	/**
	 * Object.clone copies fields shallowly, so a clone shares the same mutable MD5_TIME Timestamp.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
	    return super.clone();
	}

	public Long getLMD()
	{
		return LMD;
	}


	/**
	 * Setters mark the record dirty even when the new value equals the old one.
	 */
	public void setSTATE(Short sTATE)
	{
		this.STATE = sTATE;
		dirty = true;
	}

	public void setSIZE(Long sIZE)
	{
		this.SIZE = sIZE;
		dirty = true;
	}
	public Long getSIZE()
	{
		return SIZE;
	}

	public String getFILE_PATH()
	{
		return FILE_PATH;
	}

	public void setFILE_PATH(String fILE_PATH)
	{
		this.FILE_PATH = fILE_PATH;
		dirty = true;
	}

	public Short getSTATE()
	{
		return STATE;
	}

	public String getFILE_NAME()
	{
		return FILE_NAME;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public Timestamp getMD5_TIME()
	{
		return MD5_TIME;
	}

	public void setFILE_NAME(String fILE_NAME)
	{
		this.FILE_NAME = fILE_NAME;
		dirty = true;
	}
	public String getMD5()
	{
		return MD5;
	}

	public void setMD5(String mD5)
	{
		this.MD5 = mD5;
		dirty = true;
	}

	public void setLMD(Long lMD)
	{
		this.LMD = lMD;
		dirty = true;
	}

	public void setMD5_TIME(Timestamp mD5_TIME)
	{
		this.MD5_TIME = mD5_TIME;
		dirty = true;
	}

	/**
	 * Clears the flag without writing anything to the database.
	 */
	public void setClean()
	{
		this.dirty = false;
	}
}
