/*
 * Holds a set of IP patterns and decides whether an address may connect. Local addresses are
 * always allowed, an empty set allows everything, and otherwise IpAddressUtils.matches must match
 * some pattern.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.net.IpAddressUtils;
import com.velronia.commons.util.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IpAllowList {
  
  /**
   * Protected and possibly nulled by subclasses, so the methods below treat null as empty.
   */
  protected Set<String> allowedPatterns = new HashSet<>();
  
  public boolean isAllowed (String ipAddress) {
    if (NetworkUtils.isLocalAddress(ipAddress)) {
      return true;
    }
    // With no patterns there is no restriction.
    if( allowedPatterns == null || allowedPatterns.size() == 0 ) {
      return true;
    }
    
    for (String mask : allowedPatterns) {
      if (IpAddressUtils.matches(ipAddress, mask)) {
        return true;
      }
    }
    return false;
    
  }
  
  public boolean addPattern(String pattern) {
    if (allowedPatterns == null) {
      allowedPatterns = new HashSet<>();
    }
    return allowedPatterns.add(pattern);
  }
  
  /**
   * Returns false for a null or empty list. Otherwise it returns true if the set holds any pattern
   * after adding, including patterns added earlier. For example, "a|b" adds two patterns.
   */
  public boolean addPatterns(String pipeSeparatedList) {
    if (pipeSeparatedList == null || pipeSeparatedList.isEmpty()) {
      return false;
    }
    List<String> list = FileUtil.splitToList(pipeSeparatedList, "|");
    allowedPatterns.addAll(list);
    if (allowedPatterns.size() > 0) {
      return true;
    }
    return false;
  }
  /**
   * Returns a sorted copy, which getPatternsAsString joins back with "|".
   */
  public List<String> getPatterns () {
    List<String> list = new ArrayList<>();
    if( allowedPatterns != null ) {
      list.addAll(allowedPatterns);
      Collections.sort(list);
    }
    return list;
  }
  public String getPatternsAsString() {
    return FileUtil.joinList(getPatterns(), "|");
  }
  
  public boolean removePattern(String iPPattern) {
    if (allowedPatterns == null) {
      return false;
    }
    return allowedPatterns.remove(iPPattern);
  }
}
