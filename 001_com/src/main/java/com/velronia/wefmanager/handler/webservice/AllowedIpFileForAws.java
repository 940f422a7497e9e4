/*
 * Lazily created singleton word list, read from a file in the config folder, that decides whether
 * a client IP is allowed. isIpAllowed returns false when the file is absent. Otherwise it
 * refreshes the data through readIfNecessary and tests each entry as a pattern with
 * IpAddressUtil.matchesPattern, stopping at the first match.
 */
package com.velronia.wefmanager.handler.webservice;

import com.velronia.commons.util.FileWordList;
import com.velronia.commons.util.net.IpAddressUtil;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Represents the file used to provide list of IP addresses allowed access when
 * running on AWS.
 * 
 */
public class AllowedIpFileForAws extends FileWordList {

    @Override
    protected String getFileDescription() {
        return StringDecoder.decode("") ;
    }

    private static AllowedIpFileForAws instance = null ;
    private AllowedIpFileForAws() {
        super( false, false, false ) ;
        
    }
    public static AllowedIpFileForAws getInstance() {
        if( instance == null ) {
            instance = new AllowedIpFileForAws() ;
        }
        return instance ;
    }

    public boolean isIpAllowed(String ip ) {
        // With no file, no IP is allowed, and nothing is read.
        if( !getFile().exists() ) {
            return false ;
        }
        readIfNecessary() ;
        // An IP matching no entry, or an empty list, falls through to false.
        for( String s : getData(false)) {
            if( IpAddressUtil.matchesPattern(ip, s) ) {
                return true ;
            }
        }
        return false ;
    }

    @Override
    protected File getFile() {

        File f = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("") ) ;
        return f ;
    }

}
