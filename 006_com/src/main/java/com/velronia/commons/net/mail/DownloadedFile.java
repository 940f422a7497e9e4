/*
 * Holds a File and a name through getters and setters; both stay null until set.
 */
package com.velronia.commons.net.mail;

import java.io.File;

public class DownloadedFile {

    private File file;
    private String name;

    public File getFile() { return file;  }
    public String getName() { return name;  }
    public void setName(String val){ name=val;}
    public void setFile(File val) {file = val;}
}
