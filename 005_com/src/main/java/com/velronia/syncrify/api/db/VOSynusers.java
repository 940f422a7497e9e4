/*
 * Carries one user row as plain fields, with getters and setters and a dirty flag that records
 * unsaved changes. Most setters mark the object dirty, but setSELFILTER, setREPORTRECIPIENT,
 * setISACTIVE and setGROUPID change their field without touching the flag. setClean resets the
 * flag, and clone copies every field, including the flag.
 */
package com.velronia.syncrify.api.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A value object class for SYNUSERS table.
 */
public class VOSynusers  implements Serializable, Cloneable {
	
	protected String LOGINEMAIL;
	protected String PASSWORD;
	protected java.sql.Timestamp CREATEDON;
	protected String org_LOGINEMAIL;
	protected Integer NUMVER;
	protected String FULLNAME;
	protected String REPPATH;
	protected String SELFILTER;
	protected Integer DRDAYS;
	protected Integer BANDWIDTH;
	protected String ISACTIVE;
	protected String DISKQUOTA;
	protected String ALLOWEDIP;
	/** Space used by this user. */
	protected Long DISKUSED;
	/**
	 * May be null; getGROUPID maps null to 0, while setGROUPID always stores a boxed value.
	 */
	protected Integer GROUPID;
	protected String REPORTRECIPIENT;
	
	
	/**
	 * Set by most setters and cleared only by setClean.
	 */
	protected boolean dirty = false;
	


	public void setDISKUSED(Long value) {
        this.DISKUSED = value;
        this.dirty = true;
    }

	
	public void setCREATEDON(java.sql.Timestamp value) {
        this.CREATEDON = value;
        this.dirty = true;
    }

	
	public void setALLOWEDIP(String value) {
        this.ALLOWEDIP = value;
        this.dirty = true;
    }

	
	public String getALLOWEDIP() {
		return ALLOWEDIP;
	}


	public void setDISKQUOTA(String value) {
        this.DISKQUOTA = value;
        this.dirty = true;
    }
	
	public int getGROUPID() {
		// A missing group id reads as 0, so callers cannot tell a null column from a stored 0.
		if ( GROUPID == null ) return 0;
		return GROUPID.intValue();
	}
	
	
	public void setFULLNAME(String value) {
        this.FULLNAME = value;
        this.dirty = true;
    }

	public void setPASSWORD(String value) {
        this.PASSWORD = value;
        this.dirty = true;
    }
	public Integer getNUMVER() {
		return NUMVER;
	}
	public void setDRDAYS(Integer value) {
        this.DRDAYS = value;
        this.dirty = true;
    }
	
	public void setBANDWIDTH(Integer value) {
        this.BANDWIDTH = value;
        this.dirty = true;
    }
	
	
	public Integer getDRDAYS() {
		return DRDAYS;
	}


	public void setSELFILTER(String value) {
        // Does not set dirty, so a change made only here does not show in isDirty.
        this.SELFILTER = value;
    }

	
	public Long getDISKUSED() {
		return DISKUSED;
	}
	
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy: the copy shares the same field objects, including the
		// mutable Timestamp in CREATEDON, and keeps the original's dirty state.
		return super.clone();
	}
	
	
	public String getDISKQUOTA() {
		return DISKQUOTA;
	}

	
	public String getSELFILTER() {
		return SELFILTER;
	}

	
	
	
	public void setLOGINEMAIL(String value) {
        this.LOGINEMAIL = value;
        this.dirty = true;
    }


	public String getISACTIVE() {
		return ISACTIVE;
	}

	
	public void setREPORTRECIPIENT(String value) {
        // Like setSELFILTER, this leaves dirty unchanged.
        this.REPORTRECIPIENT = value;
    }

	public String getLOGINEMAIL() {
		return LOGINEMAIL;
	}

	
	public void setREPPATH(String value) {
        this.REPPATH = value;
        this.dirty = true;
    }


	
	public boolean isDirty() {
	    return this.dirty;
	}


	
	public void setISACTIVE(String value) {
        // Also leaves dirty unchanged.
        this.ISACTIVE = value;
    }


	public String getFULLNAME() {
		return FULLNAME;
	}


	public String getREPPATH() {
		return REPPATH;
	}


	public void setNUMVER(Integer value) {
        this.NUMVER = value;
        this.dirty = true;
    }


	public String getREPORTRECIPIENT() {
		return REPORTRECIPIENT;
	}


	public Integer getBANDWIDTH() {
		return BANDWIDTH;
	}

	
	public String getPASSWORD() {
		return PASSWORD;
	}


	public void setGROUPID( int groupId ) {
		// Boxes the primitive, so after this call getGROUPID returns exactly groupId; dirty stays
		// as it was.
		this.GROUPID = Integer.valueOf( groupId );
	}
	
	
	
	
	public Timestamp getCREATEDON() {
		return CREATEDON;
	}
	
	
	public void setClean() {
		// Clears the flag without changing any field.
		this.dirty = false;
	}	
}
