/*
 * Supplies the settings a certificate request needs; the web root path is the only one that can be
 * changed.
 */
package com.velronia.letsencrypt;

public interface LetsEncryptConfig {
    public String getDomainName();
    public String getEmail();
    public String getWebRootPath();
    public String getChallengeType();
    public String getKeyFilePath();
    public String getAcmeServerUrl();
    public void setWebRootPath(String webRootPath);
}
