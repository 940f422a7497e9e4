package com.velronia.sradef.records;

import java.io.Serializable;

/**
 * Key, path, value, position and parent id of a record, with a dirty flag set by every setter.
 */
public class RecordData
implements Serializable, Cloneable
{
	public String getKey()
	{
		return key;
	}//ENDOF method

	public void setKey( String key )
	{
		this.key = key;
		dirty = true;
	}//ENDOF method

	public String getPath()
	{
		return path;
	}//ENDOF method

	public void setPath( String path )
	{
		this.path = path;
		dirty = true;
	}//ENDOF method

	public Integer getPosition()
	{
		return position;
	}//ENDOF method

	public void setPosition( Integer position )
	{
		this.position = position;
		dirty = true;
	}//ENDOF method

	public Integer getParentId()
	{
		return parentId;
	}//ENDOF method

	public void setParentId( Integer parentId )
	{
		this.parentId = parentId;
		dirty = true;
	}//ENDOF method

	public String getValue()
	{
		return value;
	}//ENDOF method

	public void setValue( String value )
	{
		this.value = value;
		dirty = true;
	}//ENDOF method

	public boolean isDirty()
	{
		return dirty;
	}//ENDOF method

	public void clearDirty()
	{
		this.dirty = false;
	}//ENDOF method

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}//ENDOF method

	protected Integer position;
	protected Integer parentId;
	protected String value;
	protected String path;
	protected Integer count;
	protected String key;
	protected boolean dirty = false;

}//ENDOF class
