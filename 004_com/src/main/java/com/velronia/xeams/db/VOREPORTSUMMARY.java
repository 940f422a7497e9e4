package com.velronia.xeams.db;

import java.io.Serializable;

public class VOREPORTSUMMARY implements Serializable, Cloneable {

 //attributes
  protected Integer               TOTALPOSSJUNK;

  protected Integer               TOTALJUNK;

  protected Integer               TOTALGOOD;

  protected Integer               org_MM;

  protected Integer               org_YY;

  protected Integer               MM;

  protected Integer               YY;

  protected Integer               org_PROFILEID;

  protected Integer               PROFILEID;

  //Set when a field is modified, cleared by setClean()
  protected boolean dirty = false;


  /**
   *  Default constructor for this class.
   * 
   */
  public VOREPORTSUMMARY() {}


  /**
   *  Returns the value of TOTALGOOD on this object.
   * 
   * @return TOTALGOOD
   */
  public Integer getTOTALGOOD() {
    return TOTALGOOD;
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
   *  Method setTOTALPOSSJUNK.
   * 
   * @param value The new value of TOTALPOSSJUNK
   */
  public void setTOTALPOSSJUNK(Integer value) {
    this.TOTALPOSSJUNK = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of TOTALPOSSJUNK on this object.
   * 
   * @return TOTALPOSSJUNK
   */
  public Integer getTOTALPOSSJUNK() {
    return TOTALPOSSJUNK;
  }


  /**
   *  Returns the value of YY on this object.
   * 
   * @return YY
   */
  public Integer getYY() {
    return YY;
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
   *  Method setMM.
   * 
   * @param value The new value of MM
   */
  public void setMM(Integer value) {
    this.MM = value;
    this.dirty = true;
  }


  /**
   *  Method setYY.
   * 
   * @param value The new value of YY
   */
  public void setYY(Integer value) {
    this.YY = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of MM on this object.
   * 
   * @return MM
   */
  public Integer getMM() {
    return MM;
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
   * Clears the dirty status of this object. After calling this method, isDirty()
   *  will return false until a change is made to one of the fields of this vo.
   * 
   */
  public void setClean() {
    this.dirty = false;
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
   *  Method setTOTALGOOD.
   * 
   * @param value The new value of TOTALGOOD
   */
  public void setTOTALGOOD(Integer value) {
    this.TOTALGOOD = value;
    this.dirty = true;
  }


  /**
   *  Method setTOTALJUNK.
   * 
   * @param value The new value of TOTALJUNK
   */
  public void setTOTALJUNK(Integer value) {
    this.TOTALJUNK = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of TOTALJUNK on this object.
   * 
   * @return TOTALJUNK
   */
  public Integer getTOTALJUNK() {
    return TOTALJUNK;
  }

}
