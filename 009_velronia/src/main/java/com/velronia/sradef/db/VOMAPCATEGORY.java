/*
 * Holds the fields of one MAPCATEGORY row with a dirty flag and an original-key copy. Only ID is
 * readable here, and clone makes a shallow field-by-field copy.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOMAPCATEGORY implements Serializable, Cloneable {
	protected boolean dirty = false;

	protected Integer ID;
	protected Integer org_ID;
	protected String SUBJECT;
	protected Integer CATID;
	protected String SHORTNAME;
	protected Integer PARENTID;
	protected String CATDESC;
	protected String CATTREE;

	public final Integer getId() {
		return this.ID;
	}

    /**
     * clone
     * 
     * @return Object
     * @exception CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
