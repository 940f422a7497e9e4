/*
 * Keeps the list of cloud profiles in memory and mirrors it to an XML file in the configured
 * config folder. The constructor reads the file at once, so a new holder already holds whatever
 * was last saved. Callers then look up, add or remove profiles and call save, which rewrites the
 * whole file from the list. Lookups by user and profile name and counts by friendly name ignore
 * case, while lookup by bucket name and removal by friendly name compare exactly. Nothing is
 * written back until save is called.
 */
package com.velronia.syncrify.cloud;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the cloudable profiles, loaded from and saved to an XML file in the config folder.
 */
public class CloudableProfileHolder extends XmlConfigFile
{
    private static final String CLOUDABLE_PROFILE_TAG="CloudableProfile";
    private static final String CLOUDABLE_PROFILES_TAG="CloudableProfiles";
    private static final String CP_HOLDER_FILE_TAG="CPHolderFile";
    
    /**
     * Live list shared with callers through getProfiles; it starts empty and stays empty when the
     * file is missing or cannot be read.
     */
    private List<CloudableProfile> profiles;

    public CloudableProfileHolder()
    {
        profiles = new ArrayList<CloudableProfile>();
        // The boolean result is dropped, so a missing or unreadable file leaves the holder empty
        // with no error reaching the caller.
        loadProfiles();
    }
    
    /**
     * Tells whether a profile exists for this user/profile combination.
     */
    boolean hasProfile( String userLogin, String profileName )
    {
        // Uses the same case-insensitive match as findProfile.
        CloudableProfile cloudableProfile = findProfile( userLogin, profileName );
        if( cloudableProfile != null )
        {
            return true;
        }
        return false;
    }

    public CloudableProfile findByBucketName(String bucketName)
    {
        for( CloudableProfile cp : profiles )
        {
            // Exact, case-sensitive match; if several profiles share a bucket, the first in list
            // order is returned.
            if( cp.getBucketName().equals(bucketName ))
                return cp;
        }
        return null;
    }
    
    /**
     * Finds a profile by user login and profile name, ignoring case.
     * @param userLogin
     * @param profileName
     * @return A CloudableProfile associated with the given userLogin/profileName, or null
     */
    public CloudableProfile findProfile( String userLogin, String profileName )
    {
        for( CloudableProfile cp : profiles )
        {
            // Returns the first match, so with entries "Alice"/"Docs" and "alice"/"docs" the
            // earlier one wins.
            if( cp.getUserLogin().equalsIgnoreCase(userLogin) && cp.getProfileName().equalsIgnoreCase(profileName) )
            {
                return cp;
            }
        }
        return null;
    }

    public void addProfile( CloudableProfile cloudableProfile)
    {
        profiles.add(cloudableProfile);
    }

    public void removeByFriendlyName( String cloudFriendlyName)
    {
       // Walks from the end so that removing index i does not shift an entry not yet visited: for
       // [A, B, A], removing A deletes index 2, skips 1, then deletes 0. The comparison is
       // case-sensitive, unlike countByFriendlyName.
       for( int i=profiles.size()-1;i>=0;i--)
       {
           if( profiles.get(i).getCloudFriendlyName().equals(cloudFriendlyName))
               profiles.remove(i);
       }
    }

    public List<CloudableProfile> getProfiles()
    {
        // Returns the internal list itself, so changes made through it are what save writes.
        return profiles;
    }

    public boolean save()
    {
        // Builds a fresh document on each call and replaces the inherited one, so the file
        // reflects only the current list.
        document = createNewDocument();
        Node cpHolderFile = document.createElement(CP_HOLDER_FILE_TAG);
        document.appendChild(cpHolderFile);
        
        Node cloudableProfiles = document.createElement(CLOUDABLE_PROFILES_TAG);
        Iterator i = profiles.iterator();
        while(i.hasNext())
        {
            CloudableProfile cloudableProfile = (CloudableProfile)i.next();
            Element element = document.createElement(CLOUDABLE_PROFILE_TAG);
            addElementWithValue(element, CloudableProfile.BUCKET_NAME_KEY, cloudableProfile.getBucketName());
            addElementWithValue(element, CloudableProfile.CLOUD_FRIENDLY_NAME_KEY, cloudableProfile.getCloudFriendlyName());
            // Numbers and the versioned flag are written as their string forms through
            // concatenation, and loadProfiles parses them back.
            addElementWithValue(element, CloudableProfile.CURRENT_COUNT_KEY, ""+cloudableProfile.getCurrentCount());
            addElementWithValue(element, CloudableProfile.LAST_BACKUP_RAN_AT_KEY, ""+cloudableProfile.getLastBackupRanAt() );
            addElementWithValue(element, CloudableProfile.PROFILE_NAME_KEY, cloudableProfile.getProfileName());
            addElementWithValue(element, CloudableProfile.FREQUENCY_KEY, ""+cloudableProfile.getFrequency());
            addElementWithValue(element, CloudableProfile.USER_LOGIN_KEY, cloudableProfile.getUserLogin() );
            addElementWithValue(element, CloudableProfile.VERSIONED_KEY, ""+cloudableProfile.isVersioned() );
            cloudableProfiles.appendChild(element);
        }
        // The profiles element is attached once it is filled, giving the tree CPHolderFile, then
        // CloudableProfiles, then one CloudableProfile per entry.
        cpHolderFile.appendChild(cloudableProfiles);
        // Returns savePretty's result for the same file that loadProfiles reads.
        return savePretty(getConfigFile());
    }

    /**
     * Counts the profiles that use the given friendly name, ignoring case.
     * @param cloudFriendlyName
     * @return the number of matching profiles
     */
    int countByFriendlyName(String cloudFriendlyName)
    {
        int howMany = 0;
        Iterator i = profiles.iterator();
        while(i.hasNext())
        {
            CloudableProfile cloudableProfile = (CloudableProfile)i.next();
            // Case-insensitive, so two profiles named "Photos" and "photos" give a count of 2.
            if( cloudableProfile.getCloudFriendlyName().equalsIgnoreCase(cloudFriendlyName))
            {
                ++howMany;
            }
        }
        return howMany;
    }

    public File getConfigFile()
    {
        // The file name is fixed, so every holder reads and writes the same file under the config
        // folder.
        File file = new File( StaticConfig.getInstance().getConfigFolder(), unnamed.G.L(""));
        return file;
    }

    private boolean loadProfiles()
    {        
        File configFile = getConfigFile();        
        // A missing file is the normal first-run case: the list stays empty and nothing is logged.
        if( !configFile.exists() )
        {
            return false;
        }

        InputStream is;
        try
        {
            is = new BufferedInputStream( new FileInputStream( configFile ));
            if( !readConfig( is ) )
            {
                LoggingFW.log( 40000, this, unnamed.G.L("") );
                return false;
            }
            
            // List of CloudableProfile Entries            
            // For each entry, construct the corresponding Entry Object and add that to profiles
            Node cloudableProfiles = goDeepAndGetElementNode(CLOUDABLE_PROFILES_TAG, 2);        
            // Looks for the CloudableProfiles element that save places under the root; if it is
            // absent the load still succeeds with no profiles.
            if( cloudableProfiles != null )
            {        
                NodeList nodeList = cloudableProfiles.getChildNodes();
                for( int i=0;i<nodeList.getLength();i++)
                {
                    Node node = nodeList.item(i);
                    // Skips text and other non-element children, such as whitespace between
                    // entries.
                    if( node.getNodeType() != Node.ELEMENT_NODE )
                        continue;
              
                    // Create new CloudableProfile entry using the Node                            
                    CloudableProfile cloudableProfile = new CloudableProfile();                            
                    // Each missing field falls back to its default (empty text, 0, or "false" for
                    // versioned), so a partial entry still loads.
                    cloudableProfile.setBucketName( getEmbeddedNodeValue( node, CloudableProfile.BUCKET_NAME_KEY, "" ) );
                    cloudableProfile.setCloudFriendlyName( getEmbeddedNodeValue( node, CloudableProfile.CLOUD_FRIENDLY_NAME_KEY, "" ) );
                    cloudableProfile.setCurrentCount( getEmbeddedNodeValueInt( node, CloudableProfile.CURRENT_COUNT_KEY, 0 ) );
                    cloudableProfile.setLastBackupRanAt( getEmbeddedNodeValueLong( node, CloudableProfile.LAST_BACKUP_RAN_AT_KEY, 0 ) );
                    cloudableProfile.setProfileName( getEmbeddedNodeValue( node, CloudableProfile.PROFILE_NAME_KEY, "" ) );
                    cloudableProfile.setFrequency( getEmbeddedNodeValueInt( node, CloudableProfile.FREQUENCY_KEY, 0 ) );
                    cloudableProfile.setUserLogin( getEmbeddedNodeValue( node, CloudableProfile.USER_LOGIN_KEY, "" ) );
                    cloudableProfile.setVersioned( getEmbeddedNodeValue( node, CloudableProfile.VERSIONED_KEY, "false" ).equals(unnamed.G.L("")));
                    profiles.add(cloudableProfile);
                }
            }            
            
            is.close();
        }
        catch( IOException ioe)
        {
            // Failures to open or close the file are logged with its path and reported as false.
            LoggingFW.log(40000, this, unnamed.G.L("") + configFile + unnamed.G.L("") + ioe.getMessage() );
            return false;
        }
        return true;
    }
}
