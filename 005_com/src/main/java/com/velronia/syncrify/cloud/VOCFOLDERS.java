package com.velronia.syncrify.cloud;

import java.io.Serializable;

/****************************************************************************
 Value object holding the columns of one folder record, with a dirty flag
*****************************************************************************/
public class VOCFOLDERS implements Serializable, Cloneable {
	protected boolean dirty = false;
		
	protected String RELPATH;
	protected Integer FOLDERID;
	protected Integer org_FOLDERID;

    /**
     * @return true if any of this object's fields have been modified.
     */
	public boolean isDirty() {
		return dirty;
	}

	public String getRELPATH() {
		return RELPATH;
	}

	public Integer getFOLDERID() {
		return FOLDERID;
	}

	public void setRELPATH(String for_RELPATH) {
		this.RELPATH = for_RELPATH;
		dirty = true;
	}

	public void setFOLDERID(Integer for_FOLDERID) {
		this.FOLDERID = for_FOLDERID;
		dirty = true;
	}

	
	/**
	   * Set the Update Status of this bean to clean
	 */
	public void setClean() {
		this.dirty = false;
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
