/*
 * Parses a line into a numeric rule id and a rule text, taken from its first two tokens. Any line
 * that is empty, cannot be tokenised or converted, or yields id 0 or empty text is rejected with
 * InvalidInputException.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.InvalidInputException;

import java.util.StringTokenizer;

class RuleEntry {
  
  long ruleId;

  String ruleText;

  RuleEntry(String lineToParse) throws InvalidInputException {
    if (lineToParse == null || lineToParse.length() == 0) {
      throw new InvalidInputException(unnamed.h.k(""));
    }
    StringTokenizer st = new StringTokenizer(lineToParse, "");
    try {
      ruleId = Long.parseLong(st.nextToken());
      ruleText = st.nextToken();
    } catch (Exception ex) {
      // Covers both a non-numeric id and a missing second token, which arrives as
      // NoSuchElementException, and keeps the original exception as the cause.
      throw new InvalidInputException(new StringBuilder().append(unnamed.h.k("")).append(lineToParse).append(unnamed.h.k("")).append(ex.getMessage()).toString(), ex);
    }
    if (ruleId != 0l && ruleText.length() != 0) {
      // Good
    } else {
      throw new InvalidInputException(new StringBuilder().append(unnamed.h.k("")).append(lineToParse).append(unnamed.h.k("")).toString());
    }
  }
  
  @Override
  public String toString() {
    return ruleId + "" + ruleText;
  }



}
