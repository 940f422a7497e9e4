package com.velronia.commons.util.net.imap.server;

/**
 * A very light weight data class used to map the search command of IMAP to
 * constants that my engine understands. The class is a bean like structure.
 * There are two constants to made the program more human readable.
 * <p>
 * Example: 
 * <pre>
 * SEARCH OR (SEARCH KEY1 VALUE1) (SEARCH KEY2 VALUE2)
 * </pre>
 * 
 */
class SearchCommandBean {

  /**
   * OR and AND are not referenced in this class; the OR choice itself is held in hasOr.
   */
  public static final int OR = 1;
  public static final int AND = 2; 
  
  /**
   * true when this key is combined with the next one by OR.
   */
  private boolean hasOr;
  private String searchKey;
  private boolean reverseResult;
  private String value;
  private String searchSubKey;
  
  /**
   * All fields start null or false until the setters are called.
   */
  public SearchCommandBean() {
    super();
  } 
  
  public void setHasOr (boolean hasOr) {
    this.hasOr = hasOr;
  }

  public boolean isHasOr () {
    return hasOr;
  }

  public void setSearchKey (String searchKey) {
    this.searchKey = searchKey;
  }

  public void setReverseResult (boolean reverseResult) {
    this.reverseResult = reverseResult;
  }

  public void setValue (String value) {
    this.value = value;
  }
  
  public void setSearchSubKey (String searchSubKey) {
    this.searchSubKey = searchSubKey;
  }

  /**
   * Returns the same flag as isHasOr; despite the name it is a boolean, true meaning OR.
   */
  public boolean getSearchType () {
    return hasOr;
  }

  public String getSearchKey () {
    return searchKey;
  }

  public boolean isReverseResult () {
    return reverseResult;
  }

  public String getValue () {
    return value;
  }
  
  public String getSearchSubKey () {
    return searchSubKey;
  }
}
