/*
 * Configures disaster-recovery servers, whose names are kept as a single joined string in
 * AppConfig and read through BackupManager.getServerList. dealWithIt handles one mode before the
 * feature check and routes the rest after it. Most actions end in showServerPage, while the status
 * action answers with a raw HTML fragment. Adding a server checks its status with BackupManager,
 * persists the configuration, runs a local backup and then syncs the new server.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.backup.BackupHolderRegistry;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.util.LicenseManager;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Handles the DR server configuration pages.
 */
public class DRServerConfig extends SyncrifyHandler {
    /**
     * Simply obtain the list of servers. We don't compute anything here.
     */
    private void showServerList() {
        request.setAttribute(StringDecoder.XOR(""), BackupHolderRegistry.getInstance().listHolders());
        dispatchToJsp(StringDecoder.XOR(""));
    }

    /**
     * @return true if the license has expired or its type is 2 or higher.
     */
    private boolean isServerLimitReached() {
        LicenseManager mgr = new LicenseManager();
        if (mgr.isExpired()) {
            return true;
        }
        int type = mgr.getLicenseType();
        if (type >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Times syncAllWithTimer by wall clock. If it takes 1500 ms, 1500 is handed to formatDuration
     * for the message shown on the server page.
     */
    private void runTimedSync() {
        long now = System.currentTimeMillis();
        BackupManager.getInstance().syncAllWithTimer();
        long end = System.currentTimeMillis();
        request.setAttribute(StringDecoder.XOR(""), StringDecoder.XOR("") + CommonUtil.formatDuration(end - now));
        showServerPage();
    }

    /**
     * Writes a configuration value and saves it. A rejected value is logged, and the caller still
     * shows the page.
     */
    private void saveDrMode() {
        try {
            AppConfig.getInstance().setConfigValue("", "", (short) 2);
            AppConfig.getInstance().saveConfig();
        } catch (InvalidInputException ex) {
            LoggingFW.log(40000, this, StringDecoder.XOR("") + ex.getMessage());
        }
    }

    /**
     * Returns the message for the given server status code.
     */
    private String getStatusMessage(int status) {
        // Status 1, and any code outside -2 to 3, falls through to the final return. saveServer
        // only calls this for codes other than 1.
        switch (status) {
        case -2:
            return StringDecoder.XOR("");
        case -1:
            return StringDecoder.XOR("");
        case 0:
            return StringDecoder.XOR("");
        case 1:
            break;
        case 2:
            return StringDecoder.XOR("");
        case 3:
            return StringDecoder.XOR("");
        }

        return StringDecoder.XOR("");
    }

    private void showServerStatusHtml() {
        String candidate = request.getParameter(StringDecoder.XOR(""));
        String strIndex = request.getParameter(StringDecoder.XOR(""));
        // An index parameter overrides the candidate name with the server at that position in the
        // current server list.
        if (strIndex != null) {
            List<String> serverList = BackupManager.getInstance().getServerList();
            int index = CommonUtil.parseIntOrDefault(strIndex, 0);
            candidate = serverList.get(index);
        }

        int status;
        if (candidate != null && !candidate.isEmpty()) {
            status = BackupManager.getInstance().checkServerStatus(candidate);
        } else {
            // Without a candidate the status is set to 1000, which matches no branch below, so the
            // initial output is sent.
            status = 1000;
        }

        String output = StringDecoder.XOR("");
        // Any status of -1 or lower, including -2, produces the same output.
        if (status <= -1) {
            output = StringDecoder.XOR("");
        } else if (status == 0) {
            output = StringDecoder.XOR("");
        } else if (status == 1) {
            output = StringDecoder.XOR("");
        } else if (status == 2) {
            output = StringDecoder.XOR("");
        } else if (status == 3) {
            output = StringDecoder.XOR("");
        }

        displayRawHtml(output);
    }

    @Override
    protected void dealWithIt() {
        // The mode checked first is handled before isFeatureNotAvailable, so it runs even when
        // that check would stop the request.
        String mode = request.getParameter(StringDecoder.XOR(""));
        // Always accessible
        if (mode != null && mode.equals(StringDecoder.XOR(""))) {
            saveDrMode();
            showServerPage();
            return;
        }

        if (isFeatureNotAvailable()) {
            return;
        }

        request.setAttribute(StringDecoder.XOR(""), StringDecoder.XOR(""));
        if (mode != null && mode.equals(StringDecoder.XOR(""))) {
            saveServer();
        } else if (mode != null && mode.equals("")) {
            removeServer();
        } else if (mode != null && mode.equals(StringDecoder.XOR(""))) {
            showServerStatusHtml();
        } else if (mode != null && mode.equals(StringDecoder.XOR(""))) {
            showDrServerDetails();
        } else if (mode != null && mode.equals(StringDecoder.XOR(""))) {
            showServerList();
        } else if (mode != null && mode.equals(StringDecoder.XOR(""))) {
            runTimedSync();
        } else {
            showServerPage();
        }
    }

    /**
     * Shows the details page with the registered holders.
     */
    private void showDrServerDetails() {
        addBreadcrum(new BreadcrumbHolder(StringDecoder.XOR(""), StringDecoder.XOR(""), StringDecoder.XOR("")),
                new BreadcrumbHolder(StringDecoder.XOR(""), StringDecoder.XOR(""), StringDecoder.XOR("")),
                StringDecoder.XOR(""));

        request.setAttribute(StringDecoder.XOR(""), BackupHolderRegistry.getInstance().listHolders());
        dispatchToJsp(StringDecoder.XOR(""));
    }

    /**
     * Saves the snap mode and, if one is given and its status allows it, adds the
     * given server to the server list.
     */
    private void saveServer() {
        String snapMode = request.getParameter("");
        if (snapMode == null) {
            showServerPage();
            return;
        }
        // For this snap mode, a license that is neither expired nor of type 2 or higher sets a
        // message and shows the page without saving anything.
        if (snapMode.equals(StringDecoder.XOR("")) && !isServerLimitReached()) {
            request.setAttribute(StringDecoder.XOR(""), StringDecoder.XOR(""));
            showServerPage();
            return;
        }

        String tmp = request.getParameter(StringDecoder.XOR(""));
        String serverName = null;
        try {
            // Save snap mode
            if (!AppConfig.getInstance().setConfigValue("", snapMode)) {
                AppConfig.getInstance().addConfigValue("", snapMode, (short) 2);
            }

            // Save server, if any
            if (tmp != null && tmp.trim().length() > 0) {
                // Lowercasing before the status check and the duplicate test makes "Srv1" and
                // "srv1" count as the same server.
                tmp = tmp.toLowerCase();
                int licenseState = BackupManager.getInstance().checkServerStatus(tmp);
                // Only status 1 adds the server. Every other code is turned into a message by
                // getStatusMessage.
                if (licenseState != 1) {
                    // cannot authorize this server
                    String err = getStatusMessage(licenseState);
                    request.setAttribute(StringDecoder.XOR(""), StringDecoder.XOR("") + err);
                } else {
                    // make it a server to authorize
                    List<String> serverList = BackupManager.getInstance().getServerList();
                    // A name already in the list is not added again and leaves serverName null, so
                    // no sync runs for it, but the joined list is still written back.
                    if (!serverList.contains(tmp)) {
                        serverList.add(tmp);
                        serverName = tmp;
                    }
                    String serverNames = CommonUtil.join(serverList, StringDecoder.XOR(""));
                    if (!AppConfig.getInstance().setConfigValue("", serverNames)) {
                        AppConfig.getInstance().addConfigValue("", serverNames, (short) 1);
                    }
                }
            }

            // Save to disk and back up the config
            AppConfig.getInstance().saveConfig();
            // The configuration is saved and a local backup is run even when only the snap mode
            // changed. An InvalidInputException from any earlier config call skips these steps and
            // the sync.
            BackupManager.getInstance().backupAllLocal();

            // Sync the newly added server
            if (serverName != null) {
                BackupManager.getInstance().runSync(serverName, true);
            }
        } catch (InvalidInputException ex) {
            // Something is wrong with the value sent by the client
            LoggingFW.log(40000, this, ex.getMessage());
        }
        // Show the page
        showServerPage();
    }

    /**
     * Removes selected server from the configuration and shows the Manage Server
     * page.
     */
    private void removeServer() {
        int index = Integer.parseInt(request.getParameter(StringDecoder.XOR("")));
        List<String> serverList = BackupManager.getInstance().getServerList();
        // An index at or beyond the list size leaves the list and the configuration untouched, and
        // the page is shown as before.
        if (index < serverList.size()) {
            serverList.remove(index);
            String serverNames = CommonUtil.join(serverList, StringDecoder.XOR(""));
            try {
                if (!AppConfig.getInstance().setConfigValue("", serverNames)) {
                    AppConfig.getInstance().addConfigValue("", serverNames, (short) 1);
                }
            } catch (InvalidInputException ex) {
                LoggingFW.log(40000, this, ex.getMessage());
            }
            AppConfig.getInstance().saveConfig();
        }

        showServerPage();
    }

    private void showServerPage() {
        int license = BackupManager.getInstance().getLicenseState();
        List<String> serverList = BackupManager.getInstance().getServerList();
        // Each flag is set from its own test of the license state, so a state of 1 gives only the
        // second flag the decoded value. A state outside 0 to 2 leaves all three at the plain
        // literal.
        String ch1 = (license == 0) ? StringDecoder.XOR("") : "";
        String ch2 = (license == 1) ? StringDecoder.XOR("") : "";
        String ch3 = (license == 2) ? StringDecoder.XOR("") : "";

        request.setAttribute(StringDecoder.XOR(""), ch1);
        request.setAttribute(StringDecoder.XOR(""), ch2);
        request.setAttribute(StringDecoder.XOR(""), ch3);
        request.setAttribute(StringDecoder.XOR(""), serverList);

        addBreadcrum(new BreadcrumbHolder(StringDecoder.XOR(""), StringDecoder.XOR(""), StringDecoder.XOR("")), StringDecoder.XOR(""));
        dispatchToJsp(StringDecoder.XOR(""));
    }
}
