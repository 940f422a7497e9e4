/*
 * Declares what a certificate client offers: taking a config, reading cached properties and
 * certificate info, requesting a certificate from two CSR strings, and renewing.
 */
package com.velronia.letsencrypt;

import java.io.File;
import java.net.URI;
import java.util.Properties;

public interface LetsEncryptClient {
 
    public CertificateInfo getCertificateInfo() throws LetsEncryptException;
    /**
     * Has the same signature as LetsEncryptManager.requestCertificate, which takes the CSR texts
     * and returns the certificate file.
     */
    public File requestCertificate(String keyDescription, String csrA, String csrB) throws LetsEncryptException;
    public URI getServerUri() throws LetsEncryptException;
    public Properties getProperties();
    public CertPaths getCertPaths() throws LetsEncryptException;
    public Properties getProperties(boolean load);
    public void setConfig(LetsEncryptConfig config) throws LetsEncryptException;
    public CertificateInfo loadCertificateInfo() throws LetsEncryptException;
    public void renewCertificate() throws LetsEncryptException;
}
