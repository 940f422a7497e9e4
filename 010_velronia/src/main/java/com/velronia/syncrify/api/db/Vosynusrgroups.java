/*
 * Holds one user group's field values along with a dirty flag. None of its setters set dirty, so
 * isDirty stays false unless subclass or same-package code sets the field directly; setClean only
 * clears it.
 */
package com.velronia.syncrify.api.db;

import java.io.Serializable;

public class Vosynusrgroups implements Serializable, Cloneable {

    protected String GROUPNAME;
    protected String MGREMAIL;
    protected String MGRPASSWORD;
    protected String REPTIME;
    protected Integer GROUPID;
    /**
     * Not set or read by any method here.
     */
    protected Integer org_GROUPID;
    protected boolean dirty;
    
    public Vosynusrgroups() {}
    
    public boolean isDirty(){
        return dirty;
    }

    public void setClean(){
        dirty=false;
    }
    
    public void setGROUPNAME(String v){
        GROUPNAME=v;    
    }

    public String getGROUPNAME(){
        return GROUPNAME;
    }

    public void setMGREMAIL(String v){
        MGREMAIL=v;    
    }

    public String getMGREMAIL(){
        return MGREMAIL;
    }

    public void setMGRPASSWORD(String v){
        MGRPASSWORD=v;    
    }

    public String getMGRPASSWORD(){
        return MGRPASSWORD;
    }

    public void setREPTIME(String v){
        REPTIME=v;    
    }
    public String getREPTIME(){
    	return REPTIME;
    }
    
    public void setGROUPID(Integer v){
        GROUPID=v;
    }

    public Integer getGROUPID(){
        return GROUPID;
    }

    /**
     * A shallow Object.clone copy; every field is a String, an Integer or a boolean, so the copy
     * shares no mutable state with the original.
     */
    @Override
    public Object clone() throws java.lang.CloneNotSupportedException {
        return super.clone();
    }
}
