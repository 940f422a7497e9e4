package com.velronia.xeams.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOMAILLOG implements Serializable {

 //attributes
  protected String                MSGTYPE;

  protected Integer               LCID;

  protected Integer               org_LCID;

  protected String                SENDERIP;

  protected String                LOCALFILENAME;

  protected Integer               DATASIZE;

  protected Timestamp             DATEADDED;

  protected String                SUBJECT;

  protected Integer               PROFILEID;

  protected Integer               PROCESSINGTIME;

  protected Integer               SCORE;

  //Set when a field is modified, cleared by setClean()
  protected boolean dirty = false;


  /**
   *  Default constructor for this class.
   * 
   */
  public VOMAILLOG() {}


  /**
   *  Returns the value of SUBJECT on this object.
   * 
   * @return SUBJECT
   */
  public String getSUBJECT() {
    return SUBJECT;
  }


  /**
   *  Method setLOCALFILENAME.
   * 
   * @param value The new value of LOCALFILENAME
   */
  public void setLOCALFILENAME(String value) {
    this.LOCALFILENAME = value;
    this.dirty = true;
  }


  /**
   *  Method setSENDERIP.
   * 
   * @param value The new value of SENDERIP
   */
  public void setSENDERIP(String value) {
    this.SENDERIP = value;
    this.dirty = true;
  }


  /**
   *  Method setSUBJECT.
   * 
   * @param value The new value of SUBJECT
   */
  public void setSUBJECT(String value) {
    this.SUBJECT = value;
    this.dirty = true;
  }


  /**
   *  Method setLCID.
   * 
   * @param value The new value of LCID
   */
  public void setLCID(Integer value) {
    this.LCID = value;
    this.dirty = true;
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
   *  Method setSCORE.
   * 
   * @param value The new value of SCORE
   */
  public void setSCORE(Integer value) {
    this.SCORE = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of DATASIZE on this object.
   * 
   * @return DATASIZE
   */
  public Integer getDATASIZE() {
    return DATASIZE;
  }


  /**
   *  Method setPROCESSINGTIME.
   * 
   * @param value The new value of PROCESSINGTIME
   */
  public void setPROCESSINGTIME(Integer value) {
    this.PROCESSINGTIME = value;
    this.dirty = true;
  }


  /**
   *  Method setDATASIZE.
   * 
   * @param value The new value of DATASIZE
   */
  public void setDATASIZE(Integer value) {
    this.DATASIZE = value;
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
   *  Returns the value of PROFILEID on this object.
   * 
   * @return PROFILEID
   */
  public Integer getPROFILEID() {
    return PROFILEID;
  }


  /**
   *  Returns the value of LCID on this object.
   * 
   * @return LCID
   */
  public Integer getLCID() {
    return LCID;
  }


  /**
   *  Method setMSGTYPE.
   * 
   * @param value The new value of MSGTYPE
   */
  public void setMSGTYPE(String value) {
    this.MSGTYPE = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of SENDERIP on this object.
   * 
   * @return SENDERIP
   */
  public String getSENDERIP() {
    return SENDERIP;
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
   *  Returns the value of MSGTYPE on this object.
   * 
   * @return MSGTYPE
   */
  public String getMSGTYPE() {
    return MSGTYPE;
  }


  /**
   *  Returns the value of LOCALFILENAME on this object.
   * 
   * @return LOCALFILENAME
   */
  public String getLOCALFILENAME() {
    return LOCALFILENAME;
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
   *  Returns the value of DATEADDED on this object.
   * 
   * @return DATEADDED
   */
  public Timestamp getDATEADDED() {
    return DATEADDED;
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
   *  Returns the value of PROCESSINGTIME on this object.
   * 
   * @return PROCESSINGTIME
   */
  public Integer getPROCESSINGTIME() {
    return PROCESSINGTIME;
  }

}
