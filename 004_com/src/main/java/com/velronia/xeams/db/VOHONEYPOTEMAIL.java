package com.velronia.xeams.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOHONEYPOTEMAIL implements Serializable {

 //attributes
  protected Integer               PROFILEID;

  protected Integer               HIP;

  protected Integer               org_HIP;

  protected String                EMAIL;

  protected Timestamp             DATEADDED;

  //Set when a field is modified, cleared by setClean()
  protected boolean dirty = false;


  /**
   *  Default constructor for this class.
   * 
   */
  public VOHONEYPOTEMAIL() {}


  /**
   *  Returns the value of EMAIL on this object.
   * 
   * @return EMAIL
   */
  public String getEMAIL() {
    return EMAIL;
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
   *  Method setHIP.
   * 
   * @param value The new value of HIP
   */
  public void setHIP(Integer value) {
    this.HIP = value;
    this.dirty = true;
  }


  /**
   *  Method setEMAIL.
   * 
   * @param value The new value of EMAIL
   */
  public void setEMAIL(String value) {
    this.EMAIL = value;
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
   * Clears the dirty status of this object. After calling this method, isDirty()
   *  will return false until a change is made to one of the fields of this vo.
   * 
   */
  public void setClean() {
    this.dirty = false;
  }


  /**
   *  Returns the value of HIP on this object.
   * 
   * @return HIP
   */
  public Integer getHIP() {
    return HIP;
  }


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
   *  Returns the value of DATEADDED on this object.
   * 
   * @return DATEADDED
   */
  public Timestamp getDATEADDED() {
    return DATEADDED;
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

}
