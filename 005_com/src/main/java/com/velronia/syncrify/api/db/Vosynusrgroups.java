package com.velronia.syncrify.api.db;

import java.io.Serializable;

public class Vosynusrgroups  implements Serializable, Cloneable
{
	protected String MGRPASSWORD;
	protected Integer GROUPID;
	protected String MGREMAIL;
	protected String REPTIME;
	protected String GROUPNAME;

	protected Integer org_GROUPID;

	protected boolean dirty;

	/**
	 * Creates a clone of this object.
	 * @return
	 * @throws CloneNotSupportedException
	 */
	public Object clone( ) throws CloneNotSupportedException
	{
		return super.clone( );
	}



	/**
	 * Sets the field value.
	 * @param MGRPASSWORD
	 */
	public void setMGRPASSWORD( String MGRPASSWORD )
	{
		this.MGRPASSWORD = MGRPASSWORD;
	}



	/**
	 * Marks this object as clean implying that no changes have been done to it after the last copy. 
	 */
	public void setClean( )
	{
		dirty = false;
	}

	/**
	 * Returns the field value.
	 * @return
	 */
	public String getMGRPASSWORD( )
	{
		return MGRPASSWORD;
	}



	/**
	 * Returns the field value.
	 * @return
	 */
	public Integer getGROUPID( )
	{
		return GROUPID;
	}

	/**
	 * Returns the field value.
	 * @return
	 */
	public String getMGREMAIL( )
	{
		return MGREMAIL;
	}

	/**
	 * Returns the field value.
	 * @return
	 */
	public String getREPTIME( )
	{
		return REPTIME;
	}



	/**
	 * Sets the field value.
	 * @param GROUPNAME
	 */
	public void setGROUPNAME( String GROUPNAME )
	{
		this.GROUPNAME = GROUPNAME;
	}



	/**
	 * Sets the field value.
	 * @param REPTIME
	 */
	public void setREPTIME( String REPTIME )
	{
		this.REPTIME = REPTIME;
	}



	/**
	 * Returns the field value.
	 * @return
	 */
	public String getGROUPNAME( )
	{
		return GROUPNAME;
	}



	/**
	 * Sets the field value.
	 * @param MGREMAIL
	 */
	public void setMGREMAIL( String MGREMAIL )
	{
		this.MGREMAIL = MGREMAIL;
	}



	/**
	 * Sets the field value.
	 * @param GROUPID
	 */
	public void setGROUPID( Integer GROUPID )
	{
		this.GROUPID = GROUPID;
	}



	/**
	 * Utility method to indicate whether this object has been changed or not.
	 * @return
	 */
	public boolean isDirty( )
	{
		return dirty;
	}



}
