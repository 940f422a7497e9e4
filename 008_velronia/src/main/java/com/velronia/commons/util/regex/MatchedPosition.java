package com.velronia.commons.util.regex;

/**
 * This class represents the start and the end position of a string that was
 * matched by a regular expression<br>
 * Use
 * <li>
 * MatchingEngine to perform a specific search<br>
 * <li>
 * MatchedPosition to understand at which position the search result occurred in
 * the original text
 */
public class MatchedPosition {
  /**
   * Both positions stay -1 until a search sets them, so -1 in either field means no match was
   * recorded.
   */
  private int startPosition = -1;
  private int endPosition = -1;

  public int getEndPosition() {
    return endPosition;
  }

  public int getStartPosition() {
    return startPosition;
  }

  public void setEndPosition(int endPosition) {
    this.endPosition = endPosition;
  }

  public void setStartPosition(int startPosition) {
    this.startPosition = startPosition;
  }

  /** @return true when a search has set both positions */
  public boolean isValid() {
    return startPosition >= 0 && endPosition >= 0;
  }
}
