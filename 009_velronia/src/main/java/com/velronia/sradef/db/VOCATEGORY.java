/*
 * Holds the columns of one CATEGORY row. Each setter raises the dirty flag, and DaoCATEGORY's
 * loadById and insert clear it. There is no setter for CATID, which only DaoCATEGORY fills.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOCATEGORY implements Serializable, Cloneable {
	protected boolean dirty = false;

	protected Integer CATID;
	/**
	 * Copy of CATID taken when the row is populated or inserted.
	 */
	protected Integer org_CATID;
	protected Integer PARENTID;
	protected String DESCRIPTION;
	protected String PARENTTREE;

	public final Integer getCategoryId() {
		return this.CATID;
	}

	public final String getDescription() {
		return this.DESCRIPTION;
	}

	public final String getParentTree() {
		return this.PARENTTREE;
	}

	public final void setParentId(Integer parentId) {
		this.PARENTID = parentId;
		this.dirty = true;
	}

	public final void setDescription(String description) {
		this.DESCRIPTION = description;
		this.dirty = true;
	}

	public final void setParentTree(String parentTree) {
		this.PARENTTREE = parentTree;
		this.dirty = true;
	}

    /**
     * clone
     * 
     * @return Object
     * @exception CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy; the fields are immutable Integer and String values, so copies share no
        // mutable state.
        return super.clone();
    }
}
