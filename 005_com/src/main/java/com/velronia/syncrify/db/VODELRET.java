/*
 * Holds the four values of one DELRET row for DaoDELRET to bind and fill. dirty is raised by each
 * setter and cleared by setClean, or by the DAO after a fetch, insert or post. org_ABSPATH is not
 * written here; DaoDELRET uses it as the key a row was read or last saved under. clone is a
 * shallow copy, so a copy shares the same mutable Timestamp objects, and changing one changes the
 * other.
 */
package com.velronia.syncrify.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VODELRET implements Serializable, Cloneable 
{
  protected boolean dirty = false;
  protected String ABSPATH;
  protected String org_ABSPATH;
  protected Timestamp INSERTIONDATE;
  protected Timestamp LASTMODIFIED;
  protected Integer NUMDAYSTORETAIN;

  /*************
  Setters
  ************/
  public void setABSPATH(String value)
  {
    ABSPATH = value;
    dirty = true;
  } 
  public void setINSERTIONDATE(java.sql.Timestamp value)
  {
    INSERTIONDATE = value;
    dirty = true;
  } 
  public void setLASTMODIFIED(java.sql.Timestamp value)
  {
    LASTMODIFIED = value;
    dirty = true;
  } 
  public void setNUMDAYSTORETAIN(Integer value)
  {
    NUMDAYSTORETAIN = value;
    dirty = true;
  } 

  /*************
  Getters
  ************/

  public boolean isDirty()
  {
    return dirty;
  } 
  public void setClean()
  {
    dirty = false;
  }

  @Override
  public Object clone() throws CloneNotSupportedException 
  {
    return super.clone();
  }

  public String getABSPATH()
  {
    return ABSPATH;
  } 
  public java.sql.Timestamp getINSERTIONDATE()
  {
    return INSERTIONDATE;
  } 
  public java.sql.Timestamp getLASTMODIFIED()
  {
    return LASTMODIFIED;
  } 
  public Integer getNUMDAYSTORETAIN()
  {
    return NUMDAYSTORETAIN;
  } 


}
