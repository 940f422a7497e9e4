/*
 * Collects the files picked for a pending cut or copy, along with a flag saying which of the two
 * it is and the moment it was created. Files are appended one at a time. Their names can be read
 * back either comma-separated or one per line with CRLF breaks.
 */
package com.velronia.ajaxfe.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CopyFileHolder {
    /**
     * Keeps insertion order and duplicates, and the getter hands out this same list rather than a
     * copy.
     */
    private List<File> sourceFiles;
    private boolean forCopy;

    public void addASourceFile(File sourceFile) {
        sourceFiles.add(sourceFile);
    }

    public List<File> getSourceFileNames() {
        return sourceFiles;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // An empty list yields an empty string; for a.txt and b.txt the result is "a.txt, b.txt".
        for (int i = 0; i < sourceFiles.size(); i++) {
            if (i == 0) {
                sb.append(sourceFiles.get(i).getName());
            } else {
                sb.append(", ").append(sourceFiles.get(i).getName());
            }
        }
        return sb.toString();
    }

    public String getSourceFileNamesOnePerLine() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sourceFiles.size(); i++) {
            if (i == 0) {
                sb.append(sourceFiles.get(i).getName());
            } else {
                sb.append("\r\n").append(sourceFiles.get(i).getName());
            }
        }
        return sb.toString();
    }

    public CopyFileHolder(boolean isCopy) {
        super();
        this.forCopy = isCopy;
        // Save the creation date
        this.creationDate = System.currentTimeMillis();
        sourceFiles = new ArrayList<File>();
    }

    private long creationDate;

    public long getCreationDate() {
        return creationDate;
    }

    public boolean isForCopy() {
        return forCopy;
    }

}
