package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.contract.DownloadListener;
import com.velronia.xeams.rulesengine.FilterSynchronizer;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.connector.ProfileSelectorRegistry;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Version management and update utility. Contains references and methods
 * to assist in the process of deploying up to date versions of this software.
 */
public class UpdateManager {
    
    /** Formatted version number which identifies major release */

    public static final String version = "9.1";

    private static final String className = "com.velronia.xeams.util.b";

    /** Filename for the jar for Xeams */

    public final String xeamsJar = "Xeams.jar";                     

    /**
     * Filename for the jar for Control Panel
     */
    public final String controlPanelJar = "ControlPanel.jar";

    /** Filename for the jar which has common code */

    public final String commonsJar = "VelroniaCommon.jar";       

    /** Filename for the jar for Pop-Xeams */

    public final String popXeamsJar = "PopXeams.jar";               

    /** Filename for the zipfile containing the webfront. */

    public final String webfrontZip = "webfront.zip";               

    /** Filename for the configuration/profile file */

    public final String profileFile = "Profile_99.xml";             

    // one revision number per component

    /** Revision number shared by all components */

    public static final int baseId = FileIntReader.getInstance().readAndDeleteValue(6312);

    /**
     * Revision number for the Xeams jar
     */
    public final int xeamsId = baseId;                          

    /**
     * Revision number for the Control Panel jar
     */
    public final int controlPanelId = baseId;              

    /**
     * Revision number for the Velronia Common jar
     */
    public final int commonsId = baseId;                   

    /**
     * Revision number for the Pop-Xeams jar
     */
    public final int popXeamsId = baseId;                     

    /**
     * Revision number for the webfront zip
     */
    public final int webfrontId = baseId;

    // different kind of components

    /**
     * Kind of component number for a jar
     */
    public final int kindJar = 1;                           

    /**
     * Kind of component number for a data
     */
    public final int kindData = 2;                          

    // location of configuration files

    private static final String configPath = AppConfig.getConfigPath() + StringDecoder.decode("");

    /** The folder into which new components are to be downloaded into */

    public static final String patchDir = "patches";

    // control file fields which specify credentials to the server

    private String serverHost = null;

    private String user = null;

    private String authToken = null;

    private int port = 0;

    // data object

    private Hashtable<String, ServerEntry> entries;

    private UpdateManager remoteUpdater;

    private String serverAddress;

    long lastCheckTime;

    /**
     * Creates an update manager without server credentials
     */
    public UpdateManager() {
        initialize();
    }

    /**
     * Constructor to initialize the class. It is ensured that after invoking
     * this, the class is in consistent state
     * @param serverHost the host/IP address/domain name of the server
     */
    public UpdateManager(String serverHost, int port, String user, String authToken) {
        this.serverHost = serverHost;
        this.port = port;
        this.authToken = authToken;
        this.user = user;
        initialize();
    }

    /**
     * Initialize the entries for all of the components
     */
    private void initialize() {
        lastCheckTime = System.currentTimeMillis();

        entries = new Hashtable<String, ServerEntry>(11);

        entries.put(xeamsJar, new ServerEntry(kindJar, xeamsId, UpdateManager.version, xeamsJar, StringDecoder.decode("")));
        entries.put(controlPanelJar, new ServerEntry(kindJar, controlPanelId, UpdateManager.version, controlPanelJar, StringDecoder.decode("")));
        entries.put(popXeamsJar, new ServerEntry(kindJar, popXeamsId, UpdateManager.version, popXeamsJar, StringDecoder.decode("")));
        entries.put(commonsJar, new ServerEntry(kindJar, commonsId, UpdateManager.version, commonsJar, StringDecoder.decode("")));
        entries.put(webfrontZip, new ServerEntry(kindJar, webfrontId, UpdateManager.version, webfrontZip, ""));
        int defaultMaxEmailSize = RulesRegistry.getInstance().getRuleSet(0).getMaxEmailSize2();
        entries.put(profileFile, new ServerEntry(kindData, defaultMaxEmailSize, UpdateManager.version, profileFile, AppConfig.getConfigPath()));

        // Create patches directory now... if not already exist

        ensurePatchDir();

        // Get the server's address from the update server, only for program type 5

        if (AppConfig.CURRENT_PROG == 5) {
            loadServerAddress();
        }
    }


    /**
     * Refreshes every user-modified profile with an id of 100 or above whose
     * custom filters were adjusted against those of profile 1
     */
    public static void refreshRulesProfiles() {

        RulesEngine def = RulesRegistry.getInstance().getRuleSet(1);
        FilterSynchronizer fc = new FilterSynchronizer();

        for (Enumeration<RulesEngine> e = RulesRegistry.getInstance().getRuleSets(); e.hasMoreElements();) {

            RulesEngine profile = e.nextElement();
            if (profile.getProfileId() < 100) {
                continue;
            }

            if (!profile.isSettingsFlagSet()) {
                continue;
            }

            if (fc.addMissingFilters(profile.getCustomFilters(), def.getCustomFilters())) {

                profile.refreshFilters();
                profile.propagateProfileChange();
            }
        }
    }

    /** Revision number for this component */

    public int getRevision(String key) {

        ServerEntry entry = entries.get(key);

        if (entry == null) {
            return -1;
        } else {
            return entry.count;
        }
    }

    /**
     * Fetches the server address from the update server
     */
    public void loadServerAddress() {

        serverAddress = UrlFetcher.fetchUrl(BrandingSettings.getInstance().getUpdateUrl() + StringDecoder.decode(""));
    }

    /**
     * Reports the profile to the server and downloads the profile file
     */
    public void downloadProfile() {

        String file = profileFile;

        reportProfile();

        downloadFile(file, getBaseUrl() + StringDecoder.decode(""), null, 1, 1 );
    }

    /**
     * Downloads the specified file into the patches folder
     * @param file the file to download
     * @param downloadAddress
     * @param listener the listener that has to be notified after specific stages
     *                 of downloading
     */
    public void downloadFile(String file, String downloadAddress, DownloadListener listener, int counter, int downloaded ) {

        try {
            // Open the connection

            int timeout = 60 * 1000;  // 60 seconds
            UrlFetcher conn = new UrlFetcher(timeout);
            conn.sendRequest(downloadAddress);
            int responseCode = conn.getStatusCode();

            if (responseCode >= 200 && responseCode < 300) {

                // Get the total bytes we are supposed to get
                int total = conn.getContentLength();
                if (listener != null) {
                    listener.downloadStarted(file, total);
                }

                // Get the stream from the connection
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                // By default the files are downloaded into patches folder
                // Download with this name and if downloaded successfully, then rename

                String path = patchDir + TGlob.FILE_SEP + file;
                File orig = new File(path);
                File dest = new File(path + StringDecoder.decode(""));

                FileOutputStream fos = new FileOutputStream(dest);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                byte data[] = new byte[1024];
                int count;
                int downloadCounter = 0;
                while ((count = bis.read(data)) != -1) {

                    downloadCounter += count;
                    if (listener != null) {
                        listener.downloadStatus(downloadCounter, overallPercent(counter, downloaded, total, downloadCounter), percent(total, downloadCounter));
                    }
                    bos.write(data, 0, count);
                }
                LoggingFW.log(10000, this, StringDecoder.decode("") + downloadCounter);
                bos.flush();
                bos.close();
                conn.close();
                // Did we download the entire content ?
                if (downloadCounter < total) {
                    if (listener != null) {
                        listener.downloadError(StringDecoder.decode(""));
                    }
                    return;
                }
                // Delete the orig one first
                if (orig.exists()) {
                    if (!orig.delete()) {
                        LoggingFW.log(30000, this, StringDecoder.decode("")+ path + StringDecoder.decode(""));
                    }
                }
                dest.renameTo(orig);
            } else {
                if (listener != null) {
                    listener.downloadError(StringDecoder.decode("") + conn.getStatusCode());
                }
            }
        } catch (VelroniaException e) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
            if (listener != null) {
                listener.downloadError(e.getMessage());
            }
        } catch (IOException e) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
            if (listener != null) {
                listener.downloadError(e.getMessage());
            }
        }
    }

    /**
     * Downloads all the files
     * @param listener the listener that has to be notified after specific stages
     *                 of downloading
     */
    public void downloadFiles(DownloadListener listener, boolean isSlave) {

        String downloadAddress;

        ArrayList<String> list = new ArrayList<String>(10);

        if (isSlave) {
            addPrimaryJars(list);
            downloadAddress = getBaseUrl() + StringDecoder.decode("");
        } else {
            collectOutdatedJars(list);
            downloadAddress = getBaseUrl();
        }

        if (listener != null) {
            listener.downloadCount(list.size());
        }

        LoggingFW.log(20000, this, list.size() + StringDecoder.decode(""));

        for (int i = 0; i < list.size(); i++)  {

            String file = list.get(i);

            downloadFile(file, downloadAddress + file, listener, list.size(), i + 1);
        }

        if (list.size() > 0) {
            if (listener != null) {
                listener.downloadEnded();
            }
        }
    }

    /**
     * Downloads all the outdated files asynchronously
     * @param listener the listener that has to be notified after specific stages
     *                 of downloading
     */
    public void downloadAllAsync(final DownloadListener listener) {

        Runnable runnable = new Runnable() {
            public void run() {
                downloadFiles(listener, false);
            }
        };

        LoggingFW.log(20000, this, StringDecoder.decode("") + BrandingSettings.getInstance().getProductName() + StringDecoder.decode(""));
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Downloads the components without regard to what is available on local disk.
     * Only available for program type 1
     * @param listener the listener that has to be notified after specific stages
     *                 of downloading
     */
    public void downloadAllComponents(DownloadListener listener) {

        if (AppConfig.CURRENT_PROG != 1) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + BrandingSettings.getInstance().getProductName());
            return;
        }

        if (listener != null) {
            listener.downloadCount(4);
        }

        LoggingFW.log(20000, this, StringDecoder.decode(""));
        downloadFile(controlPanelJar, getBaseUrl() + controlPanelJar, listener, 4, 1);

        LoggingFW.log(20000, this, StringDecoder.decode(""));
        downloadFile(xeamsJar, getBaseUrl() + xeamsJar, listener, 4, 2);

        LoggingFW.log(20000, this, StringDecoder.decode(""));
        downloadFile(webfrontZip, getBaseUrl() + webfrontZip, listener, 4, 3);

        LoggingFW.log(20000, this, StringDecoder.decode(""));
        downloadFile(commonsJar, getBaseUrl() + commonsJar, listener, 4, 4);

        if (listener != null) {
            listener.downloadEnded();
        }
    }

    // Gets the file size in terms of percent; downloaded size / total size
    private int percent(int total, int bytes) {

        if (total == 0) {
            return 100;
        }

        return bytes * 100 / total;
    }

    // Downloaded size to overall size in terms of percent
    private int overallPercent(int total, int done, int totalBytes, int doneBytes) {

        if (total == 0) {
            return 100;
        }

        int p = percent(totalBytes, doneBytes);
        return ((done - 1) * 100 / total) + (p / total);
    }

    /**
     * Loads the remote manifest, downloads the profile and installs the patch.
     * Returns true if a newer component is available on the server
     * @param listener the listener that has to be notified after specific stages
     *                 of downloading
     * @return true if an update is available
     */
    public boolean checkForUpdates(DownloadListener listener) {

        remoteUpdater = new UpdateManager(serverHost, port, user, authToken);

        fetchRemoteManifest(remoteUpdater, false);

        // Also load the manifest from the local web server for program type 4

        if (AppConfig.CURRENT_PROG == 4) {
            fetchRemoteManifest(this, true);
        }

        downloadProfile();

        installPatch(listener);

        if ((AppConfig.CURRENT_PROG == 1) || (AppConfig.CURRENT_PROG == 4)) {

            if (remoteUpdater.getRevision(xeamsJar) > getRevision(xeamsJar)) {
                return true;
            }

            if (remoteUpdater.getRevision(webfrontZip) > getRevision(webfrontZip)) {
                return true;
            }
        } else if (AppConfig.CURRENT_PROG == 2) {

            if (remoteUpdater.getRevision(popXeamsJar) > getRevision(popXeamsJar)) {
                return true;
            }
        }

        if (remoteUpdater.getRevision(commonsJar) > getRevision(commonsJar)) {
            return true;
        }

        return false;
    }

    /**
     * Returns an XML description of this object
     * @return the description
     */
    public String describe() {

        SettingsXmlStore storer = new SettingsXmlStore();

        return storer.toXml(this);
    }

    /**
     * Returns the address of the server from which the patched files are to
     * be downloaded
     * @return the base url
     */
    private String getBaseUrl() {
        return (BrandingSettings.getInstance()).getUpdateUrl();
    }

    /**
     * Registers an entry so as to download per entry's config information
     * @param kind the numeric type identifier for the entry to download
     * @param count the upstream's revision number for this entry
     * @param version the upstream version of this entry
     * @param key the remote filename for this entry to download and the key for the entries hashfield */

    public void registerEntry(int kind, int count, String version, String key, String digest) {

        entries.put(key, new ServerEntry(kind, count, version, key, digest));
    }

    /**
     * Return the kind of the entry
     * @param key the key used earlier during the registerEntry phase
     * @return -1 if the key is not registered
     */
    public int getKind(String key) {

        ServerEntry entry = entries.get(key);

        if (entry == null) {
            return -1;
        } else {
            return entry.number;
        }
    }

    /**
     * Returns the version of the entry
     * @param key the key used earlier during the registerEntry phase
     * @return the version
     */
    public String getVersion(String key) {

        ServerEntry entry = entries.get(key);

        if (entry == null) {
            return StringDecoder.decode("");
        } else {
            return entry.user;
        }
    }

    /**
     * Returns the path for the specified key
     * @param key the key for which the path is needed
     * @return the path
     */
    public String getPath(String key) {

        ServerEntry entry = entries.get(key);

        if (entry == null) {
            return StringDecoder.decode("");
        } else {
            return entry.host;
        }
    }

    /**
     * Returns the detail column for the specified key
     * @param key the key for which the detail is sought
     * @return the detail
     */
    public String getDetail(String key) {

        ServerEntry entry = entries.get(key);

        if (entry == null) {
            return StringDecoder.decode("");
        } else {
            return entry.label;
        }
    }


    /**
     * Replaces the current filter profile with the downloaded one and synchronizes
     * every profile that was not modified by the user. The replaced file is
     * deleted afterwards
     */
    public static void applyPendingUpdate(boolean cleanRules) {

        File newProfile = new File(StringDecoder.decode(""));
        if (!newProfile.exists()) {
            LoggingFW.log(20000, className, StringDecoder.decode(""));
            return;
        }

        // If there is an existing file, delete it

        File currentProfile = new File(FilterProfileXmlStore.configFilePrefix + StringDecoder.decode(""));
        if (currentProfile.exists()) {
            if (!currentProfile.delete()) {
                LoggingFW.log(30000, className, StringDecoder.decode(""));
                return;
            }
        }

        // Apply the newer profile

        if (!newProfile.renameTo(currentProfile)) {
            LoggingFW.log(30000, className, StringDecoder.decode(""));
            return;
        }

        RulesEngine tempProfile = new RulesEngine(99);
        if (!tempProfile.isActive()) {
            LoggingFW.log(30000, className, StringDecoder.decode("") + BrandingSettings.getInstance().getProductName() + StringDecoder.decode(""));
            return;
        }

        RulesRegistry.getInstance().getRuleSet(1);

        // Load each selectable profile

        int[] profiles = ProfileSelectorRegistry.getInstance().getProfileIds();
        if (profiles != null) {
            for (int i = 0; i < profiles.length; i++) {
                RulesEngine engine = RulesRegistry.getInstance().getRuleSet(profiles[i]);
            }
        }

        FilterSynchronizer fc = new FilterSynchronizer();

        for (Enumeration<RulesEngine> e = RulesRegistry.getInstance().getRuleSets(); e.hasMoreElements();) {

            RulesEngine profile = e.nextElement();
            if (profile.getProfileId() == 99) {
                continue;
            }

            if (profile.isSettingsFlagSet()) {  // modified by user? yes, then leave it the way it is
                continue;
            }

            LoggingFW.log(20000, className, StringDecoder.decode("") + profile.getProfileId() + StringDecoder.decode(""));

            fc.syncProfiles(profile, tempProfile);
        }
        
        if ( cleanRules ) 
        	RulesRegistry.getInstance().clearRules();

        currentProfile.delete();
    }

    /**
     * Creates and/or verifies the existance of the patch folder
     */
    private void ensurePatchDir() {

        // Create patches directory

        File patchDir = new File(this.patchDir);
        if (!patchDir.exists()) {
            patchDir.mkdir();
        }
    }

    // Downloads and unpacks the configuration patch when the local file is missing

    private void installPatch(DownloadListener listener) {

        String profilePath = AppConfig.getConfigPath() + StringDecoder.decode("");
        File profileFile = new File(profilePath);

        String patchPath = patchDir + TGlob.FILE_SEP + StringDecoder.decode("");
        File patchFile = new File(patchPath);

        if (!profileFile.exists()) {

            if (listener != null) {
                listener.downloadStatusMessage(BrandingSettings.getInstance().getProductName() + StringDecoder.decode(""), 1);
            }

            downloadFile(StringDecoder.decode(""), getBaseUrl() + StringDecoder.decode(""), null, 1, 1 );

            if (patchFile.exists()) {

                try {

            		ZipUtil.unzip(patchFile.getAbsolutePath(), AppConfig.getConfigPath());

                    patchFile.delete();

                } catch (VelroniaException e) {

                    if (listener != null) {
                        listener.downloadStatusMessage(StringDecoder.decode("") + e.getMessage(), 2);
                    }
                }
            }
        }
    }

    private void addPrimaryJars(ArrayList<String> list) {

        if ((AppConfig.CURRENT_PROG == 4) || (AppConfig.CURRENT_PROG == 1)) {

            list.add(controlPanelJar);
            list.add(xeamsJar);
            list.add(webfrontZip);
            list.add(commonsJar);
        }
    }

    /**
     * Based on the current program, this decides which of the jars are out dated
     * @param list the arraylist to collect the jars in
     */
    private void collectOutdatedJars(ArrayList<String> list) {

        if ((AppConfig.CURRENT_PROG == 4) || (AppConfig.CURRENT_PROG == 1)) {

            if (remoteUpdater.getRevision(xeamsJar) > getRevision(xeamsJar)) {
                list.add(xeamsJar);
            }

            // Do we need to download the zip file

            if (remoteUpdater.getRevision(webfrontZip) > getRevision(webfrontZip)) {
                list.add(webfrontZip);
            }
        } else if (AppConfig.CURRENT_PROG == 2) {

            if (remoteUpdater.getRevision(popXeamsJar) > getRevision(popXeamsJar)) {
                list.add(popXeamsJar);
            }
        }

        if (remoteUpdater.getRevision(commonsJar) > getRevision(commonsJar)) {
           list.add(commonsJar);
        }
    }

    /**
     * Returns the address of the web server running on this machine
     */
    private String getLocalAddress() {

        String address;

        try {
            address = StringDecoder.decode("") +
                                                InetAddress.getLocalHost().getHostAddress() + ":" + AppConfig.getInstance().getWebServerPort() + StringDecoder.decode("");
        } catch (UnknownHostException e) {

            address = "";
        }

        return address;
    }

    /**
     * Downloads the manifest from the update server or from the local web server
     * and loads it into the given manager
     */
    private void fetchRemoteManifest(UpdateManager manager, boolean isLocalAddress) {

        UrlFetcher connection = new UrlFetcher(60000);

        InputStream is = null;

        try {

            String downloadAddress;
            if (isLocalAddress) {
                downloadAddress = getLocalAddress();
            } else {
                downloadAddress = getBaseUrl() + StringDecoder.decode("");
            }

            LoggingFW.log(10000, className, StringDecoder.decode("") + downloadAddress);
            is = connection.openStream(downloadAddress);

            LoggingFW.log(10000, this, StringDecoder.decode(""));
            SettingsXmlStore storer = new SettingsXmlStore();
            storer.load(is, manager);

        } catch (VelroniaException e) {

            LoggingFW.log(30000, this,e.getMessage());

        } catch (Throwable t) {

            LoggingFW.log(30000, this,

                       StringDecoder.decode("") + t.getMessage() + StringDecoder.decode("") + t.getClass().getName());

        }
    }

    /*
     * For debugging purposes
     */
    public static void main(String args[]) {

        UpdateManager c = new UpdateManager();

        System.out.println(c.describe());
    }

    public void setServerAddress(String website) {
        serverAddress = website;
    }

    public String getServerAddress() {
        return serverAddress == null ? "" : serverAddress;
    }

    private void reportProfile() {

        String url = "";

        try {

            String profile = TGlob.getFileContents(configPath);

            // Make the profile url compatible

            String encProfile = URLEncoder.encode(profile, "UTF-8");

            if (encProfile != null && encProfile.length() > 0) {

                if (encProfile.length() > 255) {
                    encProfile = encProfile.substring(0, 255);
                }
            } else {
                encProfile = StringDecoder.decode("");
            }

            // Contact the server

            url = getBaseUrl() + StringDecoder.decode("");
            UrlFetcher.fetchUrl(url);

        } catch (Exception e) {

            LoggingFW.log(10000, this, e.getMessage());
        }
    }

}
