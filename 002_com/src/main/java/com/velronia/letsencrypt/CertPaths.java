/*
 * Holds a key file path and a certificate file path; both are set once by the constructor and only
 * read afterwards.
 */
package com.velronia.letsencrypt;

public class CertPaths {
    private String keyPath;
    private String certPath;
    
    public String getCertPath() {
        return certPath;
    }
    public CertPaths(String keyPath, String certPath) {
        this.keyPath = keyPath;
        this.certPath = certPath;
    }
    public String getKeyPath() {
        return keyPath;
    }
}
