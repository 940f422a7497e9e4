package com.velronia.xeams.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOFINGERPRINT implements Serializable, Cloneable {

 //attributes
  protected Integer               BODY;

  protected Integer               MAXSCORE;

  protected Integer               MINSCORE;

  protected Integer               AVGSCORE;

  protected Integer               ATTACHMENTS;

  protected Integer               org_ATTACHMENTS;

  protected Integer               OCCURCOUNT;

  protected Integer               HTML;

  protected Integer               org_HTML;

  protected Integer               org_BODY;

  protected Integer               SUBJECT;

  protected Integer               org_SUBJECT;

  protected Timestamp             LASTMODIFIED;

  protected Timestamp             DATEADDED;

  //Set when a field is modified, cleared by setClean()
  protected boolean dirty = false;


  /**
   *  Default constructor for this class.
   * 
   */
  public VOFINGERPRINT() {}


  /**
   * Clears the dirty status of this object. After calling this method, isDirty()
   *  will return false until a change is made to one of the fields of this vo.
   * 
   */
  public void setClean() {
    this.dirty = false;
  }


  /**
   *  Method setSUBJECT.
   * 
   * @param value The new value of SUBJECT
   */
  public void setSUBJECT(Integer value) {
    this.SUBJECT = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of MINSCORE on this object.
   * 
   * @return MINSCORE
   */
  public Integer getMINSCORE() {
    return MINSCORE;
  }


  /**
   *  Method setLASTMODIFIED.
   * 
   * @param value The new value of LASTMODIFIED
   */
  public void setLASTMODIFIED(Timestamp value) {
    this.LASTMODIFIED = value;
    this.dirty = true;
  }


  /**
   *  Method setATTACHMENTS.
   * 
   * @param value The new value of ATTACHMENTS
   */
  public void setATTACHMENTS(Integer value) {
    this.ATTACHMENTS = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of SUBJECT on this object.
   * 
   * @return SUBJECT
   */
  public Integer getSUBJECT() {
    return this.SUBJECT;
  }


  /**
   *  Method setBODY.
   * 
   * @param value The new value of BODY
   */
  public void setBODY(Integer value) {
    this.BODY = value;
    this.dirty = true;
  }


  /**
   *  Method setHTML.
   * 
   * @param value The new value of HTML
   */
  public void setHTML(Integer value) {
    this.HTML = value;
    this.dirty = true;
  }


  /**
   *  Method setMAXSCORE.
   * 
   * @param value The new value of MAXSCORE
   */
  public void setMAXSCORE(Integer value) {
    this.MAXSCORE = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of AVGSCORE on this object.
   * 
   * @return AVGSCORE
   */
  public Integer getAVGSCORE() {
    return AVGSCORE;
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
   *  Returns the value of MAXSCORE on this object.
   * 
   * @return MAXSCORE
   */
  public Integer getMAXSCORE() {
    return MAXSCORE;
  }


  /**
   *  Returns the value of ATTACHMENTS on this object.
   * 
   * @return ATTACHMENTS
   */
  public Integer getATTACHMENTS() {
    return ATTACHMENTS;
  }


  /**
   *  Method setAVGSCORE.
   * 
   * @param value The new value of AVGSCORE
   */
  public void setAVGSCORE(Integer value) {
    this.AVGSCORE = value;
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
   *  Method setDATEADDED.
   * 
   * @param value The new value of DATEADDED
   */
  public void setDATEADDED(Timestamp value) {
    this.DATEADDED = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of BODY on this object.
   * 
   * @return BODY
   */
  public Integer getBODY() {
    return BODY;
  }


  /**
   *  Method setMINSCORE.
   * 
   * @param value The new value of MINSCORE
   */
  public void setMINSCORE(Integer value) {
    this.MINSCORE = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of HTML on this object.
   * 
   * @return HTML
   */
  public Integer getHTML() {
    return HTML;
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
   *  Method setOCCURCOUNT.
   * 
   * @param value The new value of OCCURCOUNT
   */
  public void setOCCURCOUNT(Integer value) {
    this.OCCURCOUNT = value;
    this.dirty = true;
  }


  /**
   *  Returns the value of OCCURCOUNT on this object.
   * 
   * @return OCCURCOUNT
   */
  public Integer getOCCURCOUNT() {
    return OCCURCOUNT;
  }


  /**
   *  Returns the value of LASTMODIFIED on this object.
   * 
   * @return LASTMODIFIED
   */
  public Timestamp getLASTMODIFIED() {
    return LASTMODIFIED;
  }

}
