/*
 * Plain mutable holder for one cloud backup profile: the user and profile it belongs to, the
 * bucket and display name it uses, a running count, a frequency, whether it is versioned and when
 * the last backup ran. The string constants are the XML element names that CloudableProfileHolder
 * writes and reads for each field. Changing one makes files saved earlier load that field as its
 * default.
 */
package com.velronia.syncrify.cloud;

/**
 * This class represents a single profile in the cloud: the profile of a user, the bucket it
 * is stored in and how often it is backed up.
 */
public class CloudableProfile
{
    static final String BUCKET_NAME_KEY = "bucketName";
    static final String CLOUD_FRIENDLY_NAME_KEY="cloudFriendlyName";
    static final String CURRENT_COUNT_KEY="currentCount";
    static final String FREQUENCY_KEY="frequency";
    static final String LAST_BACKUP_RAN_AT_KEY="lastBackupRanAt";
    static final String PROFILE_NAME_KEY="profileName";
    static final String USER_LOGIN_KEY="userLogin";
    static final String VERSIONED_KEY="versioned";

    private String bucketName;
    private String cloudFriendlyName;
    private int currentCount;
    private int frequency;
    /**
     * Saved as the decimal text of the long and read back as a long, defaulting to 0 when the
     * element is missing.
     */
    private long lastBackupRanAt;
    private String profileName;
    private String userLogin;
    /**
     * Written as "true" or "false"; on load it is true only when the stored text matches the
     * string it is compared with.
     */
    private boolean versioned;

    public void setUserLogin( String userLogin ) { this.userLogin = userLogin;}    
    public String getUserLogin(){ return userLogin;}
    

    public void setVersioned( boolean versioned ) { this.versioned = versioned;}    
    public boolean isVersioned() {return this.versioned;}
    
    public void setLastBackupRanAt( long time ) { lastBackupRanAt =  time;}
    public long getLastBackupRanAt() { return lastBackupRanAt; }
    
    public void setProfileName(String profileName)
    {
        this.profileName = profileName;
    }

    public String getProfileName(){ return profileName;}

    public void setBucketName(String bucketName)
    {
        this.bucketName = bucketName;
    }

    public String getBucketName()
    {
        return bucketName;
    }

    public void setCloudFriendlyName(String cloudFriendlyName)
    {
        this.cloudFriendlyName = cloudFriendlyName;
    }

    public String getCloudFriendlyName()
    {
        return cloudFriendlyName;
    }

    public void setCurrentCount(int currentCount)
    {
        this.currentCount = currentCount;
    }

    /**
     * Changes the count in memory only; CloudableProfileHolder.save must run before the new value
     * reaches the file.
     */
    public void incrementCurrentCount()
    {
        ++this.currentCount;
    }

    public int getCurrentCount()
    {
        return currentCount;
    }

    public void setFrequency(int frequency)
    {
        this.frequency = frequency;
    }

    public int getFrequency()
    {
        return frequency;
    }
}
