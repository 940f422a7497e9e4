/*
 * Carries details of one certificate: the names and location are fixed at construction, while the
 * URL and the validity bounds are filled in later through setters.
 */
package com.velronia.letsencrypt;

import java.net.URL;

public class CertificateInfo {
    
    private String certName;
    private String hostName;
    private URL url;
    /**
     * No unit is enforced for notBefore and notAfter; both stay 0 until their setters are called.
     */
    private long notBefore;
    private long notAfter;
    private String location;
    
    public CertificateInfo(String certName, String hostName, String location) {
        this.certName=certName;
        this.hostName=hostName;
        this.location=location;
    }
    
    public void setNotBefore(long notBefore) {
        this.notBefore = notBefore;
    }
    
    public void setNotAfter(long notAfter) {
        this.notAfter = notAfter;
    }
    
    public long getNotAfter() {
        return notAfter;
    }
    
    public long getNotBefore() {
        return notBefore;
    }
    
    public String getLocation() {
        return location;
    }
    
    public void setUrl(URL url) {
        this.url=url;
    }
    
    public String getHostName() {
        return hostName;
    }
    
    public URL getUrl() {
        return url;
    }
    
    public String getCertName() {
        return certName;
    }
}
