/*
 * Extends ErrorCodeException with a category, a numeric code and optional source, severity and
 * detail values, and turns these into readable text in getDescription. The constructors fix
 * category and code, while source, severity and detail are set afterwards through setters, so they
 * must be set before getDescription is called to show up in its text. The constructors without a
 * code argument store code 0, which no case in getDescription handles, so those exceptions get the
 * default text.
 */
package com.velronia.mail.convert;

import com.velronia.crypto.ErrorCodeException;

import unnamed.StringDecoder;

/**
 * This is a derivation of the <code>ErrorCodeException</code>. It provides additional error codes for this package.
 */
public class MailException extends ErrorCodeException {

  public static final int ERROR_CODE_1001 = 1001;
  
  public static final int ERROR_CODE_1005 = 1005;
  
  public static final int ERROR_CODE_1006 = 1006;
  
  public static final int ERROR_CODE_1007 = 1007;
  
  public static final int ERROR_CODE_1008 = 1008;
    
  public static final int ERROR_CODE_1009 = 1009;

  public static final int ERROR_CODE_1010 = 1010;

  public static final int ERROR_CODE_1011 = 1011;
  public static final int ERROR_CODE_1002 = 1002;

  public static final int ERROR_CODE_1003 = 1003;
  public static final int ERROR_CODE_1004 = 1004;

  public static final int ERROR_CODE_1012 = 1012;

  public static final int ERROR_CODE_1013 = 1013;

  /**
   * Codes 0, 1 and 2 have no case of their own in getDescription and get the default text; 0 is
   * also the value stored by the constructors that take no code.
   */
  public static final int ERROR_CODE_02 = 0;
  public static final int ERROR_CODE_12 = 1;
  public static final int ERROR_CODE_22 = 2;

  public static final int ERROR_CODE_1014 = 1014;

  /**
   * Return user readable text.
   */
  public String getDescription() {

    StringBuffer sb = new StringBuffer();
    // Each case joins decoded fixed fragments with the values it needs; StringBuffer appends an
    // unset source or detail as the word null, and an unset severity appears as 0.
    switch (code) {

    case ERROR_CODE_1001:
      sb.append( StringDecoder.decode(""));
      sb.append( getMessage());
      break;
    case ERROR_CODE_1002:
      sb.append( StringDecoder.decode(""));
      break;

    case ERROR_CODE_1003:
      sb.append( getMessage());
      sb.append( StringDecoder.decode(""));
      break;

    case ERROR_CODE_1004:
      sb.append( StringDecoder.decode(""));
      sb.append( source);
      sb.append( StringDecoder.decode(""));
      sb.append( severity);
      sb.append( StringDecoder.decode(""));
      sb.append( severity);
      sb.append( StringDecoder.decode(""));
      break;

    case ERROR_CODE_1005:
      sb.append( StringDecoder.decode(""));
      sb.append( source);
      sb.append( StringDecoder.decode(""));
      sb.append( severity);
      sb.append( StringDecoder.decode(""));
      break;

    case ERROR_CODE_1006:
      sb.append( StringDecoder.decode(""));
      sb.append( source);
      sb.append( StringDecoder.decode(""));
      sb.append( severity);
      sb.append( StringDecoder.decode(""));
      break;

    case ERROR_CODE_1007:
      sb.append( StringDecoder.decode(""));
      sb.append( detail);
      break;

    case ERROR_CODE_1008:
      sb.append( StringDecoder.decode(""));
      sb.append( getMessage());
      break;

    case ERROR_CODE_1009:
      sb.append( StringDecoder.decode(""));
      sb.append( detail);
      sb.append( StringDecoder.decode(""));
      break;

    case ERROR_CODE_1010:
      sb.append( StringDecoder.decode(""));
      sb.append( detail);
      break;

    case ERROR_CODE_1011:
      sb.append( StringDecoder.decode(""));
      // getDetail returns the same detail field that the other cases read directly.
      sb.append( getDetail());
      sb.append( StringDecoder.decode(""));
      break;

    case ERROR_CODE_1012:
      // Returns detail alone, without fragments, so the result is null if setDetail was never
      // called.
      return detail;
    // Also reached by codes 1013, 1014 and 0 to 2, which all share this one fixed text.
    default:
      return StringDecoder.decode("");
    }
    return sb.toString();
  }

  public int getCategory() {
    return category;
  }

  public int getCode() {
    return code;
  }

  public MailException(String message, Throwable throwable) {
    super(message, throwable);
    category = 0;
    code = 0;
  }

  public MailException(String message) {
    super(message);
    category = 0;
    code = 0;
  }

  public MailException(int category, int code, String message,
      Throwable throwable) {
    super(message, throwable);
    this.category = category;
    this.code = code;
  }

  public MailException(int category, int code, String message) {
    super(message);
    this.category = category;
    this.code = code;
  }

  public MailException(int category, String message) {
    super(message);
    this.category = category;
    this.code = 0;
  }

  /**
   * Set the source of the error
   * @param string
   */
  public void setSource(String string) {
    source = string;
  }

  /**
   * Set the severity
   * @param i
   */
  public void setSeverity(int i) {
    severity = i;
  }

  /**
   * Category is stored and returned but never read by getDescription; only code chooses the text.
   */
  private int category;
  private int code;
  
  private String source;

  private int severity;

  private String detail;

  public int getSeverity() {
    return severity;
  }

  public String getDetail() {
    return detail;
  }
  /**
   * @param string
   */
  public void setDetail(String string) {
    detail = string;
  }

  public String getSource() {
    return source;
  }

}
