/*
 * Carries a file note between server and GWT client: the note text, a flag for whether it is HTML,
 * the author and two long timestamps, each with its own accessor.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileNoteHolder implements Serializable {

    /**
     * Both timestamps stay 0 until set, and nothing here keeps lastModifiedOn at or after
     * createdOn.
     */
    private long lastModifiedOn;
    private String note;
    private long createdOn;
    private boolean isHTML;
    private String author;

    public long getLastModifiedOn() {
        return lastModifiedOn;
    }

    public String getAuthor() {
        return author;
    }

    public void setLastModifiedOn(long lastModifiedOn) {
        this.lastModifiedOn = lastModifiedOn;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setHTML(boolean isHTML) {
        this.isHTML = isHTML;
    }

    public boolean isHTML() {
        return isHTML;
    }

    public String getNote() {
        return note;
    }

    public long getCreatedOn() {
        return createdOn;
    }

}
