package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * <p>Title: FileNoteHolder.java</p>
 * <p>Description: Use this class to return the notes saved with a file</p>
 */

public class FileNoteHolder implements Serializable {
  private String note;            // The actual note with the file
  private String author;          // Author of the note
  private long lastModifiedOn;
  private long createdOn;
  private boolean isHTML;         // Whether the note is in HTML format

  public long getLastModifiedOn() {
    return lastModifiedOn;
  }

  public long getCreatedOn() {
    return createdOn;
  }

  public String getNote() {
    return note;
  }

  // Setters


  public void setNote(String value) {
    note = value;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String value) {
    author = value;
  }

  public void setLastModifiedOn(long value) {
    lastModifiedOn = value;
  }

  public void setCreatedOn(long value) {
    createdOn = value;
  }

  public boolean isHTML() {
    return isHTML;
  }

  public void setHTML(boolean value) {
    isHTML = value;
  }
}
