/*
 * Mutable settings record for one blacklist server: full and short names, description, domain,
 * lookup and site URLs, the msgIfFound and resultIfBlackListed texts, a score, enabled,
 * firstIPOnly and ipReversed flags, a lookup mode and a timestamp. Plain setters and getters hold
 * the fields. copyFrom overwrites one instance with another's values, and equals compares a subset
 * of them. The lookup mode is range-checked only when read through getLookupMode, which folds any
 * value outside 1..4 back to 1.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.xeams.bean.RBLServerBean;

public class BlacklistServer implements RBLServerBean{
    private String description;
    private String domain;
    private String fullName;
    private String msgIfFound;
    private String resultIfBlackListed;
    private String shortName;
    private String lookupUrl;
    private boolean firstIPOnly = false;
    private String siteUrl;
    /**
     * Starts at 0, outside 1..4, so getLookupMode returns 1 for a new instance until a valid mode
     * is set.
     */
    private int lookupMode = 0;
	private int score;
    private boolean enabled = true;
    /**
     * Neither compared by equals nor copied by copyFrom, so a copy keeps its own timestamp.
     */
    private long timestamp;
    private boolean ipReversed;
    
    /**
     * Set the lookup mode of this RBL. See {@link #lookupMode}
     * @param lookupMode
     */
    public void setLookupMode(int lookupMode){
    	// Stored without a range check; a value such as 9 stays in the field until getLookupMode
    	// replaces it with 1.
    	this.lookupMode = lookupMode;
    }
    
    public String getDomain() {
        return domain;
    }
    
    public void setSiteUrl(String siteUrl){
    	this.siteUrl = siteUrl;
    }

    
    public String getDescription() {
        return description;
    }

    /**
     * Compares description, fullName, msgIfFound, resultIfBlackListed, the enabled, firstIPOnly
     * and ipReversed flags, score and the raw lookupMode field; domain, shortName, lookupUrl,
     * siteUrl and timestamp are ignored. The four strings of this instance must be non-null,
     * because equals is called on them directly. Since the raw field is compared, a server holding
     * 0 and one holding 1 are unequal until getLookupMode has normalized the first.
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof BlacklistServer))
            return false;
        BlacklistServer server = (BlacklistServer)obj;
        if(!description.equals(server.getDescription()))
            return false;
        if(enabled != server.isEnabled())
            return false;
        if(firstIPOnly != server.isFirstIPOnly())
            return false;
        if(!fullName.equals(server.getFullName()))
            return false;
        if(ipReversed != server.isIpReversed())
            return false;
        if(!msgIfFound.equals(server.getMsgIfFound()))
            return false;
        if(!resultIfBlackListed.equals(server.getResultIfBlackListed()))
            return false;
        if(score != server.getScore())
            return false;
        if ( lookupMode != server.lookupMode )
        	return false;
        else
            return true;
    }

    public int getScore()
    {
        return score;
    }
    
    public void setMsgIfFound(String s)
    {
        msgIfFound = s;
    }

    public long getTimestamp() {
        return timestamp;
    }

    
    public void setFullName(String s)
    {
        fullName = s;
    }

	public boolean isIpReversed() {
		return ipReversed;
	}

	public boolean isEnabled() {
		return enabled;
	}

    public void setIpReversed(boolean inverse)
    {
        ipReversed = inverse;
    }

    public String isEnabledText() {
    	
    	if ( enabled){
    		return unnamed.h.k("");    	
    	}
    	
    	return unnamed.h.k("");
    }
    public String getFullName()
    {
        return fullName;
    }

    public void setLookupUrl(String s)
    {
        lookupUrl = s;
    }

    /**
     * Overwrites every field except timestamp, sharing the source's String references. lookupMode
     * is read from the field rather than through getLookupMode, so an out-of-range mode is copied
     * as is.
     */
    public void copyFrom(BlacklistServer source)
    {

        description = source.getDescription();
        domain = source.getDomain();
        enabled = source.isEnabled();
        firstIPOnly = source.isFirstIPOnly();
        fullName = source.getFullName();
        ipReversed = source.isIpReversed();
        lookupUrl = source.getLookupUrl();
        msgIfFound = source.getMsgIfFound();
        resultIfBlackListed = source.getResultIfBlackListed();
        score = source.getScore();
        shortName = source.getShortName();
        siteUrl = source.getSiteUrl();
		lookupMode = source.lookupMode;
    }

    public void setShortName(String shortName) 
    {
        this.shortName = shortName;
    }

    public String getLookupUrl()
    {
        return lookupUrl;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

	/**
	 * The fallback is written back into the field, so reading the mode also changes it: a stored 7
	 * becomes 1, and later equals and copyFrom calls see 1.
	 */
	public int getLookupMode() {
		// Modes outside 1..4 fall back to 1
		if (lookupMode < FilterConstants.CONST_ONE || lookupMode > FilterConstants.CONST_FOUR ){
			lookupMode = FilterConstants.CONST_ONE;
		}
		return lookupMode;
	}

    public boolean isFirstIPOnly()
    {
        return firstIPOnly;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setResultIfBlackListed(String resultIfBlackListed) 
    {
        this.resultIfBlackListed = resultIfBlackListed;
    }

    public String getResultIfBlackListed()
    {
        return resultIfBlackListed;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setScore(int score)
    {
        this.score = score;
    }

    public void setFirstIPOnly(boolean firstIPOnly)
    {
        this.firstIPOnly = firstIPOnly;
    }

    public String getMsgIfFound()
    {
        return msgIfFound;
    }

    public String getSiteUrl()
    {
        return siteUrl;
    }
}
