/*
 * Describes one file or folder entry for mobile pages through plain getters and setters, and
 * computes an image source on request: files ask WefFileManagerServer for an image path, while
 * folders get a fixed decoded value.
 */
package com.velronia.wefmanager.bean;

import com.velronia.wefmanager.server.WefFileManagerServer;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Represents a file or a folder
 */
public class FileFolderHolder4MobileDevices {
    private boolean file;
    private String path;
    private String name;

    public FileFolderHolder4MobileDevices() {
    }
    
    /**
     * The File is built from name, not path, so a bare name resolves against the process working
     * directory. A new WefFileManagerServer is created on every call, and the second argument is
     * always 1.
     */
    public String getImageSrc() {
        if (file){
            File f = new File(name);
            WefFileManagerServer wefFileManagerServer = new WefFileManagerServer();
            String imagePath = wefFileManagerServer.getImagePath(f, 1);
            return imagePath;
        }else{
            return StringDecoder.decode("");
        }
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public void setFile(boolean file) {
        this.file = file;
    }
    
    public boolean isFile() {
        return file;
    }
    
    public String getName() {
        return name;
    }
    
    public String getPath() {
        return path;
    }

}
