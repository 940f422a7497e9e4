package com.velronia.wefmanager.bean;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.RemoteConfig;
import com.velronia.sradef.config.AppConfig;

/**
 * Reads and manages info pertinent to the public IP
 *
 */
public class PublicIPHostBean {

    private String ip;
    private String fqdn;

    /**
     * Checks if the public URL is available
     * @return true URL is available
     */
    public boolean isPublicHostAvailable() {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        
        if (fqdn.equals(ip)) {
            return false;
        } else {
            return true;
        }
    }

    public String getIP() {
        return ip;
    }
    
    public PublicIPHostBean() {
        super();

        try {
            RemoteConfig rc = RemoteConfig.getInstance();
            ip = rc.getCurrentVersion();

            fqdn = AppConfig.getInstance().getStringValue("publicIPForUrl", rc.getLatestVersion());
        } catch (VelroniaException e) {
            ip = "";
            fqdn = "";
        }
    }

    public String getFQDN() {
        return fqdn;
    }
}
