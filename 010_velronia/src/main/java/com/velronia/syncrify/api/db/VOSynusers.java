/*
 * Holds one user record's field values, together with a dirty flag that tells whether a tracked
 * field changed since setClean. Most setters set dirty, but setISACTIVE, setSELFILTER, setGROUPID
 * and setREPORTRECIPIENT do not. Changes made only through those four leave the object clean.
 */
package com.velronia.syncrify.api.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOSynusers implements Serializable, Cloneable {

    protected String LOGINEMAIL;
    /**
     * Not set or read by any method of this class.
     */
    protected String org_LOGINEMAIL;
    protected String PASSWORD;
    protected String FULLNAME;
    protected String REPPATH;
    protected String ISACTIVE;
    protected Timestamp CREATEDON;

    protected String SELFILTER;
    protected Integer DRDAYS;
    protected String ALLOWEDIP;
    protected Integer NUMVER;
    protected Integer BANDWIDTH;
    protected String DISKQUOTA;
    protected Long DISKUSED;
    /**
     * Starts false; setClean is the only method here that clears it.
     */
    protected boolean dirty = false;
    protected Integer GROUPID;
    protected String REPORTRECIPIENT;
    
    public VOSynusers() {}
    
    public boolean isDirty(){
        return dirty;
    }

    public void setClean(){
        dirty=false;
    }

    public void setLOGINEMAIL(String v){
        LOGINEMAIL=v;        
        dirty=true;
    }

    public String getLOGINEMAIL(){
        return LOGINEMAIL;
    }

    public void setPASSWORD(String v){
        PASSWORD=v;
        dirty=true;
    }

    public String getPASSWORD(){
        return PASSWORD;
    }   

    public void setFULLNAME(String v){
        FULLNAME=v;
        dirty=true;
    }

    public String getFULLNAME(){
        return FULLNAME;
    }

    public void setREPPATH(String v){
        REPPATH=v;
        dirty=true;
    }

    public String getREPPATH(){
        return REPPATH;
    }

    public void setISACTIVE(String v){
        ISACTIVE=v;
    }

    public String getISACTIVE(){
        return ISACTIVE;
    }

    public void setDISKQUOTA(String v){
    	DISKQUOTA=v;
        dirty=true;
    }

    public String getDISKQUOTA(){
        return DISKQUOTA;
    }

    public void setDRDAYS(Integer v){
        DRDAYS=v;
        dirty=true;
    }

    public Integer getDRDAYS(){
        return DRDAYS;
    }

    public void setCREATEDON(Timestamp v){
        CREATEDON=v;
        dirty=true;
    }

    public Timestamp getCREATEDON(){
        return CREATEDON;
    }

    public void setSELFILTER(String v){
    	SELFILTER=v; 
    }

    public String getSELFILTER(){
        return SELFILTER;
    }

    public void setALLOWEDIP(String v){
    	ALLOWEDIP=v; 
        dirty=true;
    }

    public String getALLOWEDIP() {
        return ALLOWEDIP;
    }    

    public void setNUMVER(Integer v){
    	NUMVER=v; 
        dirty=true;
    }

    public Integer getNUMVER() {
        return NUMVER;
    }
    
    public void setBANDWIDTH(Integer v){
    	BANDWIDTH=v; 
        dirty=true;
    }

    public Integer getBANDWIDTH() {
        return BANDWIDTH;
    }

    public void setDISKUSED(Long v){
    	DISKUSED=v; 
        dirty=true;
    }

    public Long getDISKUSED() {
        return DISKUSED;
    }
    
    public void setGROUPID(int v){
		// Boxes the primitive, so this setter cannot put GROUPID back to null.
		GROUPID=new Integer(v);
	}

    /**
     * A null GROUPID is reported as 0, so callers cannot tell an unset group from group 0.
     */
    public int getGROUPID(){
    	if ( GROUPID == null) 
    		return 0;
    	else 
    		return GROUPID;
    }

	public void setREPORTRECIPIENT(String v){
		REPORTRECIPIENT=v;
	}
    public String getREPORTRECIPIENT(){
    	return REPORTRECIPIENT;
    }


    /**
     * Object.clone copies fields shallowly: the clone shares the original's CREATEDON Timestamp
     * and also copies its dirty flag.
     */
    @Override
    public Object clone() throws java.lang.CloneNotSupportedException {
        return super.clone();
    }    
}
