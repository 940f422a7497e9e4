package com.velronia.sradef.client;

/**
 * This class allows us to create a list of NameValuePairs
 *
 */

public class NameValuePair2 {
  private String name;
  private String value;
  
  public NameValuePair2(String name, String value) {
    this.name = name;
    this.value = value;
  }
  
  public String getName() { return name; }
  public String getValue() { return value; }

  public void setValue(String value) { this.value = value; }
  public void setName(String name) { this.name = name; }
}
