/*
 * Serializes a request that starts a sync job on the client and handles it on the server.
 * writeBody and readBody move the same fields in the same order, with single-character flags
 * packed into flagBits. service runs a chain of refusals: invalid user, license state, read-only
 * pair, and a running job for the same pair owned by another client. It then checks disk space and
 * quota, picks a free job id, decides between full and incremental sync, and registers the job
 * with JobRegistry. The reply is a settings key built by buildResponseKey, whose fields the client
 * reads by position.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.client.ClientSettings2;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.DiskUsageMetaUpdater;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.LoginThrottler;
import com.velronia.syncrify.util.SyncTaskStatus;
import com.velronia.syncrify.util.TrialStartRecorder;
import com.velronia.syncrify.util.ReadOnlyFlag;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.TransferStats;
import com.velronia.syncrify.util.NotificationMailer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Request that starts a sync job. On the server it validates the user and registers the job.
 */
public class SyncStartRequest extends ProtocolResponse {

	/**
	 * Read on the server and used to fetch the user holder, find an existing job for the pair and
	 * track the request.
	 */
	private String		userName;
	private String		clientName;
	private int			timeZoneOffset;
	/**
	 * Holds FileUtil.D until readBody or the caller replaces it.
	 */
	private String		targetRoot = FileUtil.D;
	private String		timeZoneId;
	private int			entryCount;
	/**
	 * Zero or positive; together with the folder's completion state it selects full or incremental
	 * sync, and it is stored in the folder metadata.
	 */
	private int			mode;
	/**
	 * Split in service into a prefix, passed to startJob, and an optional suffix that identifies
	 * the job's owner.
	 */
	private String 		commandLine;
	/**
	 * Gates several behaviours by threshold: 425 enables the owner conflict check, 740 the
	 * read-only refusal, 779 the job index flag, and 1033 the trailing pause value in the reply.
	 */
	private int 		clientBuild;
	/**
	 * Static, so every instance in the process draws job ids from the same counter.
	 */
	private static int	idCounter = FileUtil.K(200, 40000);
	private String 		folderName;
	/**
	 * Requested by the client; service lowers it to the user's own limit before the job starts.
	 */
	private int			versionsToKeep;
	private static final String EMPTY = "";
	
	// Flags exchange simple booleans without adding parameters: one character
	// per flag, '1' means set.
	private String 		flagBits = "00000000000000000000000000000000";

	/**
	 * Static object that allocateId synchronizes on around the shared counter increment.
	 */
	private static String counterLock = "";
	
	public String getFolderName() {
		return folderName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setFlagBits(String flags) {
		this.flagBits = flags;
	}

	public void setClientBuild (int build) {
		this.clientBuild = build;
	}

	// Not supported for this request
	@Override
	public void sendError(OutputStream out, int code, String message) {
		throw new RuntimeException(StringDecoder.decode(""));
	}

	public int getClientBuild() {
		return clientBuild;
	}

	/**
     * Returns the repository size of the user and throws when the user's
     * disk quota is exceeded.
     */
    private long checkDiskQuota (DefaultUserHolder user) throws VelroniaException {
		DiskUsageMetaUpdater 			diskInfo = new DiskUsageMetaUpdater ();
		long 							repositorySize = diskInfo.getTotalDiskUsage(user);
    	// A quota of zero or less means no limit. Example: a quota of 1000 bytes and a repository
    	// of 1200 throws error code 2, which service answers with the exception message and a user
    	// report mail.
    	if ( user.getDiskQuotaAsFileSize() > 0 && user.getDiskQuotaAsFileSize() < repositorySize) {
    		throw new VelroniaException(getServerAddress(), 2);
    	}
    	return repositorySize;
    }

    /**
     * With the default 32-character string the valid positions are 0 to 31; a position at or past
     * the string's length throws ArrayIndexOutOfBoundsException. Setting an already set flag
     * changes nothing.
     */
    public void setFlag (int location) {
     	char []				chars = flagBits.toCharArray();
     	chars [location] = '1';
     	flagBits = new String (chars);
    }
    
    @Override
    public int getRevision () {
    	return 11;
    }
    

    public void setVersionsToKeep (int entries) {
    	versionsToKeep = entries;
    }
	
	@Override
	protected void readBody(InputStream in) 
		throws VelroniaException, IOException {

		// The order here must match writeBody field for field, or every later value is read from
		// the wrong bytes. Each string read passes 1048576 as the limit, and the integers come
		// back through readVersion.
		userName 		= readString(in, 1048576);
		clientName 		= readString(in, 1048576);
		targetRoot		= readString(in, 1048576);
		timeZoneId		= readString(in, 1048576);
		timeZoneOffset	= readVersion(in);
		entryCount		= readVersion(in);
		mode			= readVersion(in);
		commandLine		= readString(in, 1048576);
		flagBits		= readString(in, 1048576);
		folderName		= readString(in, 1048576);
		versionsToKeep	= readVersion(in);

		if (LoggingFW.isDebugEnabled(EMPTY)) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + timeZoneOffset);
		}
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	
	@Override
	protected void writeBody (OutputStream out) 
		throws IOException {
		
		// Mirror of readBody; inserting or reordering a field requires the same change on the
		// reading side.
		writeString(out, userName);
		writeString(out, clientName);
		writeString(out, targetRoot);
		writeString(out, timeZoneId);
		writeInt   (out, timeZoneOffset);
		writeInt   (out, entryCount);
		writeInt   (out, mode);
		// The command-line slot carries the client id and display name from ClientSettings2 rather
		// than the commandLine field.
		writeString(out, ClientSettings2.getInstance().getClientId() + "" +  ClientSettings2.getInstance().getDisplayName());
		writeString(out, flagBits );
		writeString(out, folderName);
		writeInt   (out, versionsToKeep);

		if (LoggingFW.isDebugEnabled(EMPTY)) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + timeZoneOffset);
		}
	}

	@Override
	protected void setDetail(String detail) {
		
		// An empty detail falls back to 423. A null detail skips this branch, and
		// Integer.parseInt(null) throws NumberFormatException, so it also ends up as 423; any
		// non-numeric text is logged and gets 423 too.
		if (detail != null && detail.length() <= 0) {
			clientBuild = 423;		// No build number sent
			return;
		}
		try {
			clientBuild = Integer.parseInt(detail);
		} catch (NumberFormatException exception) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + detail);
			clientBuild = 423;
		}
	}

	public void setEntryCount(int count) {
		entryCount = count;
	}
	
	public String getClientName() {
		return clientName;
	}
	
	public String getUserName() {
		return userName;
	}

	/**
	 * Builds the settings string returned to the client. Clients below build 1033
	 * do not get the trailing pause value.
	 */
	private String buildResponseKey (DefaultUserHolder user, String pairName, boolean paused) {
		
		// The key is a plain concatenation, so the client relies on the order of the values, not
		// on names.
		LicenseManager 	licenseManager  = new LicenseManager ();

		TrialStartRecorder trialStartTime 	= new TrialStartRecorder();

		// When the configured value is missing or blank, the current time in milliseconds takes
		// its place.
		String temp = AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
		if (temp == null || temp.trim().length() == 0) {
			temp = System.currentTimeMillis() + "";
		}
		
		// Read but not sent to the client
		int	 flag0 = AppConfig.getInstance().getBooleanValue("") ? 1 : 0;

		// Always 1.
		int	 flag1 = 1;

		int	 flag2		 	= AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) ? 1 : 0;

		/** Send File Selection filter to the client */
		String filter = user.getSelFilterWithGlobalValue(true);
		// A blank filter becomes one space, so this field is never empty in the key.
		if ( filter.trim().length() == 0 ) filter = " ";

		/**
		 * Check Login Throttled Client
		 **/
		LoginThrottler loginThrottledClientList = LoginThrottler.getInstance();
	
		final int maxJobs		= 10; 
		
		// Attempt count kept by LoginThrottler for this user and pair.
		int	 flag3			= loginThrottledClientList.getAttemptCount(user, pairName);

		/**
		 * Set when the number of registered jobs has reached the configured maximum.
		 * */
		int	 flag4 = 0;

		JobRegistry jobRegistry = JobRegistry.getInstance();
		// Set when the registry holds at least the configured maximum of jobs, 10 if no value is
		// configured; a null job list leaves it at 0.
		if ( jobRegistry.getJobs() != null && jobRegistry.getJobs().size() >= AppConfig.getInstance().getIntValue(StringDecoder.decode(""), maxJobs) ) {
			flag4 = 1;
		}	

		/**
		 * Reply-to address sent to the client; dropped when it is not a valid e-mail address.
		 */
		String replyTo = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), EMPTY);
		if ( replyTo.length() > 0 ) {
			if (! Mailer.isValidEmailAddress( replyTo)) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + replyTo + StringDecoder.decode(""));
				replyTo = EMPTY;
			}
		}
		// getStringValue was given EMPTY as its default, and an invalid address was reset above,
		// so this only maps null or empty onto EMPTY.
		if (replyTo == null || replyTo.isEmpty())
			replyTo = EMPTY;

		String result = null;

		// Both branches send the same values in the same order; the newer one only appends a
		// paused indicator.
		if (clientBuild < 1033){ 
			result = StringDecoder.decode("") + temp + "" + 
					licenseManager.getLicenseType ()+ "" + 
					user.getNumVersionsToKeep ()	+ "" + 
					VersionManager.getInstance().getBuildNumber()			+ "" + 
					flag1                       + "" +
					flag2                       + "" + 
					filter                      + "" + 
					flag3                       + "" +
					flag4						+ "" + 
					replyTo;
		} else {
			result = 
				StringDecoder.decode("") + temp + "" + 
				licenseManager.getLicenseType ()+ "" + 
				user.getNumVersionsToKeep ()	+ "" + 
				VersionManager.getInstance().getBuildNumber()			+ "" + 
				flag1	+ "" + flag2 	+ "" +  
				filter	+ "" + flag3	+ "" +
				flag4	+ "" + replyTo	+ "" +	(paused ? "" : ""); 
		}
		
		return result;
	}

	@Override
	protected String getHeaderText() {
		// The build number goes out as decimal text.
		return clientBuild + "";
	}


	public int getEntryCount  () 				{ 	return entryCount; 			}
	public void setMode(int mode) { this.mode = mode; }
	public int getVersionsToKeep() { return versionsToKeep; }
	public int getMode() { return mode; }
	
	// Picks the next job id that is not in use yet
	private void allocateId () {
		// Each attempt increments the shared counter under the lock and stops at the first id with
		// no active job in JobRegistry, for at most 500 attempts.
		int				tryNo         = 0;
		int MAX_TRY_COUNT = 500;
		
		while (  tryNo < MAX_TRY_COUNT ) {
			synchronized (counterLock) {
				idCounter++;
			}
			
			// clientId is inherited; service reads it afterwards for startJob and the reply.
			clientId = idCounter;
			if ( JobRegistry.getInstance().getActiveJob(clientId) == null ) {
				break;
			}

			LoggingFW.log(40000, this, StringDecoder.decode("") + clientId + StringDecoder.decode(""));
			tryNo ++;
			allocateId();
		}
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public SyncStartRequest(int transferMode, long sessionId) {
		super ();
		// Offset in milliseconds at the current instant, daylight saving included; a zone two
		// hours ahead of UTC gives 7200000.
		timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		if (LoggingFW.isDebugEnabled(EMPTY)) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + timeZoneOffset);
		}
		timeZoneId = TimeZone.getDefault().getID();
	}

	public boolean isFlagSet (int location) {
		// Delegates to the inherited check on the current flagBits string.
		return isFlagSet (flagBits, location);
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp, InputStream in, OutputStream out) 
		throws IOException {

		// Every refusal below sends a TextResponse2 with result 3 and returns before any job is
		// registered.
		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		if (userManager == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		DefaultUserHolder 							user		  = userManager.fetchUserHolder(userName, clientName);
		
		String  result = EMPTY;
		// A missing or invalid user is recorded as a failed request before the refusal is sent.
		if ( user == null || ! userManager.isUserValid(userName, clientName, ClientIpResolver.getClientIp(req)) ) {
			result = StringDecoder.decode("");

			RequestTracker.getInstance().onRequest(req, userName, clientName, false);

			TextResponse2 response1 = new TextResponse2 (0, 0);
			response1.setResult(3, result);
			response1.send (out);
			return;
		} 

		// A client newer than this server is only logged.
		if (clientBuild > VersionManager.getInstance().getBuildNumber() ) {
			// A client build newer than the server's is logged with the client address, user,
			// folder and both builds, and the request continues.
			LoggingFW.log(30000, this, StringDecoder.decode("") + FileUtil.C + StringDecoder.decode("") + FileUtil.C
					+ StringDecoder.decode("") + FileUtil.C + StringDecoder.decode("") + ClientIpResolver.getClientIp(req)
					+ FileUtil.C + StringDecoder.decode("") + userName + FileUtil.C + StringDecoder.decode("") + folderName
					+ FileUtil.C + StringDecoder.decode("") + clientBuild + FileUtil.C + StringDecoder.decode("")
					+ VersionManager.getInstance().getBuildNumber());
		}
		
		// Flag 3 marks a pause in progress; it bypasses the license, read-only and owner checks
		// and forces incremental sync.
		boolean pauseInProgress = isFlagSet(3);

		/** Check for the license here */
		if (! pauseInProgress && BackupScheduler.getInstance().getLicenseState() == 1 ) {
			// License state 1 refuses the request unless a pause is in progress.
			result = StringDecoder.decode("");

			TextResponse2 response1 = new TextResponse2 (0, 0);
			response1.setResult(3, result);
			response1.send (out);
			return;
		}

		/**
		 * A read-only pair is refused unless a pause is in progress.
		 */
		boolean readOnly = new ReadOnlyFlag(user, folderName).isRequestUserListed(req);
		// Read-only pairs are refused only for clients of build 740 or later.
		if ( readOnly && ! pauseInProgress && clientBuild >= 740) {
			result = StringDecoder.decode("");

			TextResponse2 response1 = new TextResponse2 (0, 0);
			response1.setResult(3, result);
			response1.send (out);
			return;
		}		

		CommandLine				cmdLine;
		// One token becomes the prefix; two tokens become prefix and suffix; any other count keeps
		// the whole command line as the prefix and an empty suffix.
		String prefix 		= commandLine, suffix = EMPTY;
		cmdLine	= new CommandLine (prefix, suffix);
		if ( cmdLine.getTokenCount () == 1 ) {
			prefix = cmdLine.getToken (0);			
		} else if ( cmdLine.getTokenCount () == 2 ) {
			prefix = cmdLine.getToken (0);			
			suffix = cmdLine.getToken (1);
		}

		SyncTaskStatus oldJob	       	 = JobRegistry.getInstance().findJobByPair(userName, folderName);
		LoggingFW.log(10000, this, StringDecoder.decode("") + flagBits);
		/**
		 * Check whether the running job for this pair belongs to another client.
		 * */
		boolean ownerChanged;
		// With a suffix, ownership is compared against the old job's description; without one,
		// against its name, which is checked against the client IP.
		if ( suffix != null && ! suffix.isEmpty() ) {
			ownerChanged = oldJob != null && 
							  oldJob.getDescription() != null && 
							  ! oldJob.getDescription().equals(suffix);
		} else {
			ownerChanged = oldJob != null && 
							  oldJob.getName() != null && 
							  ! oldJob.getName().equals(ClientIpResolver.getClientIp(req));
		}
		boolean	 propertyNotModified = System.getProperty("", "").equals("");
		
		// A conflicting owner is answered with a mode 11 TransferRequest naming the old job, but
		// only when the old job is not stale and no pause is in progress.
		if (clientBuild >= 425 && 
			oldJob != null && 
			ownerChanged &&
			propertyNotModified && !oldJob.isStale() && !pauseInProgress) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + ClientIpResolver.getClientIp(req) + 
									   StringDecoder.decode("") + oldJob.getName() + 
									   StringDecoder.decode("") + FileUtil.f(oldJob.getSizeBytes()));

			TransferRequest 		errorResponse = new TransferRequest(0, 0);
			errorResponse.setMode(11);
			errorResponse.setPayload(StringDecoder.decode("") + oldJob.getName());
			errorResponse.setActive(false);
			errorResponse.send (out);
			return;	
		}
		
		// Recorded as a successful request only after all refusal checks have passed.
		RequestTracker.getInstance().onRequest(req, userName, clientName, true);
		
		// See if we are running low on disk space
		long repositorySize = 0;
		try {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + user.getFullRepositoryPath().getAbsolutePath());
			// Free disk space is checked before the quota; any VelroniaException from either sends
			// its message back to the client.
			checkDiskSpace(user.getFullRepositoryPath(), false);
			LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
			// Now verify whether the user has exceeded his quota or not
			repositorySize = checkDiskQuota(user);
		} catch (VelroniaException exception) {
			TextResponse2 response = new TextResponse2 (0, 0);
			response.setResult(3, exception.getMessage());
			response.send (out);
			// Quota reached: send the user report
			if (exception.getErrorCode() == 2) {
				NotificationMailer.getInstance().sendUserReport(this.userName);
			}
			return;
		}
		
		// Must run before startJob and before the reply is built, both of which use clientId.
		allocateId ();

		DiskUsageMetaUpdater diskInfo = new DiskUsageMetaUpdater();
		TransferStats stats = diskInfo.readFolderMeta(user, folderName);
		// Folders without metadata are treated as never completed and cancelled, with zero bytes
		// sent.
		if ( stats == null ) {
			stats = new TransferStats();
			stats.setBytesSent(0);
			stats.setComplete(false);
			stats.setFilesChecked(System.currentTimeMillis());
			stats.setCancelled(true);			
			LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
		}

		// Determine whether we need to proceed with a full sync or incremental
		boolean fullSync 		= (stats.isComplete() && mode == 0) || 
			(! stats.isComplete() && mode >  0);

		// Full sync applies when a completed folder comes with mode 0 or an incomplete one with
		// mode above 0; for example, complete with mode 2 gives incremental. A pause in progress
		// always forces incremental.
		if ( fullSync && pauseInProgress ) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			fullSync = false;
		}
		
		// Store the current mode of backup in the folder metadata
		diskInfo.setEncryptedFlag(user, folderName, mode);
        
        // The server limits the number of versions to keep.
    	if ( user.getNumVersionsToKeep() < versionsToKeep) {
    		// Example: a user limit of 5 and a request for 10 gives 5; a resulting 0 is logged.
    		versionsToKeep = user.getNumVersionsToKeep();
    		if ( versionsToKeep == 0 ) {
    			LoggingFW.log(30000, this, StringDecoder.decode("") + userName + StringDecoder.decode(""));
    		}
    	}

    	LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + flagBits);
    	// Flag 1 gives retainment mode 2, otherwise flag 2 gives 3, otherwise 0; flag 1 wins when
    	// both are set.
    	int retainmentMode = 0;
    	if ( isFlagSet(1)) {
    		retainmentMode = 2;
    	} else if ( isFlagSet(2)) {
    		retainmentMode = 3;
    	}
		SyncTaskStatus	newJob = JobRegistry.getInstance().startJob(
				clientId,
				entryCount, 
				targetRoot, 
				timeZoneId, 
				timeZoneOffset, 
				ClientIpResolver.getClientIp(req), 
				userName, 
				folderName, 
				prefix, 
				mode, 
				versionsToKeep,
				repositorySize,
			user.getDiskQuotaAsFileSize(),		// Max allowed for the given user
			fullSync,
			clientBuild,
			user.getRequiredBandwidthInKBPS(),
			retainmentMode,
			flagBits,
			suffix, user.getFullRepositoryPath().getAbsolutePath());
		// Flag 6 sets the index for clients of build 779 or later; older clients get -1.
		if ( clientBuild >= 779 ) {
			newJob.setIndex(isFlagSet(6) ? 1 : 0);
		} else {
			newJob.setIndex(-1);
		}
		// Flag 10 decides whether the new job is enabled.
		newJob.setEnabled(isFlagSet(10));
		
		// A configured non-negative cap lowers the user's stored version limit; the default -1
		// leaves it alone. This runs after startJob but before the key is built, so only the reply
		// reflects the cap.
		int maxVersions = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), -1);
		if ( maxVersions >= 0 && user.getNumVersionsToKeep() > maxVersions) {
			user.setNumVersionsToKeep(maxVersions);
		}
		
		/**
		 * Reply with the settings key; for a paused backup the folder metadata is validated first.
		 * */
		TextResponse response = new TextResponse (clientId, 0);
		// The key carries the reply's settings, with the paused state taken from the folder
		// metadata.
		String key  = buildResponseKey(user, folderName, stats.isPaused());
		response.setMessage (key);
		if ( stats.isPaused() ) {
			// For a paused folder the metadata is validated before the reply goes out.
			diskInfo.validateFileAndReadMeta(user, folderName, ClientIpResolver.getClientIp(req), false);
		}
		response.send (out);
		
	}

	public String getFlagBits() {
		return flagBits;
	}
	
	public void setTimeZoneOffset(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}
}
