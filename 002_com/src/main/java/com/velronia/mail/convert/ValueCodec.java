package com.velronia.mail.convert;

/**
 * Implemented by clients wishing to implement a replacement pattern for incoming text.
 * 
 */

public interface ValueCodec {

  /** 
   * Turns the given text (the original) into something else.
   * 
   * @param text -- the original text. 
   */
  abstract public String decodeValue( String text);
  
  /**
   * Turns the given text into something else.
   * @param text
   */
  abstract public String encodeValue( String text);  
}
