package com.velronia.syncrify.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VODELRET implements Serializable, Cloneable{
	protected Integer    NUMDAYSTORETAIN;
	protected Timestamp  INSERTIONDATE;
	protected Timestamp  LASTMODIFIED;
	protected String  	 ABSPATH;
	
	protected boolean dirty=false;
	
	protected String   org_ABSPATH;

	/**
	 * Return true, if this object was modified since the last call to setClean
	 */
	public boolean isDirty() {
		return dirty;
	}
	/**
	 * @return the number of days this file is retained
	 */
	public Integer getNUMDAYSTORETAIN() {
		return this.NUMDAYSTORETAIN;
	}
	public Timestamp getINSERTIONDATE() {
		return this.INSERTIONDATE;
	}
	public Timestamp getLASTMODIFIED() {
		return this.LASTMODIFIED;
	}
	/**
	 * @return the ABSPATH
	 */
	public String getABSPATH() {
		return ABSPATH;
	}
	public void setABSPATH(String absPath) {
		ABSPATH=absPath;
		dirty=true;
	}
	public void setNUMDAYSTORETAIN(Integer numDaysToRetain) {
		NUMDAYSTORETAIN=numDaysToRetain;
		dirty=true;
	}
	public void setLASTMODIFIED(Timestamp lastModified) {
		LASTMODIFIED=lastModified;
		dirty=true;
	}
	public void setINSERTIONDATE(Timestamp insertionDate) {
		INSERTIONDATE=insertionDate;
		dirty=true;
	}
	public void setClean(){
		dirty=false;
	}
	
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
