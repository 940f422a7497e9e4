/*
 * Holds the fields of one ACTIVEFILES row; each setter marks the object dirty until setClean is
 * called. The org_ fields hold values separate from the current ones, and nothing in this class
 * writes them. clone makes a shallow copy, so the copy shares the same Integer and String objects.
 */
package com.velronia.syncrify.db;

import java.io.Serializable;

public class VOACTIVEFILES implements Serializable, Cloneable
{
  /**
   * Raised by every setter; setClean is the only method here that lowers it.
   */
  protected boolean dirty = false;
  protected Integer SEQNUM;
  protected Integer org_SEQNUM;
  protected Integer JOBNUMBER;
  protected Integer org_JOBNUMBER;
  protected String FILENAME;
  protected String org_FILENAME;
  protected Integer ACTION;


  /*************
  Setters
  ************/
  public void setSEQNUM(Integer value)
  {
    SEQNUM = value;
    dirty = true;
  } 

  public void setJOBNUMBER(Integer value)
  {
    JOBNUMBER = value;
    dirty = true;
  } 
  
   public void setFILENAME(String value)
  {
    FILENAME = value;
    dirty = true;
  } 
  
  public void setACTION( Integer value)
  {
    ACTION = value;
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

  public Integer getSEQNUM()
  {
    return SEQNUM;
  } 
  

  
   public String getFILENAME()
  {
    return FILENAME;
  } 

  public Integer getJOBNUMBER()
  {
    return JOBNUMBER;
  } 
    

  public Integer getACTION()
  {
    return ACTION;
  } 


}
