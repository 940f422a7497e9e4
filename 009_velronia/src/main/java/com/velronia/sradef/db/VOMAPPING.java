package com.velronia.sradef.db;

import java.io.Serializable;

/**
 * Value object for MAPPING
 */
public class VOMAPPING implements Serializable, Cloneable {
	/**
	 * Indicates if the object's values have changed.
	 */
	protected boolean dirty = false;

	protected Integer ID;
	protected Integer org_ID;
	protected String CONTENTFILE;

	protected String SUBJECT;

	protected String DESCRIPTION;

	protected String KEYWORD;

	protected java.lang.Integer CATID;

	protected String SHORTNAME;

	/**
	 * Returns the value of field ID
	 * 
	 * @return Returns the ID.
	 */
	public final java.lang.Integer getID() {
		return ID;
	}

	/**
	 * Returns the value of field SUBJECT
	 * 
	 * @return Returns the SUBJECT.
	 */
	public final String getSubject() {
		return SUBJECT;
	}

	/**
	 * Returns the value of field DESCRIPTION
	 * 
	 * @return Returns the DESCRIPTION.
	 */
	public final String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * Returns the value of field KEYWORD
	 * 
	 * @return Returns the KEYWORD.
	 */
	public final String getKeyword() {
		return KEYWORD;
	}

	/**
	 * @return Returns the catId.
	 */
	public final java.lang.Integer getCatId() {
		return CATID;
	}

	/**
	 * Returns the value of field SHORTNAME
	 * 
	 * @return Returns the SHORTNAME.
	 */
	public final String getShortName() {
		return SHORTNAME;
	}

	/**
	 * Sets the value of SUBJECT field
	 * 
	 * @param subject
	 *            The SUBJECT to set.
	 */
	public final void setSubject(String subject) {
		this.SUBJECT = subject;
		dirty = true;
	}

	/**
	 * Sets the value of DESCRIPTION field
	 * 
	 * @param description
	 *            The DESCRIPTION to set.
	 */
	public final void setDescription(String description) {
		this.DESCRIPTION = description;
		dirty = true;
	}

	/**
	 * Sets the value of KEYWORD field
	 * 
	 * @param keyword
	 *            The KEYWORD to set.
	 */
	public final void setKeyword(String keyword) {
		this.KEYWORD = keyword;
		dirty = true;
	}

	/**
	 * Sets the value of CATID field
	 * 
	 * @param catId
	 *            The catId to set.
	 */
	public final void setCatId(java.lang.Integer catId) {
		this.CATID = catId;
		dirty = true;
	}

	/**
	 * Sets the value of SHORTNAME field
	 * 
	 * @param shortName
	 *            The SHORTNAME to set.
	 */
	public final void setShortName(String shortName) {
		this.SHORTNAME = shortName;
		dirty = true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
