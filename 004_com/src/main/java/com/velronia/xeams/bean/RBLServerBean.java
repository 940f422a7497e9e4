package com.velronia.xeams.bean;

/**
 * <p>
 * This interface defines the contract classes that must be able to provide information
 * about black hole servers
 * </p>
 *
 */

public interface RBLServerBean {

    public String isEnabledText();

    public boolean isEnabled();
    
    public boolean isIpReversed();
    
    public String getDescription();

    public String getResultIfBlackListed();
    
    public String getMsgIfFound();

    public int getScore();
    
    public boolean isFirstIPOnly();

    public String getFullName();
    
    public String getShortName();

    public String getLookupUrl();
    
    public String getDomain();
    
    public String getSiteUrl();

}
