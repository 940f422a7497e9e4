package com.velronia.xeams.db;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class VOREPORTS implements Serializable, Cloneable {

 //attributes
  protected Integer               RID;

  protected Integer               org_RID;

  protected Integer               PROFILEID;

  protected Integer               JUNK;

  protected Integer               POSSJUNK;

  protected Integer               GOOD;

  protected Timestamp             DATEADDED;

  protected Date                  REPORTDATE;

  //Set when a field is modified, cleared by setClean()
  protected boolean dirty = false;


  /**
   *  Default constructor for this class.
   * 
   */
  public VOREPORTS() {}


  /**
   *  Method setDATEADDED.
   * 
   * @param value The new value of DATEADDED
   */
  public void setDATEADDED(Timestamp value) {
    this.DATEADDED = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of REPORTDATE on this object.
   * 
   * @return REPORTDATE
   */
  public Date getREPORTDATE() {
    return REPORTDATE;
  }


  /**
   *  Method setREPORTDATE.
   * 
   * @param value The new value of REPORTDATE
   */
  public void setREPORTDATE(Date value) {
    this.REPORTDATE = value;
    this.dirty = true;
  }


  /**
   *  Method setJUNK.
   * 
   * @param value The new value of JUNK
   */
  public void setJUNK(Integer value) {
    this.JUNK = value;
    this.dirty = true;
  }


  /**
   *  Method setGOOD.
   * 
   * @param value The new value of GOOD
   */
  public void setGOOD(Integer value) {
    this.GOOD = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of PROFILEID on this object.
   * 
   * @return PROFILEID
   */
  public Integer getPROFILEID() {
    return PROFILEID;
  }


  /**
   @see java.lang.Object#clone()
   * 
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }


  /**
   *  Returns the value of RID on this object.
   * 
   * @return RID
   */
  public Integer getRID() {
    return RID;
  }


  /**
   *  Returns the value of GOOD on this object.
   * 
   * @return GOOD
   */
  public Integer getGOOD() {
    return GOOD;
  }


  /**
   *  Returns the dirty status of this object. If dirty is true, then one or more 
   *  fields of this object have been modified since it was created or last
   *  marked clean.
   * 
   * @return dirty status
   */
  public boolean isDirty() {
    return dirty;
  }


  /**
   *  Method setPROFILEID.
   * 
   * @param value The new value of PROFILEID
   */
  public void setPROFILEID(Integer value) {
    this.PROFILEID = value;
    this.dirty = true;
  }


  /**
   *  Method setPOSSJUNK.
   * 
   * @param value The new value of POSSJUNK
   */
  public void setPOSSJUNK(Integer value) {
    this.POSSJUNK = value;
    this.dirty = true;
  }


  /**
   *  Method setRID.
   * 
   * @param value The new value of RID
   */
  public void setRID(Integer value) {
    this.RID = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of DATEADDED on this object.
   * 
   * @return DATEADDED
   */
  public Timestamp getDATEADDED() {
    return DATEADDED;
  }


  /**
   *  Returns the value of POSSJUNK on this object.
   * 
   * @return POSSJUNK
   */
  public Integer getPOSSJUNK() {
    return POSSJUNK;
  }


  /**
   * Clears the dirty status of this object. After calling this method, isDirty()
   *  will return false until a change is made to one of the fields of this vo.
   * 
   */
  public void setClean() {
    this.dirty = false;
  }


  /**
   *  Returns the value of JUNK on this object.
   * 
   * @return JUNK
   */
  public Integer getJUNK() {
    return JUNK;
  }

}
