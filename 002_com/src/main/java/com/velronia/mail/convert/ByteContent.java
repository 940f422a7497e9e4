/*
 * Holds a byte payload with a MIME type string and an optional name; the String constructor stores
 * the text as its UTF-8 bytes.
 */
package com.velronia.mail.convert;

import java.nio.charset.StandardCharsets;

/**
 * This is a container for extracted content/MIME attachment, and its corresponding
 * encoding. 
 */
public class ByteContent  {

  public ByteContent( byte[] bytes, String mime) {
    content = bytes;
    encoding = mime;
  }

  public ByteContent( String text, String mime) {
    // Characters outside ASCII take several UTF-8 bytes, so the array can be longer than the text.
    content = text.getBytes(StandardCharsets.UTF_8);
    encoding = mime;
  }

  public ByteContent() {
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  public byte[] getContent() {
    return content;
  }
  
  public String getEncoding() {
    return encoding;
  }
  
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }

  private String name;
  private byte[] content;
  private String encoding;
}
