/*
 * Plain mutable holder for server connection settings and for share settings, with no validation
 * or other logic. Every field keeps its Java default (null, 0 or false) until its setter runs, and
 * the holder makes no connection itself, so connected and token are only what a caller stored.
 */
package com.velronia.wefmanager.client;

public class ServerSettings {

    //--------------------------------------
    // Data Members
    //--------------------------------------
    private String host;
    /**
     * No range check is made; it stays 0 until set.
     */
    private int port;
    private String domain;
    private String path;
    /**
     * Set only through setSecure, and nothing here derives it from the protocol or port.
     */
    private boolean secure;
    private boolean connected;
    private String token;
    private String protocol;
    /**
     * Kept in memory as a plain String for as long as the object lives.
     */
    private String password;

    public String getHost() {
        return host;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getToken() {
        return token;
    }

    public String getPassword() {
        return password;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getDomain() {
        return domain;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }


    // the share settings SettingsDialog fills in
    private String title;
    private String description;
    private String url;
    private String server;
    /**
     * Stays 0 until setDays is called.
     */
    private int days;
    private boolean firstType;
    private String note;
    private boolean optionSelected;

    /**
     * The share fields have setters only, so nothing in this class reads them back.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setFirstType(boolean firstType) {
        this.firstType = firstType;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOptionSelected(boolean optionSelected) {
        this.optionSelected = optionSelected;
    }
}
