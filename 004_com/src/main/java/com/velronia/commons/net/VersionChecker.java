package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.IOException;

public class VersionChecker {   
    /**
    * holds the singleton handle to an instance of a VersionChecker. 
    */
    private static VersionChecker instance       = null; 
    private String                latestVersion;                  // server stores the new version here
    private String                downloadUrl;                    // download URL for the new version
    private boolean               mandatory; 
    
    /**
    * Gets single instance of VersionChecker
    * @return      singleton instance of VersionChecker 
    * @exception   VelroniaException Thrown if the version information cannot be loaded. 
    */
    public static VersionChecker getInstance() throws VelroniaException {
        if (instance == null) instance = new VersionChecker();
        return instance;
    }

    /**
    * Returns the latest Version
    * @return      the latest version from server
    */
    public String getLatestVersion() {
        return latestVersion;
    }

    /** 
    * Allows the caller to check for update availablity
    * @return      true if update is available. 
    */
    public boolean isUpdateAvailable() {
        if (downloadUrl== null || downloadUrl.isEmpty() || downloadUrl.equals(latestVersion) ) {
            return false; 
        }
        return true;
    }

    private VersionChecker() throws VelroniaException {
        refresh();
    }

    /**
    * Returns the update download URL. 
    * @return the download URL
    */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
    * (re)loads version check from the server
    * @exception  VelroniaException an exception related to connecting to the server 
    */
    public void refresh() throws VelroniaException {
        try {
            HttpClient client  = new HttpClient();
            String     content = client.fetchTextWithTimeout(unnamed.h.k(""), 1000*30);
            XmlConfig  config  = new XmlConfig(content);
            if (!config.isLoaded()) {
                throw new VelroniaException(unnamed.h.k(""));
            }
            latestVersion = config.getValue("");
            downloadUrl   = config.getValue("");
            mandatory     = config.getValue(unnamed.h.k("")).equalsIgnoreCase(unnamed.h.k("")); 
        } catch (IOException e) {
            throw new VelroniaException(unnamed.h.k("")+e.getMessage(), e);
        }
    }

    /** 
    * Returns true if the Update is mandatory
    * @return true if update is mandatory, false otherwise. 
    */
    public boolean isMandatory() {
        return mandatory;
    }
}
