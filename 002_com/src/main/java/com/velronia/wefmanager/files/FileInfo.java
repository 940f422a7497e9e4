package com.velronia.wefmanager.files;

import com.velronia.wefmanager.branding.ServerStatus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FileInfo implements Comparable<FileInfo> {

    private String root = null; // The root path of the file share or server
    private boolean directory = false;
    private List<ServerStatus> children = new ArrayList<ServerStatus>();

    private String name;
    private String key;
    private boolean visible = false;
    private boolean writable = false;
    private long timestamp = 0;
    private boolean enabled;
    
    public FileInfo () {
    }
    
    public FileInfo(String name, String root, boolean directory, boolean isVisible, boolean isWritable, boolean enabled) {
        this.name = name;
        this.root = root;
        this.directory = directory;
        this.visible = isVisible;
        this.writable = isWritable;
        this.enabled = enabled;
        this.timestamp = System.currentTimeMillis();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isVisible() {
        return this.visible;
    }
    
    public void setWritable(boolean writable) {
        this.writable = writable;
    }
    
    public boolean isDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return The root path
     */
    public String getRoot() {
        return root;
    }
    
    public boolean isEnabled() { 
        return enabled;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public void setRoot(String root) {
        this.root = root;
    }

    /**
     * @return The key, URL encoded.   
     */
    public String getEncodedKey() {
        String encodedKey = resolveKey();
        try {
            encodedKey = URLEncoder.encode(encodedKey, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            ; // that's humanly impossible!
        }

        return encodedKey;
    }

    /**
     * Returns the key; when no key has been set, the name becomes the key.
     * 
     * @return The key of the given file or folder.
     */
    public String resolveKey() {
        if (key == null) {
            key = name;
            return name; 
        }
        return key;
    }
    
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }

    public int compareTo(FileInfo o) {

        if (o == null) {
            return 0;
        }
        return this.name.compareToIgnoreCase(o.name);
    }

    public boolean equals(Object o) {
        if (o instanceof FileInfo) {
            FileInfo fi = (FileInfo) o;
            return resolveKey().equals(fi.resolveKey());
        }
        return false;
    }
    
    public int getFlags() {
        int flags = 0;
        if (directory == true) {
            flags = flags | 0x1;
        }
        if (visible == true) {
            flags = flags | 0x10 | 0x4 | 0x20 | 0x8 | 0x2 | 0x40;
        }
        
        return flags;
    }
    
  public int getPosition() {
      return LicenseCatalog.getInstance().indexOfKey(key);
  }

    public boolean isWritable() {
        return writable;
    }

    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Returns a relative path to the given file. The returned path is the absolute path starting strictly after the root 
     * @param file
     * @return
     */
    public String relativePath(File file) {
        return file.getAbsolutePath().substring(root.length());
    }

    public List<ServerStatus> getChildren() {
        return children;
    }

    public void setDirectory(boolean isFolder) {
        this.directory = isFolder;
    }

    public void setTimestamp(long timestamp2) {
        this.timestamp = timestamp2;
    }

}
