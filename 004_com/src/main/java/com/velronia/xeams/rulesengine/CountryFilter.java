/*
 * Holds one country entry for filtering: a country code with an origin, a score and an all-IP
 * flag, filled through setters and read through the CountryFilterBean getters. Two CountryFilter
 * objects are equal when their codes match ignoring case. The display name is looked up from the
 * code, and only once the IP-country data has been loaded.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.ipcountry.IpCountryLookup;
import com.velronia.xeams.bean.CountryFilterBean;

public class CountryFilter implements CountryFilterBean {
   
  private String countryCode;
  
  private int origin;
  
  private boolean allIP;
  
  private int score;

  public void setScore(int score) {
    this.score = score;
  }

  @Override
  public int getOrigin() {
    return origin;
  }
  
  @Override
  public String getCountryCode() {
    return countryCode;
  }
  
  @Override
  public String getCountry() {
    // Without loaded lookup data the name falls back to "Unknown" instead of querying the lookup.
    if (!IpCountryLookup.isLoaded()) {
      return "Unknown";
    }
    return IpCountryLookup.getInstance().lookupValue(countryCode);
  }
  
  @Override
  public String toString() {
    return countryCode;
  }
  
  @Override
  public boolean equals(Object o) {
    if (o instanceof CountryFilter) {
      return (((CountryFilter)o).countryCode.equalsIgnoreCase(countryCode));
    }
    return true;
  }
  
  /* (non-Javadoc)
   * @see com.velronia.xeams.bean.CountryFilterBean#isAllIP()
   */
  @Override
  public boolean isAllIP() {
    return allIP;
  }
  
  @Override
  public int getScore() {
    return score;
  }
  

  public void setOrigin(int origin) {
    this.origin = origin;
  }
  
  public void setCountryCode(String country) {
    this.countryCode = country;
  }
  
  public void setAllIP(boolean allIP) {
    this.allIP = allIP;
  }

}
