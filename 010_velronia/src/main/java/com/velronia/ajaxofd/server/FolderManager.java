/*
 * Lists the filesystem roots, and the plain files or subdirectories directly inside a given path,
 * returning the names as string arrays. getFileNames and getFolderNames follow the same steps. A
 * null path is logged and answered with a one-element array holding an empty string. A path that
 * permissionManager.isHalaal rejects, or that does not exist, yields null. Otherwise the entries
 * are filtered by type and sorted case-insensitively. The one instance from getInstance holds the
 * permission manager, and setPermissionManager changes it for every later call; getRootNames does
 * no permission check.
 */
package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileFilterRules;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * A helper class to manage the folder operations
 *
 */
public class FolderManager {

    /**
     * Checked before any path is listed.
     */
    private PermissionManager permissionManager = new DefaultPermissionManager();
    private static FolderManager instance = null;

    /**
     * Returns a list of root folders
     */
    public String[] getRootNames(HttpServletRequest request) {
        File [] files = File.listRoots();
        String [] response = new String[files.length];
        for( int i=0; i<files.length; i++){
            response[i] = files[i].getAbsolutePath();
        }
        return response;
    }
    private FolderManager() {
    }

    /**
     * Returns the list of the files in the given folder name
     * 
     * @param filter An optional filter to filter only files with certain pattern. Send null to include all files
     */
    public String[] getFileNames(HttpServletRequest request, String path, String filter) {

        if (path == null) {
            LoggingFW.log(30000, this,
                    StringDecoder.decode(""));
            // Unlike a rejected or missing path, which gives null, a null path gives this non-null
            // array.
            return new String[] { "" };
        }

        if (!this.permissionManager.isHalaal(request, path)) {
            return null;
        }

        File f = new File(path);
        if (f.exists()) {
            List<String> list = new ArrayList<String>();
            File[] files = null;
            // A non-empty filter becomes a single include rule with regex mode switched on; a null
            // or empty filter lists every entry.
            if (filter != null && filter.length() > 0) {
                FileFilterRules  fileFilterRules = new FileFilterRules();
                fileFilterRules.addInclude(filter);
                fileFilterRules.setRegexMode(true);
                
                files = f.listFiles(fileFilterRules);
            } else {
                files = f.listFiles();
            }
            // listFiles returns null when f is not a directory or on an I/O error; the list then
            // stays empty and an empty array is returned.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Only regular files are kept; directories are reported by getFolderNames.
                    if (files[i].isFile()) {
                        list.add(files[i].getName());
                    }
                }
                // Case-insensitive order, for example "b.txt", "A.txt", "c.txt" becomes "A.txt",
                // "b.txt", "c.txt".
                Collections.sort(list, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareToIgnoreCase(o2);
                    }
                });
            }
            return list.toArray(new String[0]);
        }
        // Reached only when the path does not exist.
        return null;

    }

    /**
     * Returns the folder names for the given folder path
     */
    public String[] getFolderNames(HttpServletRequest request, String path) {

        if (path == null) {
            LoggingFW.log(30000, this,
                    StringDecoder.decode(""));
            return new String[] { "" };
        }

        if (!this.permissionManager.isHalaal(request, path)) {
            return null;
        }

        File f = new File(path);
        if (f.exists()) {
            List<String> list = new ArrayList<String>();
            File[] files = f.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Only directories are kept, sorted the same way as file names.
                    if (files[i].isDirectory()) {
                        list.add(files[i].getName());
                    }
                }
                Collections.sort(list, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareToIgnoreCase(o2);
                    }
                });
            }
            return list.toArray(new String[0]);
        }
        return null;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * The instance is created on the first call, and later calls return the same object.
     */
    public static FolderManager getInstance() {
        if (instance == null) {
            instance = new FolderManager();
        }
        return instance;
    }

}
