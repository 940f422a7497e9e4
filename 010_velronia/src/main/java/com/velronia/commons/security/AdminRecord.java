/*
 * Plain holder for one admin account, whose fields AdminLoginStore in the same package reads and
 * writes directly.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.FileUtil;

import java.util.List;

public class AdminRecord  {
  String username;
  String password;
  int role;
  int level;
  String allowedIPs;
  long lastModified;
  
  /**
   * Equality compares user names exactly, with case.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof AdminRecord) {
      return ((AdminRecord) obj).username.equals(this.username);
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // The hash is taken from the password, not the name.
    return password.hashCode();
  }
  
  AdminRecord() {
  }
  
  @Override
  public String toString() {
    return username.toString();
  }
  
  /**
   * Splits the stored pipe-separated IP string into separate patterns.
   */
  List<String> getAllowedIpList(){
    return FileUtil.splitToList(allowedIPs, "|");
  }
  
}
