/*
 * Turns one config line into three integers and a text, and reports failure through isValid rather
 * than through an exception from the constructor. parse splits the line with TokenHolder, insists
 * on exactly four tokens and converts the first, second and fourth with Integer.parseInt. main
 * feeds three sample lines through the constructor and prints either toString or the source
 * followed by a suffix.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;

/**
 * Parses and stores a config entry made of four elements: a number, a
 * number, a text and a number.
 */
public class ParsedConfigEntry {
	private int secondValue; 
	private String thirdText;
  private int fourthValue; 
	private boolean valid;
	private int firstValue;
	private String source; 
	
	public ParsedConfigEntry(String line) {
	  source = line; 
	  try {
	    parse();
    } catch (InvalidInputException e) {
      // Failures leave valid false. Fields parsed before the failing token keep their values, and
      // the rest keep their defaults.
      valid = false;
    }
	}
	
  public void parse() throws InvalidInputException {
    // Null or blank input is rejected before any tokenising, so the fields keep their defaults of
    // 0 and null.
    if (source == null || source.trim().length() == 0) {
      throw new InvalidInputException(unnamed.h.k(""));
    }
    
    String entry;
    int p = source.indexOf("");
    // Only a separator found after position 0 cuts the line. When it is at 0 or absent, the whole
    // source is tokenised.
    if (p > 0) {
      entry = source.substring(0, p);
    } else {
      entry = source;
    }
 
    TokenHolder delimitedList = new TokenHolder(entry, "");
    // Exactly four tokens are required. Three or five tokens fail here, before any field is
    // touched.
    if (delimitedList.size() != 4) {
      throw new InvalidInputException(new StringBuilder().append(unnamed.h.k("")).append(source).toString());
    }
    try {
      firstValue = Integer.parseInt(delimitedList.get(0));
      secondValue = Integer.parseInt(delimitedList.get(1));
      thirdText = delimitedList.get(2);
      fourthValue = Integer.parseInt(delimitedList.get(3));
      // valid is set only after all three integers convert, so a bad fourth token still leaves
      // valid false.
      valid = true;
    } catch (NumberFormatException ex) {
      throw new InvalidInputException(new StringBuilder().append(unnamed.h.k("")).append(source).toString());
    }
  }
  
  public static void main(String[] args) {
    String src = unnamed.h.k("");
    ParsedConfigEntry entry = new ParsedConfigEntry(src);
    if (entry.isValid()) {
      System.out.println(entry.toString());
    } else {
      System.out.println(new StringBuilder().append(src).append(unnamed.h.k("")).toString());
    }
    
    src = unnamed.h.k("");
    entry = new ParsedConfigEntry(src);
    if (entry.isValid()) {
      System.out.println(entry.toString());
    } else {
      System.out.println(new StringBuilder().append(src).append(unnamed.h.k("")).toString());
    }

    src = unnamed.h.k("");
    entry = new ParsedConfigEntry(src);
    if (entry.isValid()) {
      System.out.println(entry.toString());
    } else {
      System.out.println(new StringBuilder().append(src).append(unnamed.h.k("")).toString());
    }
  }

	/**
   * @return Returns the second.
   */
  public int getSecondValue() {
    return secondValue;
  }
  
  public int getFourthValue() {
    return fourthValue;
  }

  /**
   * @return Returns the valid.
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * @return Returns the first.
   */
  public int getFirstValue() {
    return firstValue;
  }

  /**
   * @return Returns the third.
   */
  public String getThirdText() {
    return thirdText;
  }
  
  @Override
  public String toString() {
    return new StringBuilder(unnamed.h.k("")).append(source).append(unnamed.h.k("")).append(thirdText).append(unnamed.h.k("")).append(firstValue).append(unnamed.h.k("")).append(fourthValue).append(unnamed.h.k("")).append(secondValue).toString();
  }


}
