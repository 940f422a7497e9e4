/*
 * Holds the comment attached to one file (author, text, creation and modification times and an
 * HTML flag) and moves it to and from an XML file through the inherited ConfigurationAdapter
 * methods. inflate fills the fields from a file read by readConfigFile and marks the holder valid.
 * save builds a new FileComment document from the fields and hands it to saveDocumentWithBackup.
 * Between the two, callers change the fields through the setters.
 */
package com.velronia.commons.service;

import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.w3c.dom.Node;

public class FileCommentHolder extends ConfigurationAdapter {
    private String author;

    private String comment;

    /**
     * Set when the object is built; inflate replaces it with the stored value, or 0 when the file
     * has none.
     */
    private long creationDate = System.currentTimeMillis();

    private boolean html;

    private long lastModified;

    private boolean valid = false;

    /**
     * A fresh holder counts as modified now and defaults to HTML; valid stays false until inflate
     * succeeds or setValid is called.
     */
    public FileCommentHolder() {
        lastModified = System.currentTimeMillis();
        html = true;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Returns false quietly for a missing file and logs at level 40000 for an unreadable one; on
     * success every field is overwritten. Absent timestamps become 0, and html is true only for
     * the exact text "true", so a stored "TRUE" reads as false.
     */
    public boolean inflate(File commentsFile) {
        if (!commentsFile.exists()) {
            return false;
        }
        if (readConfigFile(commentsFile) == false) {
            LoggingFW.log(40000, this, "Unable to read " + commentsFile.getAbsolutePath());
            return false;
        }
        author = getEmbeddedNodeValue("author");
        comment = getEmbeddedNodeValue("comment");
        creationDate = getEmbeddedNodeValueLong("creationDate", 0);
        lastModified = getEmbeddedNodeValueLong("lastModified", 0);
        html = getEmbeddedNodeValue("html", "true").equals("true");
        setValid(true);
        return true;
    }

    public boolean isHtml() {
        return html;
    }

    public boolean isValid() {
        return valid;
    }

    public void save(File commentsFile) {
        // Replaces the inherited document with an empty one, so whatever inflate loaded is not
        // reused.
        document = createNewDocument();
        Node rootNode = document.createElement("FileComment");
        document.appendChild(rootNode);

        Node aNode = document.createElement("author");
        aNode.appendChild(document.createCDATASection(author));
        rootNode.appendChild(extraPadding(2));
        rootNode.appendChild(aNode);

        aNode = document.createElement("comment");
        aNode.appendChild(document.createCDATASection(comment));
        rootNode.appendChild(extraPadding(2));
        rootNode.appendChild(aNode);

        aNode = document.createElement("creationDate");
        aNode.appendChild(document.createTextNode("" + creationDate));
        rootNode.appendChild(extraPadding(2));
        rootNode.appendChild(aNode);

        aNode = document.createElement("html");
        // Written as "true" or "false", the form inflate compares against.
        aNode.appendChild(document.createTextNode("" + html));
        rootNode.appendChild(extraPadding(2));
        rootNode.appendChild(aNode);

        aNode = document.createElement("lastModified");
        aNode.appendChild(document.createTextNode("" + lastModified));
        rootNode.appendChild(extraPadding(2));
        rootNode.appendChild(aNode);

        rootNode.appendChild(extraPadding(2));
        rootNode.appendChild(aNode);

        rootNode.appendChild(extraPadding(0));
        saveDocumentWithBackup(commentsFile.getAbsolutePath());
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public void setHtml(boolean html) {
        this.html = html;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
