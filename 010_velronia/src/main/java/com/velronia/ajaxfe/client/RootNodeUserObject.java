/*
 * Describes a root node by its name, search starting path and one of two type constants.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class RootNodeUserObject implements Serializable {

  /**
   * 둘중하나 
   */
  public static final int NT_MOUNTING_POINT = 1;
  public static final int NT_CUSTOM = 2;
  
  public String nodeName;
  public String searchStartingPath;
  /**
   * New objects default to the mounting-point type.
   */
  public int nodeType = NT_MOUNTING_POINT;


}
