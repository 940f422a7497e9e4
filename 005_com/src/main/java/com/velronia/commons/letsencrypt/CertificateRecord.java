/*
 * Value holder for one certificate: domain, contact email and file path are fixed at construction,
 * while the dates and the URL are set afterwards.
 */
package com.velronia.commons.letsencrypt;

import java.net.URL;

/**
 * This class provides a record for a single Let's Encrypt certificate
 */
public class CertificateRecord {

    /**
     * Both dates are 0 until their setters run, and url stays null until setUrl is called.
     */
    private long expDate, regDate;
    private String domain, email;
    private URL url;
    private String certPath;

    /**
     * These three fields have no setters, so they cannot change after construction.
     */
    public CertificateRecord(String domain, String email, String certPath) {
        this.domain = domain;
        this.email = email;
        this.certPath = certPath;
    }

    public String getEmail() {
        return email;
    }
    
    public URL getUrl() {
        return url;
    }

    public long getRegDate() {
        return regDate;
    }

    public void setRegDate(long val) {
        this.regDate = val;
    }

    public long getExpDate() {
        return expDate;
    }

    public void setExpDate(long val) {
        this.expDate = val;
    }

    public void setUrl(URL val) {
        this.url = val;
    }

    public String getDomain() {
        return domain;
    }

    public String getCertPath() {
        return certPath;
    }



}
