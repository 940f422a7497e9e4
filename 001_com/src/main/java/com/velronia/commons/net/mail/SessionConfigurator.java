package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Include methods in this class to configure the mail session for various servers
 */
public class SessionConfigurator {
    
    public SessionConfigurator() {
        LoggingFW.log(20000, this, StringDecoder.revert(""));
    }
    
    /**
     * Override this method...
     * @param props
     */
    public void configure(Properties props) {
    }
}
