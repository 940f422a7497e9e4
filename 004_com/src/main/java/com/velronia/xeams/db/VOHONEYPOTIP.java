package com.velronia.xeams.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOHONEYPOTIP implements Serializable {

 //attributes
  protected String                IPADDRESS;

  protected Integer               HIP;

  protected Integer               org_HIP;

  protected Timestamp             LASTUPDATED;

  protected Integer               SCORE;

  protected String                REASON;

  protected Integer               PROFILEID;

  //Set when a field is modified, cleared by setClean()
  protected boolean dirty = false;


  /**
   *  Default constructor for this class.
   * 
   */
  public VOHONEYPOTIP() {}


  /**
   *  Returns the value of HIP on this object.
   * 
   * @return HIP
   */
  public Integer getHIP() {
    return HIP;
  }


  /**
   *  Returns the value of LASTUPDATED on this object.
   * 
   * @return LASTUPDATED
   */
  public Timestamp getLASTUPDATED() {
    return LASTUPDATED;
  }


  /**
   *  Returns the value of SCORE on this object.
   * 
   * @return SCORE
   */
  public Integer getSCORE() {
    return SCORE;
  }


  /**
   *  Returns the value of IPADDRESS on this object.
   * 
   * @return IPADDRESS
   */
  public String getIPADDRESS() {
    return IPADDRESS;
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
   *  Returns the value of REASON on this object.
   * 
   * @return REASON
   */
  public String getREASON() {
    return REASON;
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
   *  Method setSCORE.
   * 
   * @param value The new value of SCORE
   */
  public void setSCORE(Integer value) {
    this.SCORE = value;
    this.dirty = true;
  }


  /**
   *  Method setLASTUPDATED.
   * 
   * @param value The new value of LASTUPDATED
   */
  public void setLASTUPDATED(Timestamp value) {
    this.LASTUPDATED = value;
    this.dirty = true;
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
   *  Method setIPADDRESS.
   * 
   * @param value The new value of IPADDRESS
   */
  public void setIPADDRESS(String value) {
    this.IPADDRESS = value;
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
   *  Method setREASON.
   * 
   * @param value The new value of REASON
   */
  public void setREASON(String value) {
    this.REASON = value;
    this.dirty = true;
  }

}
