package com.velronia.commons.util.net.telnet;

/**
 * This exception is thrown while parsing the sub-negotiation content
 */
public class InvalidTelnetOptionException extends Exception {
  private int optionCode = -1;
  private String msg;
  
  public InvalidTelnetOptionException (String message, int optcode){
    this.optionCode = optcode;
    this.msg = message;
  }
  
  /**
   * Appends the option code, so ("Bad option", 24) reads "Bad option: 24".
   */
  public String getMessage (){
    return msg + ": " + optionCode;
  }
  
}
