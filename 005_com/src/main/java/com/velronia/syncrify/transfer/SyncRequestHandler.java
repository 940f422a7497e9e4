package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.status.StatusServer;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.LoginThrottle;
import com.velronia.syncrify.util.TrialStartRecorder;
import com.velronia.syncrify.util.ReadOnlyFlag;
import com.velronia.syncrify.util.RepositoryMetaUpdater;
import com.velronia.syncrify.util.RepositoryStats;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.ThrottledAlertSender;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncRequestHandler extends SyncResponse {
    private String repositoryName;              // Repository name    
    private String password;                    // Password
    private String userName;                    // Username
    private String timeZoneId;                  // Time Zone Id - Like America/New_York
    private String secretKey = CommonUtil.EMPTY_TEXT; // Secret Key
    private int timeZoneOffset;                 // Time Zone offset in milliseconds
    private int configFlags;                    // Configuration Flags
    private int versionPolicy;                  // Encryption mode, 0 - no encryption
    private int numVersionsToKeep;              // Number of Versions
    private String capabilityFlags = "00000000000000000000000000000000"; 
                                                // flags representing client capabilities
    private int clientBuildNumber;              // Client Build Number
    private String selectionSpec;               // Selection Spec
    private static int sessionCounter = CommonUtil.randomInt(200, 40000);
    private static String counterLock = "";
    private static final String EMPTY_STRING = "";

    public SyncRequestHandler(int header, long content) {
        timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        if (LoggingFW.isDebugEnabled("")) {
            LoggingFW.log(10000, "", unnamed.F.c("") + timeZoneOffset);
        }
        timeZoneId = TimeZone.getDefault().getID();
    }
    
    @Override
	public int getCode() {
        return 11;
    }

    @Override
	protected String getHeaderText() {
        return String.valueOf(clientBuildNumber);
    }

    @Override
	protected void parseBody(String body) {
        if (null != body && body.length() <= 0) {
            clientBuildNumber = 423; // Client is prior to introducing build number
            return;
        }
        try {
            clientBuildNumber = Integer.parseInt(body);
        } catch (NumberFormatException nfe) {
            LoggingFW.log(40000, this, unnamed.F.c("") + body);
            clientBuildNumber = 423; // Client is prior to introducing build number
        }
    }

    /**
     * Authenticates the user, checks the license state, the repository lock, disk space and quota,
     * registers the sync job and replies with the server's signature.
     */
    @Override
    public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream in,
            OutputStream output) throws IOException {
        
        UserManager uManager = UserManagerFactory.getInstance().createUserManager();
        
        if (null == uManager) {
            LoggingFW.log(40000, this, unnamed.F.c(""));
        }
        
        DefaultUserHolder uHolder = uManager.fetchUserHolder(userName, password);
        if (uHolder == null || !uManager.isUserValid(userName, password, ClientIpResolver.getClientIp(req))) {
            RequestTracker.getInstance().logAccess(req, userName, password, false);
            StatusResponse sr = new StatusResponse(0, 0);
            sr.setStatusMessage(3, unnamed.F.c(""));
            sr.writeTo(output);
            return;
        }

        // Check the Build Number. Let me know if the Client is running a newer version.
        if (clientBuildNumber > VersionManager.getInstance().getBuildNumber()) {
            LoggingFW.log(30000, this, 
            		unnamed.F.c("") + CommonUtil.NEW_LINE
            		+ unnamed.F.c("") + CommonUtil.NEW_LINE
                    + unnamed.F.c("") + CommonUtil.NEW_LINE
                    + unnamed.F.c("") + ClientIpResolver.getClientIp(req) + CommonUtil.NEW_LINE
                    + unnamed.F.c("") + userName + CommonUtil.NEW_LINE
                    + unnamed.F.c("") + repositoryName + CommonUtil.NEW_LINE
                    + unnamed.F.c("") + clientBuildNumber + CommonUtil.NEW_LINE
                    + unnamed.F.c("") + VersionManager.getInstance().getBuildNumber());
        }


        boolean proMode = hasCapability(3);
        
        // Non-pro clients are refused while the license state is 1
        if (!proMode && BackupManager.getInstance().getLicenseState() == 1) {
            StatusResponse sr = new StatusResponse(0, 0);
            sr.setStatusMessage(3, unnamed.F.c(""));
            sr.writeTo(output);
            return;
        }
        
        boolean serverSideMode = new ReadOnlyFlag(uHolder, repositoryName).isDenied(req);
        
        // Check if this repository is locked down
        if (serverSideMode && !proMode && clientBuildNumber >= 740) {
            StatusResponse sr = new StatusResponse(0, 0);
            sr.setStatusMessage(3, unnamed.F.c(""));
            sr.writeTo(output);
            return;
        }
        /*
         * The selection spec may carry a backup name as its second field
         */
        String selSpec = selectionSpec;
        String backupName = "";

        TokenHolder df = new TokenHolder(selectionSpec, "");
        
        if (df.getTokenCount() == 1) {
            selSpec = df.getTokenAt(0);
        } else if (df.getTokenCount() == 2) {
            selSpec = df.getTokenAt(0);
            backupName = df.getTokenAt(1);
        }

        /*
         * Check if the user is already running Sync for this repository
         */
        SyncJob sj = SessionRegistry.getInstance().findSession(userName, repositoryName);

        LoggingFW.log(10000, this, unnamed.F.c("") + capabilityFlags);

        boolean ipChanged = false;
        /*
         * See whether the running job belongs to another client: compared by backup name when one
         * is given, else by client address.
         */
        if (null == backupName || backupName.isEmpty()) {
            ipChanged = (sj != null && sj.getLabel() != null && !sj.getLabel().equals(ClientIpResolver.getClientIp(req)));
        } else {
            ipChanged = (sj != null && sj.getBackupName() != null && !sj.getBackupName().equals(backupName));
        }
        
        // Controlled by a system property
        boolean ignoreFlag = System.getProperty("", "").equals("");
        
        if (clientBuildNumber >= 425 && sj != null && ipChanged && ignoreFlag && !sj.isStaleByDefault() && !proMode) {  
            LoggingFW.log(20000, this, unnamed.F.c("") + ClientIpResolver.getClientIp(req) + unnamed.F.c("") + sj.getLabel() + unnamed.F.c("") + CommonUtil.formatTime(sj.getLastBackupTime()));
            TransferResponse tr = new TransferResponse(0, 0);
            tr.setRequestType(11);
            tr.setContent(unnamed.F.c("") + sj.getLabel());
            tr.setFlag(false);
            tr.writeTo(output);
            return;
        }
        
        RequestTracker.getInstance().logAccess(req, userName, password, true);
      
        long diskUsage = 0;
        
        // Check the disk space for the repository to see if we have sufficient freespace
        try {
            LoggingFW.log(10000, "", unnamed.F.c("") + uHolder.getFullRepositoryPath().getAbsolutePath());
            checkDiskSpace(uHolder.getFullRepositoryPath(), false);
            LoggingFW.log(10000, "", unnamed.F.c(""));
            
            // Check the disk quota for this user and see if he/she has crossed it
            diskUsage = checkDiskQuota(uHolder);
        } catch (VelroniaException se) {
            StatusResponse sr = new StatusResponse(0, 0);
            sr.setStatusMessage(3, se.getMessage());
            sr.writeTo(output);
            
            if (se.getErrorCode() == 2) {
                ThrottledAlertSender.getInstance().sendQuotaReport(userName);
            }
            return;
        }

        // Assign a session id that is not in use
        checkFreeSpace();
        
        // Check for Clear text/encrypted modes
        RepositoryMetaUpdater rmu = new RepositoryMetaUpdater();
        RepositoryStats rs = rmu.loadRepositoryStats(uHolder, repositoryName);
        if (null == rs) {
            rs = new RepositoryStats();
            rs.setDiskSize(0);
            rs.setEncrypted(false);
            rs.setLastAccess(System.currentTimeMillis());
            rs.setLoaded(true);
            LoggingFW.log(10000, "", unnamed.F.c(""));
        }
        
        /*
         * Flag a switch between encrypted and clear-text data in the same repository.
         */ 
        boolean isEncryptionModeChanged = false;
        if ((rs.isEncrypted() && versionPolicy == 0) || (!rs.isEncrypted() && versionPolicy > 0)) {
            isEncryptionModeChanged = true; 
        }

        if (isEncryptionModeChanged == true && proMode) { // Pro clients may change the mode
            LoggingFW.log(30000, this, unnamed.F.c(""));
            isEncryptionModeChanged = false;
        }

        rmu.setEncryptedFlag(uHolder, repositoryName, versionPolicy);
        
        /*
         *  Never keep more versions than the user's account allows
         */
        if (uHolder.getNumVersionsToKeep() < numVersionsToKeep) {
            numVersionsToKeep = uHolder.getNumVersionsToKeep();
            if (numVersionsToKeep == 0) {
                LoggingFW.log(30000, this, unnamed.F.c("") + userName + unnamed.F.c(""));
            }
        }
        
        LoggingFW.log(10000, "", unnamed.F.c("") + capabilityFlags);
        
        // Interactivity mode derived from capability flags 1 and 2
        int clientInteractivityMode = 0;
        if (hasCapability(1)) {
            clientInteractivityMode = 2;
        } else if (hasCapability(2)) {
            clientInteractivityMode = 3;
        }
        // Register session with Session Registry
        SyncJob job = SessionRegistry.getInstance().startSession(
                sessionId, configFlags, secretKey, timeZoneId, timeZoneOffset, 
                ClientIpResolver.getClientIp(req), userName, repositoryName, selSpec, versionPolicy, 
                numVersionsToKeep,
                diskUsage, uHolder.getDiskQuotaAsFileSize(), isEncryptionModeChanged, clientBuildNumber, 
                uHolder.getRequiredBandwidthInKBPS(), clientInteractivityMode, capabilityFlags, backupName,
                uHolder.getFullRepositoryPath().getAbsolutePath());

       // Clients from build 779 on report this through capability flag 6
        if (clientBuildNumber >= 779) {
            job.setStatusCode(hasCapability(6) ? 1 : 0);
        } else {
        	job.setStatusCode(-1);
        }

        job.setExtendedMode(hasCapability(10));

        /*
         * Apply a global cap on the number of versions kept, if one is configured
         */
        {
			int numOfVersions;
			if ((numOfVersions = AppConfig.getInstance().getIntValue(unnamed.F.c(""), -1)) >= 0
					&& uHolder.getNumVersionsToKeep() > numOfVersions) {
				uHolder.setNumVersionsToKeep(numOfVersions);
			}

        	}

        TextAction ta = new TextAction(sessionId, 0);
        ta.setContent(buildSignature(uHolder, repositoryName, rs.isFileExisting()));
        if (rs.isFileExisting() == true) {
            rmu.prepareEntry(uHolder, repositoryName, ClientIpResolver.getClientIp(req), false);
        }
        ta.writeTo(output);
    }

    
    /**
     * Returns the space used by the user's repository; throws if it exceeds the user's disk quota.
     */
    private long checkDiskQuota(DefaultUserHolder uHolder) throws VelroniaException {
        RepositoryMetaUpdater drs = new RepositoryMetaUpdater();
        long spaceUsed = drs.computeDiskUsage(uHolder);
        if (uHolder.getDiskQuotaAsFileSize() > 0 && uHolder.getDiskQuotaAsFileSize() < spaceUsed) {
            throw new VelroniaException(getConfigMessage(),
                    2);
        }
        return spaceUsed; 
    }
    
    /**
     * Picks the next session id, skipping ids that are already registered.
     */
    private void checkFreeSpace() {
        int i = 0;
        while (i < 500) {
            synchronized (counterLock) {
                sessionCounter++;
            }
            sessionId = sessionCounter;
            
            if (SessionRegistry.getInstance().expireSession(sessionId) == null) {
                break;
            } else {
                LoggingFW.log(40000, this, unnamed.F.c("") + sessionId + unnamed.F.c(""));
                i++;
                checkFreeSpace();
            }
        }
    }

    public int getConfigFlags() {
        return configFlags;
    }

    public int getNumVersionsToKeep() {
        return numVersionsToKeep;
    }

    public int getVersionPolicy() {
        return versionPolicy;
    }

    public void setClientBuildNumber(int clientBuildNumber) {
        this.clientBuildNumber = clientBuildNumber;
    }

    public int getClientBuildNumber() {
        return clientBuildNumber;
    }

    public void setConfigFlags(int configFlags) {
        this.configFlags = configFlags;
    }

    public void setNumVersionsToKeep(int numVersionsToKeep) {
        this.numVersionsToKeep = numVersionsToKeep;
    }

    public void setVersionPolicy(int versionPolicy) {
        this.versionPolicy = versionPolicy;
    }

    public String computeVersion() {
        return repositoryName;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public String getPassword() {
        return password;
    }
    
    @Override
    protected void readBody(InputStream is) throws VelroniaException, IOException {
        userName = readString(is, 1048576);
        password = readString(is, 1048576);
        secretKey = readString(is, 1048576);
        timeZoneId = readString(is, 1048576);
        timeZoneOffset = readInt(is);
        configFlags = readInt(is);
        versionPolicy = readInt(is);
        selectionSpec = readString(is, 1048576);
        capabilityFlags = readString(is, 1048576);
        repositoryName = readString(is, 1048576);
        numVersionsToKeep = readInt(is);
        if (LoggingFW.isDebugEnabled("")) {
        	LoggingFW.log(10000, "", unnamed.F.c("") + timeZoneOffset);
        }
    }

    @Override
    protected void writeBody(OutputStream os) throws IOException {
        //Username
        writeString(os, userName);
        // Password
        writeString(os, password);
        // Secret Key
        writeString(os, secretKey);
        // Time Zone Id - Like America/New_York
        writeString(os, timeZoneId);
        // Time zone offset in millis
        writeInt(os, timeZoneOffset);
        // Config Flags
        writeInt(os, configFlags);
        // Encryption mode, 0 - no encryption
        writeInt(os, versionPolicy);
        // client id
        writeString(os, ClientConfig.getInstance().getClientId() + "" + ClientConfig.getInstance().getHostName());
        // Set the capability flags - used to communicate newer capabilities
        writeString(os, capabilityFlags);
        // repository
        writeString(os, repositoryName);
        // Number of Versions
        writeInt(os, numVersionsToKeep);
        if (LoggingFW.isDebugEnabled("")) {
            LoggingFW.log(10000, "", unnamed.F.c("") + timeZoneOffset);
        }
    }
    
    @Override
    public void writeStatus(OutputStream os, int statusCode, String statusMessage) {
    	// Does not support this function
    	throw new RuntimeException(unnamed.F.c(""));
    }

    private String buildSignature(DefaultUserHolder uHolder, String repositoryName, boolean isServerSideMode) {
        LicenseManager lm = new LicenseManager();
		// Check when the last sync was performed. If never, use the current time
		new TrialStartRecorder();
		String lastSync;
		if ((lastSync = AppConfig.getInstance().getStringValue(
				unnamed.F.c(""))) == null || lastSync.trim().length() == 0) {
			lastSync = System.currentTimeMillis() + "";
		}

		boolean mirror = AppConfig.getInstance().getBooleanValue(
				"");
		boolean conTwo = AppConfig.getInstance().getBooleanValue(
				unnamed.F.c(""));
		boolean encryp = true;
		
		String filterList;
		if ((filterList = uHolder.getSelFilterWithGlobalValue(true)).trim()
				.length() == 0) {
			filterList = EMPTY_STRING+" ";
		}
		
	
		int failures = LoginThrottle.getInstance().getFailureCount(uHolder,
				repositoryName); 
		
		boolean overLimit = (SessionRegistry.getInstance().getSessions() != null && SessionRegistry
				.getInstance().getSessions().size() >= AppConfig.getInstance().getIntValue(
				unnamed.F.c(""), 10));
		
		// Get the e-mail address from the AppConfig; it is sent along with the license signature
		String notifyUser;
		if ((notifyUser = AppConfig.getInstance().getStringValue(unnamed.F.c(""), EMPTY_STRING)).length() > 0) {
			if (!EmailAddressUtil.isValid(notifyUser)) {
				LoggingFW.log(40000, this, unnamed.F.c("") + notifyUser + unnamed.F.c(""));
				// Invalidate this value if the e-mail format is not appropriate
				notifyUser = EMPTY_STRING;
			}
		}
		
		if (notifyUser == null || notifyUser.isEmpty()) {
			notifyUser = EMPTY_STRING;
		}
		
		if (clientBuildNumber < 1033) {
			return unnamed.F.c("") + lastSync + "" + lm.getLicenseType() + ""
					+ uHolder.getNumVersionsToKeep() + ""
					+ VersionManager.getInstance().getBuildNumber() + ""
					+ (encryp ? 1 : 0) + ""
					+ (conTwo ? 1 : 0) + ""
					+ filterList + ""
					+ failures + "" 
					+ (overLimit ? 1 : 0) + ""
					+ notifyUser;
		}
		
		/*
		 * Newer clients also receive the system flags and a poll window size.
		 */

		long systemFlags;
		int pollWindowSize = AppConfig.getInstance().getIntValue("", 27000);
		
		if (!StatusServer.getInstance().isRunning()) {
			pollWindowSize = 0; // Zero while the status server is not running
		}
		
		systemFlags = computeSystemFlags();  
		
		return unnamed.F.c("") + lastSync + "" + lm.getLicenseType() + ""
				+ uHolder.getNumVersionsToKeep() + ""
				+ VersionManager.getInstance().getBuildNumber() + ""
				+ (encryp ? 1 : 0) + ""
				+ (conTwo ? 1 : 0) + ""
				+ filterList + ""
				+ failures + ""
			    + (overLimit ? 1 : 0) + ""
			    + notifyUser + ""
			    + (isServerSideMode ? "" : "") + ""
			    + systemFlags + ""
			    + pollWindowSize;
	}

    private long computeSystemFlags() {
		long systemFlags = 0;

		// Each flag is set from a system property
		if (System.getProperty("",
				"").equals(unnamed.F.c(""))) {
			systemFlags |= (1L << 0);
		}

		if (System.getProperty("", "").equals(
				unnamed.F.c(""))) {
			systemFlags |= (1L << 1);
		}

		// Return the system flags
		return systemFlags;
	}

    public String getCapabilityFlags() {
        return capabilityFlags;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCapabilityFlags(String capabilityFlags) {
        this.capabilityFlags = capabilityFlags;
    }

    public void setCapabilityFlag(int flagPosition) {
        // flag starts at 0
        char flag[] = capabilityFlags.toCharArray();
        flag[flagPosition] = '1';
        capabilityFlags = new String(flag);
    }
    
    public boolean hasCapability(int i) {
        return isFlagSet(capabilityFlags, i); 
    }
}
