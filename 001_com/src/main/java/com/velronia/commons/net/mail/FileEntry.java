/*
 * Plain holder that pairs a File with a label string; both fields start null and are stored and
 * returned exactly as given, with no checks.
 */
package com.velronia.commons.net.mail;

import java.io.File;

/**
 * Holds a file together with a label
 */
public class FileEntry {
    private File file;
    private String label;

    public File getFile() {
        return file;
    }
    
    public void setLabel(String lblParam) {
        this.label = lblParam;
    }
    
    public String getLabel() {
        return label;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
