package com.velronia.syncrify.server;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.bean.PingDataForProfile;
import com.velronia.syncrify.ping.PingData;
import com.velronia.syncrify.session.SessionRegistry;
import com.velronia.syncrify.util.RemotePasswordMonitor;
import com.velronia.syncrify.util.SyncItem;
import com.velronia.syncrify.util.SyncQueue;
import unnamed.StringDecoder;

/**
 * Contains server - client communication details
 */
public class ClientSession extends PingData {
    public static long activeSessionCount = 0;      // Number of sessions created and not yet finalized

    private     String      connectingUrl;          // Connecting URL from the client
    private     Thread      ownerThread;            // Thread currently inside pauseAndRetry, null otherwise

    /**
     * Constructor
     */
    public ClientSession() {
        activeSessionCount++;
    }

    /**
     * Decrements the session count
     */
    @Override
    public void finalize() {
        activeSessionCount--;
    }

    @Override
    public ActiveClientBean toClientBean(){
        ActiveClientBean bean = super.toClientBean();
        bean.setConnectingUrlOnClient(connectingUrl);
        return bean;
    }

    /**
     * Looks up a stored password for one of this session's profiles and, if found,
     * sends it to the client as payload of type 5.
     *
     * @param serverHostName
     * @param password
     */
    public void sendToProfile(String serverHostName, String password) {
        if (getProtocolVersion() != 1){
            return;
        }

        String
            data = null,
            msg = password + "";

        msg += clientHostName;

        // Find the profile for which password is being demanded
        boolean matchServerHost = !AppConfig.getInstance().getBooleanValue(ServerConfigKeys.matchServerHostForRemotePwd);
        String
            uid = null,
            pwd = null;
        for (PingDataForProfile pf: profiles){

            if (matchServerHost || pf.getServerHost().equalsIgnoreCase(serverHostName)) {
                uid = pf.getUid();
                pwd = RemotePasswordMonitor.getInstance().retrievePassword(msg, uid);
                if (pwd != null) {
                    break;
                }
            }
        }

        // No password found for any matching profile
        if (pwd == null) {
            return;
        }

        // Build string
        data = StringDecoder.decode("") + ((matchServerHost) ? 1 : 0) + "";

        data += uid         + "";  // Profile UID
        data += pwd         + "";  // Password
        data += serverHostName;

        setProtocolVersion(5);
        setPayload(data);
    }

    public String getConnectingUrl() {
        return connectingUrl;
    }

    public void setConnectingUrl(String connectingUrl) {
        this.connectingUrl = connectingUrl;
    }

    public Thread getOwnerThread() {
        return ownerThread;
    }

    /**
     * Waits on the session registry for the given session while this thread owns this session.
     * If interrupted, this session's payload and protocol are handed over to the given session.
     *
     * @param session
     */
    public void pauseAndRetry(ClientSession session) {
        ownerThread = Thread.currentThread();

        boolean
            ok  = true;
        if (ok && session.isAdministrationAllowed()) {
            LoggingFW.log(10000, this, StringDecoder.decode(""));
            if (!SessionRegistry.getInstance().awaitSession(session.getClientPk(), false)) {
                LoggingFW.log(10000, this, StringDecoder.decode(""));
            } else {
                if (extraData != null && extraData.trim().length() > 0) {
                    LoggingFW.log(10000, this, StringDecoder.decode("") + extraData);
                }
                SessionRegistry.getInstance().setSessionData(getClientPk(), extraData);

                long time = System.currentTimeMillis();

                try {
                    int period = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 10);        // in minutes
                    long waitFor = 60000L * period;

                    Thread.sleep(waitFor);

                    session.payload         = "";
                    session.protocolVersion = 100000;
                } catch (InterruptedException e) {
                    // Hand this session's payload and protocol over to the waiting session
                    session.payload         = this.payload;
                    session.protocolVersion = this.protocolVersion;

                    this.protocolVersion    = 1;
                    this.payload            = "";
                }

                LoggingFW.log(10000, this, StringDecoder.decode("") + (System.currentTimeMillis() - time) + StringDecoder.decode("") + session.protocolVersion + StringDecoder.decode("") + session.payload);
            }
        }

        ownerThread = null;
    }

    /**
     * Redirects the client to the configured URL when it differs from the one it used.
     *
     * @param defaultUrl
     */
    public void redirectToServer(String defaultUrl, String username) {
        if (getProtocolVersion() != 1){
            return;
        }

        String webManagementUrl = AppConfig.getInstance().getStringValue(ServerConfigKeys.webAccessUrl);
        if (webManagementUrl == null || webManagementUrl.trim().isEmpty()) {
            return;
        }

        // If current and new urls are the same then don't do anything
        if (webManagementUrl.equalsIgnoreCase(defaultUrl)) {
            return;
        }

        LoggingFW.log(20000, this, StringDecoder.decode("") + username + StringDecoder.decode("") + defaultUrl + StringDecoder.decode("") + webManagementUrl);

        String data = StringDecoder.decode("") + webManagementUrl + "" + defaultUrl;
        setProtocolVersion(6);
        setPayload(data);
    }

    public void setOwnerThread(Thread thread) {
        this.ownerThread = thread;
    }

    /**
     * Sends the next queued sync item for this client as payload of type 9.
     */
    public void processProfileState(String message) {
        if (getProtocolVersion() != 1){
            return;
        }

        SyncItem item = SyncQueue.getInstance().takeNextItem(getClientPk());
        if (item == null) {
            return;
        }

        // Build syncItem
        String sendMessage = StringDecoder.decode("");

        // -- Client id
        sendMessage += item.getClientId() + "";

        // -- Client profile name
        sendMessage += item.getProfileName() + "";

        // -- Source Path and destination path
        sendMessage += item.getSourcePath() + "" + item.getTargetPath();

        setProtocolVersion(9);
        setPayload(sendMessage);

        item.updateState(SyncItem.SyncState.processed);
    }
}
