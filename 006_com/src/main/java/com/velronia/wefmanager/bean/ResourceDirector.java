package com.velronia.wefmanager.bean;

import unnamed.StringDecoder;

/**
 * Returns the URL to the various components of the software (such as Apache Tomcat) that is needed to be
 * downloaded as part of installation.
 */
public class ResourceDirector {

    private static ResourceDirector instance = null;

    /**
     * @return instance of ResourceDirector
     */
    public static ResourceDirector getInstance() {
        if (instance == null) {
            instance = new ResourceDirector();
        }
        return instance;
    }

    /**
     * Returns the URL of the vendor machine that hosts files to be downloaded, including the path.
     * 
     * @param secure when true <code>https</code> is used. When false, <code>http</code> is used
     * @return the URL
     */
    public String getVendorUrlAndPath(boolean secure) {
        return  getVendorUrlHost(secure) + StringDecoder.decode("");
    }

    /**
     * Returns the URL of the vendor machine that hosts files to be downloaded.
     * 
     * @param secure when true <code>https</code> is used. When false, <code>http</code> is used
     * @return the URL
     */
    public String getVendorUrlHost(boolean secure) {
        if (secure) {
            return StringDecoder.decode("");
        } else {
            return StringDecoder.decode("");
        }
    }

    /**
     * @return the URL of the resource file that is to be downloaded
     */
    public String getResourceDownloadUrl() {
        return getVendorUrlHost(false) + StringDecoder.decode("");
    }

    private ResourceDirector() {
        super();
    }
}
