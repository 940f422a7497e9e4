package com.velronia.commons.net.mail;

import java.io.File;

/**
 * Allows the user to save a name with a file
 */
public class FileNameHolder {

    private File file;
    private String name;

    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public void setName(String nm) {
        this.name = nm;
    }
}
