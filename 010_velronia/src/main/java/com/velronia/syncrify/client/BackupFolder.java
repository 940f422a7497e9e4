package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.fileio.PathSeparatorConverter;

import java.io.File;

import unnamed.StringDecoder;

public class BackupFolder implements Comparable<BackupFolder> {
    
    private String rootPath;
    private String subPath;
    private String name;
    private boolean selected;
    private boolean recursive;
    private boolean hidden;
    private boolean useCache;
    private boolean processed;
    private String remoteRoot;
    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    public void setRemoteRoot(String remoteRoot) {
        this.remoteRoot = remoteRoot;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean equals(Object obj) {
        if (obj instanceof BackupFolder) {
            BackupFolder bb = (BackupFolder)obj;
            if (bb.rootPath.equals(this.rootPath) && bb.subPath.equals(this.subPath) && bb.name.equals(this.name))
                return true;
        }
        return false;
    }
    
    public String getNameOrEmpty() {
        return name == null ? "" : name;
    }
    
    public BackupFolder() {
        subPath = "";
        name = "";
        rootPath = "";
    }
    
    public String getRemoteRoot() {
        return this.remoteRoot;
    }

    
    /**
     * Returns the path of the given file relative to the root path.
     * e.g. rootpath={@code C:\files}, possible values are: 
     * <ul>
     * <li>C:\files\filex: Return "filex"</li>
     * <li>C:\files\abc\filex: Return "abc\filex"</li>
     * <li>C:\files: Return ""</li>
     * <li>D:\files\filex: Return null</li>
     * </ul>
     * @param file file to resolve against the root path
     * @return the relative path, or null if the file is not under the root path
     */
    public String relativePath(File file) {
        
        String rootPath = getRootPath();
        String path = file.getAbsolutePath();
        
        rootPath = PathSeparatorConverter.convertSeparators(rootPath);
        path = PathSeparatorConverter.convertSeparators(path);
        
        if (path.startsWith(rootPath)==false) {
            return null;
        }
        
        if (path.equals(rootPath) == true) {
            return "";
        }
        
        // Root path already ends with a separator
        if (rootPath.endsWith(FileUtil.FILE_SEPARATOR) == true) {
            return path.substring(rootPath.length());
        }
        
        return path.substring(rootPath.length()+1);
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Resolves a path against the root backup folder
     * @param relativePath
     * @return File for the relative path under the root backup folder
     */
    public File resolveFile(String relativePath) {
        return new File(rootPath, relativePath);
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * 
     * @return The rootPath.
     */
    public String getRootPath() {
        return rootPath;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public boolean isRecursive() {
        return recursive;
    }

    /**
     * 
     * @return Name of the folder. Can be null. 
     */
    public String getName() {
        return this.name;
    }

    public boolean isProcessed() {
        return this.processed;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * 
     * @param rootPath Path to the Folder
     * @param subPath Use this as a sub-path
     * @param name Name of the root folder. It can be null.
     */
    public BackupFolder(String rootPath, String subPath, String name) {
        this.rootPath = rootPath;
        this.subPath = subPath;
        this.name = name;
    }

    public String getKey() {
        return this.rootPath + StringDecoder.decode("") + this.subPath + StringDecoder.decode("") + this.name;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * 
     * @return Sub path for the folder
     */
    public String getSubPath() {
        return subPath;
    }

    /**
     * Orders backup folders by their root path; folders without a sub path get a prefix
     * @param folder
     * @return
     */
    public int compareTo(BackupFolder folder) {

        String root, buildRoot;
        if (subPath == null || subPath.length() == 0) {
            root = StringDecoder.decode("") + rootPath;
        } else {
            root = rootPath;
        }

        if (folder.subPath == null || folder.subPath.length() == 0) {
            buildRoot = StringDecoder.decode("") + folder.rootPath;
        } else {
            buildRoot = folder.rootPath;
        }

        return root.compareTo(buildRoot);
    }
}
