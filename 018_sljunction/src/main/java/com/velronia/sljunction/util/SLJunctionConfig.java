/*
 * Holds the server's settings in one lazily created instance, filled from the XML file through the
 * adapter on first request. If that first read fails, the server logs and exits with status 0.
 * refresh reloads into the same instance and reports failure instead of exiting. saveConfig writes
 * the current values back through the adapter.
 */
package com.velronia.sljunction.util;

import com.velronia.commons.util.logging.LoggingFW;

public class SLJunctionConfig {
    private String adminPassword;
    private boolean logSaved;
    private int rmiCallbackPort;
    private int rmiPort;
    private int syslogPort;

    private static SLJunctionConfig singleton = null;
    
    private int webServerPort;

    private SLJunctionConfig(boolean readConfig) {
        if (readConfig) {
            // Read all the configurations from the XML file
            SLJunctionConfigAdapter sma = new SLJunctionConfigAdapter();
            // The adapter returns false when the file is missing, cannot be parsed, or a value
            // cannot be copied.
            if (!sma.readMailJunctionConfig(this)) {
                LoggingFW.log(50000, this, "Could not read Mail Junctions's configuration file. Server will now exit");
                System.exit(0);
            }            
        }
    }

    public String getAdminPassword() {
        
        // A null or empty password is replaced by a built-in default and stored, so a later save
        // writes that default.
        if (adminPassword == null || adminPassword.length() == 0) {
            adminPassword = "letmein";
        }
        return adminPassword;
    }

    /**
     * Synchronized so concurrent first calls build and read the file only once.
     */
    public static synchronized SLJunctionConfig getInstance() {
        if (singleton == null) {
            singleton = new SLJunctionConfig(true);
        }
        return singleton;
    }

    public int getRmiCallbackPort() {
        return rmiCallbackPort;
    }

    public int getRmiPort() {
        return rmiPort;
    }

    public int getSyslogPort() {
        return syslogPort;
    }

    public int getWebServerPort() {
        return webServerPort;
    }

    public boolean isLogSaved() {
        return logSaved;
    }

    public boolean refresh() {
        // Read all the configurations from the XML file
        SLJunctionConfigAdapter sma = new SLJunctionConfigAdapter();
        // On failure, setters the adapter already ran keep their new values, so the instance can
        // be partly updated.
        if (!sma.readMailJunctionConfig(this)) {
            return false;
        }
        return true;
    }

    public boolean saveConfig() {
        // Save all the configurations to the XML file
        SLJunctionConfigAdapter sma = new SLJunctionConfigAdapter();
        return sma.saveMailJunctionConfig(this);
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public void setLogSaved(boolean logSaved) {
        this.logSaved = logSaved;
    }

    public void setRmiCallbackPort(int rmiCallbackPort) {
        this.rmiCallbackPort = rmiCallbackPort;
    }

    public void setRmiPort(int rmiPort) {
        this.rmiPort = rmiPort;
    }

    public void setSyslogPort(int syslogPort) {
        this.syslogPort = syslogPort;
    }

    public void setWebServerPort(int webServerPort) {
        this.webServerPort = webServerPort;
    }


}
