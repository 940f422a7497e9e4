/*
 * Pairs a File with a name through plain getters and setters; both fields stay null until set.
 */
package com.velronia.commons.net.mail;

import java.io.File;

public class AttachmentEntry {
    private File   file;
    private String name;

    public String getName()            { return name;      }
    public void   setName(String name) { this.name = name; }

    public File   getFile()           { return file;      }
    public void   setFile(File file)  { this.file = file; }
}
