/*
 * Summarises one quick-share directory. The constructor validates the directory and loads its
 * metadata through DiagnosticsReport, keyed by the directory name. It then counts the files and
 * totals their size, leaving out syn_QSmeta.txt. The results sit in public fields, and getIcon and
 * getDirection read key.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.wefmanager.util.DiagnosticsReport;

import java.io.File;

import unnamed.StringDecoder;

public class QuickShareBean {
    public String key;
    public int numFiles;
    public String diskUsage;
    public String creator;
    public String expirationDate;
    private static final String importIcon = "glyphicon glyphicon-import";
    private static final String exportIcon = "glyphicon glyphicon-export";
    public String getIcon() {
        if (key.startsWith("")) {
            return exportIcon;
        } else {
            return importIcon;
        }
    }
    public String getDirection() {
        if (key.startsWith("")) {
            return StringDecoder.decode(""); // export = outbound
        } else {
            return StringDecoder.decode(""); // import = inbound
        }
    }
    /**
     * Three checks throw InvalidInputException in order: missing directory, not a directory, and
     * no metadata for its name.
     */
    public QuickShareBean(File dir) throws InvalidInputException {
        if (dir == null || !dir.exists()) {
            throw new InvalidInputException(StringDecoder.decode(""));
        }
        if (!dir.isDirectory()) {
            throw new InvalidInputException(StringDecoder.decode("") + dir.getAbsolutePath());
        }
        
        QsMeta qsMeta = DiagnosticsReport.getInstance().fetchMeta(dir.getName());
        if (qsMeta == null) {
            throw new InvalidInputException(StringDecoder.decode("") + dir.getName());
        }
        creator = qsMeta.getCreator();
        expirationDate = qsMeta.getExpirationDate();

        
        File files[] = dir.listFiles(); 
        // listFiles returns null on an I/O error. In that case numFiles stays 0 and diskUsage
        // stays null.
        if (files != null) {
            // Assumes syn_QSmeta.txt is among the entries. Example: the metadata file plus three
            // data files gives 4 - 1 = 3.
            numFiles = files.length - 1; // -1 for syn_QSmeta.txt
            long size = 0;
            for (File file : files) {
                if (!file.getName().equals("syn_QSmeta.txt")) {  // don't count metadata file
                    size += file.length();
                }
            }
            diskUsage = FileUtils.formatSize(size);
        }
        // key is assigned only after every check has passed, so an exception earlier leaves no
        // object at all.
        key = dir.getName(); 
    }
}
