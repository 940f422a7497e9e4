/*
 * Backs up folders from local user repositories to cloud storage shares, and manages the provider
 * jars that connect to those clouds. The singleton registers itself as the sync contract when it
 * is built. It counts report calls per profile and, once a profile's frequency is reached, runs
 * processShare on a new thread. processShare walks the bucket folder through uploadDirectory,
 * which compares each file with the records in a ShareSyncState, uploads new or changed files
 * through uploadFile, and deletes cloud files whose local copy is gone, logging each action to a
 * SnapshotSummaryWriter. The providers table holds the writer of every run in progress, keyed by
 * profile name, and acts as the guard against starting a profile twice.
 */
package com.velronia.syncrify.cloud;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.filecloud.FileCloudException;
import com.velronia.commons.filecloud.FileCloudFactory;
import com.velronia.commons.filecloud.FileCloudServiceProvider;
import com.velronia.commons.filecloud.Provider;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.FileTail;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.csv.RowReader;
import com.velronia.syncrify.bean.CloudBean;
import com.velronia.syncrify.bean.CloudReportBean;
import com.velronia.syncrify.contract.StatusListener;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.FileVersion;
import com.velronia.syncrify.util.SyncContractRegistry;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CloudManager implements CloudBean, StatusListener {
	
	/**
	 * WASABI_JAR_URL and AWS_JAR_URL hold the same value, as do WASABI_LOCAL_JAR_PATH and
	 * AWS_LOCAL_JAR_PATH, so these two friendly names share one jar file but map to different
	 * provider classes.
	 */
	private static final String WASABI_JAR_URL = "https://downloads.example/files/Syncrify/CloudProviders/AWSProvider.jar";
	private static final String AZURE_JAR_URL = "https://downloads.example/files/Syncrify/CloudProviders/AzureProvider.jar";
	private static final String AWS_JAR_URL = "https://downloads.example/files/Syncrify/CloudProviders/AWSProvider.jar";
	private static final String LOG_TAG = "CloudManager";
	private static final String SNAPSHOT_LOG_TAG = "CloudSnapshotFiles";
	/**
	 * Created on the first getInstance call; the private constructor leaves getInstance as the
	 * only way to obtain it.
	 */
	private static CloudManager instance = null;
	private static final String GSP_JAR_URL = "https://downloads.example/files/Syncrify/CloudProviders/GSPProvider.jar";
	private static final String CIFS_JAR_URL = "https://downloads.example/files/Syncrify/CloudProviders/CifsProvider.jar";
	private static final String CIFS_LOCAL_JAR_PATH = "cloudlibs/CifsProvider.jar";
	private static final String CIFS_PROVIDER_CLASS = "com.velronia.cloud.cifs.cifsprovider.CifsProvider";
	private static final String WASABI_PROVIDER_CLASS = "com.velronia.cloud.amazon.s3.WasabiProvider";
	private static final String WASABI_LOCAL_JAR_PATH = "cloudlibs/AWSProvider.jar";
	private static final String AZURE_PROVIDER_CLASS = "com.velronia.cloud.azure.azureprovider.AzureProvider";
	private static final String AZURE_LOCAL_JAR_PATH = "cloudlibs/AzureProvider.jar";
	private static final String AWS_PROVIDER_CLASS = "com.velronia.cloud.amazon.s3.AwsProvider";
	private static final String AWS_LOCAL_JAR_PATH = "cloudlibs/AWSProvider.jar";
	private static final String GOOGLE_PROVIDER_CLASS = "com.velronia.cloud.google.googlestorage.GoogleStorageProvider";
	private static final String GSP_LOCAL_JAR_PATH = "cloudlibs/GSPProvider.jar";
	/**
	 * Holds the persisted backup profiles; every profile lookup, add, removal and save in this
	 * class goes through it.
	 */
	private CloudProfileStore shareStore;
	/**
	 * Writers of runs in progress, keyed by profile name. processShare adds an entry before
	 * uploading and removes it in its finally block, and report, processShare and tryStartSession
	 * refuse any profile already present. getShares returns this same table.
	 */
	private Hashtable<String, SnapshotSummaryWriter> providers = new Hashtable<String, SnapshotSummaryWriter>();
	
	/**
	 * Registering in the constructor means the registry holds this instance as its contract as
	 * soon as the singleton exists.
	 */
	private CloudManager() {
		shareStore = new CloudProfileStore();
		SyncContractRegistry.getInstance().setContract(this);
	}
	
	/**
	 * Matches the friendly name exactly and case-sensitively against five names; any other name
	 * falls through to the last branch. The name must not be null, since equals is called on it.
	 */
	private String getJarPath(String cloudFriendlyName) {
		if (cloudFriendlyName.equals("Amazon AWS S3")) { return CloudManager.AWS_LOCAL_JAR_PATH ; } 
		else if (cloudFriendlyName.equals("Google Cloud Storage")) { return CloudManager.GSP_LOCAL_JAR_PATH ; }
		else if (cloudFriendlyName.equals("Microsoft Azure Storage")) { return CloudManager.AZURE_LOCAL_JAR_PATH ; }
		else if (cloudFriendlyName.equals("SMB File Share")) { return CloudManager.CIFS_LOCAL_JAR_PATH ; }
		else if (cloudFriendlyName.equals("Wasabi")) { return CloudManager.WASABI_LOCAL_JAR_PATH ; }
		else { return unnamed.F.c(""); }
	}
	
	/**
	 * Uses the same five names as getJarPath; ensureJarInstalled also derives the location of the
	 * published hash from this value.
	 */
	private String getJarUrl(String cloudFriendlyName) {
		if (cloudFriendlyName.equals("Amazon AWS S3")) { return CloudManager.AWS_JAR_URL ; } 
		else if (cloudFriendlyName.equals("Google Cloud Storage")) { return CloudManager.GSP_JAR_URL ; }
		else if (cloudFriendlyName.equals("Microsoft Azure Storage")) { return CloudManager.AZURE_JAR_URL ; }
		else if (cloudFriendlyName.equals("SMB File Share")) { return CloudManager.CIFS_JAR_URL ; }
		else if (cloudFriendlyName.equals("Wasabi")) { return CloudManager.WASABI_JAR_URL ; }
		else { return unnamed.F.c(""); }
	}
	
	/**
	 * friendlyNameFor performs the reverse mapping, from these class names back to the same five
	 * friendly names.
	 */
	public String getProviderClassName(String friendlyName) {
		if (friendlyName.equals("Amazon AWS S3")) { return CloudManager.AWS_PROVIDER_CLASS ; } 
		else if (friendlyName.equals("Google Cloud Storage")) { return CloudManager.GOOGLE_PROVIDER_CLASS; }
		else if (friendlyName.equals("Microsoft Azure Storage")) { return CloudManager.AZURE_PROVIDER_CLASS ; }
		else if (friendlyName.equals("SMB File Share")) { return CloudManager.CIFS_PROVIDER_CLASS ; }
		else if (friendlyName.equals("Wasabi")) { return CloudManager.WASABI_PROVIDER_CLASS ; }
		else { return unnamed.F.c(""); }
	}
	
	/**
	 * Runs one backup of the profile on the caller's thread; report calls it from a new thread.
	 */
	public void processShare(final CloudBackupProfile profile) {
		// A writer already in providers means this profile is being processed, so the call only
		// logs and returns.
		if (providers.containsKey(profile.getProfileName())) {
			LoggingFW.log(30000, this, unnamed.F.c("") + profile.getProfileName() + unnamed.F.c(""));
			return;
		}
		DefaultUserHolder user;
		// The user holder is looked up by the profile's cloud friendly name; without one there is
		// no repository path to back up.
		if ((user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(profile.getCloudFriendlyName(), null)) == null) {
			LoggingFW.log(40000, this, unnamed.F.c("") + profile.getCloudFriendlyName() + unnamed.F.c(""));
			return;			
		}

		// The folder to back up is the bucket name under the user's repository, and it must exist
		// before any share is created.
		java.io.File bucketDir = new java.io.File(user.getFullRepositoryPath(), profile.getBucketName());
		if (!bucketDir.exists()) {
			LoggingFW.log(40000, this, unnamed.F.c("") + profile.getCloudFriendlyName() + unnamed.F.c("") + profile.getBucketName() + unnamed.F.c(""));
			return;
		}
		
		// Each run takes the next value of a PersistentCounter as its writer id.
		int tempId = PersistentCounter.getInstance().increment(unnamed.F.c(""));
		SnapshotSummaryWriter report = new SnapshotSummaryWriter(tempId, profile.getProfileName());
		ShareSyncState state = new ShareSyncState(profile.getProfileName());
		// The entry is added only after every early check has passed. From here on the finally
		// block removes it, cleans up the state and closes the report on every exit, including the
		// return after createShare fails.
		providers.put(profile.getProfileName(), report);

		// Start processing
		FileCloudServiceProvider provider;
		try {
			// The service provider is obtained from the factory using the profile's user login.
			provider = FileCloudFactory.getInstance().createServiceProvider(profile.getUserLogin());
			try {
				provider.createShare(profile.getProfileName());
			} catch (FileCloudException e1) {
				LoggingFW.log(40000, this, unnamed.F.c("") + profile.getProfileName() + unnamed.F.c("") + e1.getMessage());
				return;
			}
			
			if (LoggingFW.isDebugEnabled(CloudManager.SNAPSHOT_LOG_TAG)) {
				LoggingFW.log(10000, CloudManager.SNAPSHOT_LOG_TAG, unnamed.F.c("") + user.getLogin() + unnamed.F.c("") + profile.getBucketName());
			}
			// baseFolder and localFolder start as the same folder, so the root of the walk has an
			// empty relative path.
			uploadDirectory(report, provider, state, profile, bucketDir, bucketDir);
			java.io.File sf;
			// After the walk the state may hold a snapshot file. It is uploaded to the share root
			// and deleted locally only when the upload does not throw.
			if ((sf = state.getSnapshotFile()) != null) {
				try { 
					provider.uploadFile(profile.getProfileName(), "", sf);
					sf.delete();
				} catch (FileCloudException e) {
					LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage());
				}
			}

			// Update last run date time and save to disk
			profile.setLastBackupRanAt(System.currentTimeMillis());
			// The last run time and the store are saved only when the walk finishes without
			// throwing.
			shareStore.saveToFile();

		} catch (Throwable e1) {
			// Any Throwable, errors included, ends here as a log line, and the profile keeps its
			// previous last run time.
			LoggingFW.log(40000, this, unnamed.F.c("") + profile.getCloudFriendlyName() + unnamed.F.c("") + profile.getBucketName());
		} finally {
			providers.remove(profile.getProfileName());
			state.cleanup();
			report.close();
		}
	}

	/**
	 * Builds a share id from the lowercase letters of both names, separated by hyphens, followed by a generated suffix.
	 * @param profileName
	 * @param bucketName
	 * @return String
	 */
	private String buildShareId(String profileName, String bucketName) {
		// Only the ASCII letters a to z survive lowercasing and filtering. For example, ("Main
		// Store", "Photos-2") gives "mainstore-photos-" plus five random lowercase characters. The
		// random suffix means the same pair yields a different id on each call, and names with no
		// letters give "--" plus the suffix.
		StringBuffer sb = new StringBuffer();
		profileName = profileName.toLowerCase();
		bucketName = bucketName.toLowerCase();
		for (char ch: profileName.toCharArray() ) {
			if (ch >= 'a' && ch <= 'z') {
				sb.append(ch);
			}
		}
		sb.append("-");

		for (char ch: bucketName.toCharArray() ) {
			if (ch >= 'a' && ch <= 'z') {
				sb.append(ch);
			}
		}

		sb.append("-").append(CommonUtil.randomAlphanumeric(5).toLowerCase());
		
		return sb.toString();
	}
	
	@Override
	public void report(String friendlyName, String share) {
		// The profile is found by friendly name and share. A frequency of 0 turns reporting off
		// for it.
		final CloudBackupProfile profile = shareStore.findByUserAndProfile(friendlyName, share);
		if (profile == null) { return; }
		if (profile.getFrequency() == 0) { return; } // Disabled share, do not report
		
		if (providers.containsKey(profile.getProfileName())) {
			LoggingFW.log(30000, this, unnamed.F.c("") + profile.getProfileName() + unnamed.F.c(""));
			return;
		}
		// For example, with a frequency of 3, calls one and two only raise the count. Call three
		// brings it to 3, which satisfies >= 3 and starts a run on a new thread.
		profile.incrementCurrentCount();
		if (profile.getCurrentCount() >= profile.getFrequency()) {
			Runnable r = new Runnable() {  
				@Override
				public void run() {
					processShare(profile);
					// The count is reset only after processShare returns, whether the run finished
					// or returned early.
					profile.setCurrentCount(0);
				}
			};
				
			Thread th = new Thread(r);
			th.start();
		}
	}
	
	/**
	 * Returns false when no profile matches; otherwise it returns the result of tryStartSession.
	 */
	public boolean startShareFor(String friendlyName, String shareName) {
		CloudBackupProfile profile = shareStore.findByUserAndProfile(friendlyName, shareName);
		if (profile != null) {
			return tryStartSession(profile.getProfileName());
		}
		return false;
	}
	
	/**
	 * Refuses a profile with a run in progress. Otherwise the result comes only from
	 * ShareSyncState.start, and this path adds nothing to providers.
	 */
	private boolean tryStartSession(String profileName) {
		if (providers.containsKey(profileName)) {
			LoggingFW.log(40000, this, unnamed.F.c(""));
			return false;
		}
		ShareSyncState state = new ShareSyncState(profileName);
		return state.start();
	}
	
	
	/**
	 * Returns true when the local jar for cloudName has the same hash, ignoring case, as the text
	 * published at the jar's URL plus a suffix. A matching local jar is kept without downloading;
	 * a failure to fetch the hash or hash the local file returns false. Otherwise the jar is
	 * downloaded over the local path and checked again.
	 */
	public boolean ensureJarInstalled(String cloudName) {
		
		// The directory named by a system property is created when it is missing.
		java.io.File dir = new java.io.File(System.getProperty(unnamed.F.c(""), unnamed.F.c("")));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String url = getJarUrl(cloudName) + unnamed.F.c("");
		
		java.io.File localProviderFile = new java.io.File(getJarPath(cloudName));
		String expectedHash = "";
		try {
			String remoteHash = HttpDownloader.fetchText(url);
			// A null response becomes an empty text so that trim is never called on null.
			if (remoteHash == null) { remoteHash = ""; }
			expectedHash = remoteHash.trim();
			
			// A local file that matches the published checksum needs no download
			if (localProviderFile.exists()) {
				
				String localHash = DigestUtil.hashFile(localProviderFile);
				if (localHash.equalsIgnoreCase(expectedHash)) {
					return true;
				}
			}
		} catch (VelroniaException | java.io.IOException e1) {
			LoggingFW.log(40000, this, unnamed.F.c("") + url + unnamed.F.c("") + e1.getMessage());
			return false;
		}
		
		// Download the jar and verify it against the published checksum
		boolean f = HttpDownloader.downloadFile(localProviderFile, getJarUrl(cloudName));
		if (f) { 
			try {
				String downloadedHash = DigestUtil.hashFile(localProviderFile);
				if (downloadedHash.equalsIgnoreCase(expectedHash)) {
					LoggingFW.log(20000, this, unnamed.F.c("") + localProviderFile.getName());
					return true;
				} else {
					LoggingFW.log(30000, this, unnamed.F.c("") + localProviderFile.getName() + unnamed.F.c(""));
					// A downloaded file whose hash does not match is deleted, so a later check
					// downloads it again.
					localProviderFile.delete();
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, unnamed.F.c("") + cloudName);
				// This branch follows only a successful download, so f is true here and a
				// downloaded jar that cannot be hashed still counts as installed.
				return f;
			}
			return false;
		} 
		return f;
	}
	
	/**
	 * Checks in a background thread that the local provider jars are up to date, downloading them when they are not.
	 */
	public void verifyProvidersAsync() {
		// When the system property, read with a default of "false", equals the compared value, no
		// check thread is started.
		if (System.getProperty(unnamed.F.c(""), "false").equals(unnamed.F.c(""))) {
			return;
		}

		Runnable r = new Runnable() {  
			@Override
			public void run() {
				verifyProviders();
			}
		};
			
		Thread th = new Thread(r);
		th.start();
	}
	
	private void verifyProviders() {
		// getSupportedProviders returns four names, so the fifth name handled by getJarPath is not
		// checked here.
		for (String name: CloudManager.getInstance().getSupportedProviders()) {
			if (!CloudManager.getInstance().ensureJarInstalled(name)) {
				LoggingFW.log(30000, this, unnamed.F.c("") + name);
			}
		}
	}
	
	public int getProviderCount() {
		// Counts whatever the factory reports as available, independent of the names in
		// getSupportedProviders.
		return FileCloudFactory.getInstance().getAvailableProviders().size();
	}
	
	public List<String> getSupportedProviders() {
		// A new list is built on each call, so callers may change it; this local variable hides
		// the providers field.
		List<String> providers = new ArrayList<String>();
		providers.add("Amazon AWS S3");
		providers.add("Google Cloud Storage");
		providers.add("Microsoft Azure Storage");
		providers.add("SMB File Share");
		return providers;
	}
	
	public String getFriendlyNameByKey(String providerKey) {
		// friendlyNameFor dereferences the provider, so the key must resolve to one.
		return friendlyNameFor(FileCloudFactory.getInstance().getProvider(providerKey));
	}
	
	public void addProvider(String friendlyProviderName, Provider p) throws VelroniaException {
		// The provider is rejected before any change when it is null or has no friendly name.
		if (p == null) { throw new VelroniaException(unnamed.F.c("")); }
		if (p.getFriendlyName() == null || p.getFriendlyName().isEmpty()) {
			throw new VelroniaException(unnamed.F.c(""));
		}
		// The jar path and class name come from the friendlyProviderName argument, not from p's
		// own friendly name, before the factory adds or updates the provider.
		p.setJarFilePath(getJarPath(friendlyProviderName));
		p.setProviderClassName(getProviderClassName(friendlyProviderName));
		FileCloudFactory.getInstance().addUpdateProvider(p);
	}
	

	public void addShare(String friendlyUserName, String cloudProviderFriendlyName, String shareName, int backupFrequency, boolean versioned) {
		CloudBackupProfile profile = new CloudBackupProfile();
		// The profile name is generated from the provider's friendly name and the share name. The
		// share name also becomes the bucket name, which processShare resolves as a folder under
		// the user's repository.
		profile.setProfileName(buildShareId(cloudProviderFriendlyName, shareName));
		profile.setUserLogin(friendlyUserName);
		profile.setFrequency(backupFrequency);
		profile.setBucketName(shareName);
		profile.setCloudFriendlyName(cloudProviderFriendlyName);
		profile.setVersioned(versioned);
		shareStore.addProfile(profile);
		shareStore.saveToFile();
	}

	public boolean deleteShare(String login, String profileID) {
		return shareStore.hasProfile(login, profileID);
	}
	
	public SnapshotSummaryWriter getShare(String profileName) {
		// Returns the writer of the profile's run in progress, or null when that profile is not
		// running.
		return providers.get(profileName);
	}

	public CloudBackupProfile findShare(String login, String profileID) {
		return shareStore.findByUserAndProfile(login, profileID);
	}
	
	/**
	 * Reads the last rows of the summary file into report beans and returns them sorted.
	 */
	public List<CloudReportBean> loadReport(int count) {
		List<CloudReportBean> list = new ArrayList<CloudReportBean>();
		java.io.File fin = SnapshotSummaryWriter.getSummaryFile();
		if (!fin.exists()) return list;
		FileTail tail = new FileTail(fin);
		List<String> result = new ArrayList<String>();
		tail.tail(count, null, false, result);
		// The tailed lines are joined with CRLF so RowReader can parse them as one text.
		StringBuffer sb = new StringBuffer();
		for (String str: result) {
			sb.append(str).append("\r\n");
		}
		StringReader sr = new StringReader(sb.toString());
		RowReader rt = new RowReader(sr);
		try {
			String[] row = null;
			while((row = rt.readRow()) != null) {
				// Rows need at least eight fields, in this order: id, bucket name, start time, run
				// time, bytes transferred, then new, modified and deleted counts. Shorter rows are
				// skipped without a log entry.
				if (row.length < 8) {
					continue;
				}
				try {
					CloudReportBean crb = new CloudReportBean();
					crb.setLcid(Integer.parseInt(row[0]));
					crb.setBucketName(row[1]);
					crb.setStartTime(Long.parseLong(row[2]));
					crb.setRunTime(Long.parseLong(row[3]));
					crb.setBytesTransferred(Long.parseLong(row[4]));
					crb.setNewFileCount(Integer.parseInt(row[5]));
					crb.setModifiedFileCount(Integer.parseInt(row[6]));
					crb.setDeletedFileCount(Integer.parseInt(row[7]));
					list.add(crb);
				} catch (NumberFormatException ex) {
					// A row with a field that is not a number is logged and left out; the other
					// rows are still read.
					LoggingFW.log(20000, this, unnamed.F.c(""));
				}
			}
		} catch (IOException ex) {
		} finally {
			try {
				rt.close();
			} catch (IOException e) {
			}
		}
	
		// An IOException only stops reading; the rows parsed so far are still sorted by the bean's
		// natural order and returned.
		Collections.sort(list);
		return list;
	}
	
	public String validateProvider(String providerClassName) {
		try {
			FileCloudServiceProvider p = FileCloudFactory.getInstance().createServiceProvider(providerClassName);
			// The version is read before the connection is validated, so the success log can
			// include it. The error message is returned on failure and null on success.
			String version = p.getVersion();
			p.validateConnection();
			LoggingFW.log(20000, this, unnamed.F.c("") + providerClassName + unnamed.F.c("") + version);
		} catch (FileCloudException e) {
			return e.getMessage();
		}
		return null; // Meaning no error
	}
	
	public boolean removeProvider(String friendlyName) {
		// Profiles with this friendly name are removed from the store before the factory delete,
		// whatever that delete returns. The store is not written to disk here; saveShares does
		// that.
		shareStore.removeByFriendlyName(friendlyName);
		return FileCloudFactory.getInstance().deleteProvider(friendlyName);
	}
	
	public static CloudManager getInstance() {
		// The first call builds the instance; later calls return the same one.
		if (instance == null) {
			instance = new CloudManager();
		}
		return instance;
	}

	public boolean getShareDetails(String bucketName, StringBuffer cloudFriendlyNameOut, StringBuffer bucketNameOut) {
		// The buffers are appended to, not replaced. They are left unchanged when no profile uses
		// the bucket.
		CloudBackupProfile profile = shareStore.findByBucket(bucketName);
		if (profile == null) {
			return false;
		}
		cloudFriendlyNameOut.append(profile.getCloudFriendlyName());
		bucketNameOut.append(profile.getBucketName());
		return true;
	}
	
	public void saveShares() {
		shareStore.saveToFile();
	}

	
	/* Friendly Provider Name Mapping */
	public String friendlyNameFor(Provider p) {
		// Compares the provider's class name with the five class constants; any other class falls
		// through to the last return.
		if ( p.getProviderClassName().equals(AWS_PROVIDER_CLASS) ) {
			return "Amazon AWS S3";
		} else if ( p.getProviderClassName().equals(GOOGLE_PROVIDER_CLASS) ) {
			return "Google Cloud Storage";
		} else if ( p.getProviderClassName().equals(AZURE_PROVIDER_CLASS) ) {
			return "Microsoft Azure Storage";
		} else if ( p.getProviderClassName().equals(CIFS_PROVIDER_CLASS) ) {
			return "SMB File Share";
		} else if ( p.getProviderClassName().equals(WASABI_PROVIDER_CLASS) ) {
			return "Wasabi";
		} 
		return unnamed.F.c("");
	}
	
	public int getShareStatus(String friendlyName) {
		// Returns the store's count of profiles with this friendly name.
		return shareStore.countByFriendlyName(friendlyName); 		
	}
	
	public Map<String, SnapshotSummaryWriter> getShares() {
		// Returns the live table, so callers see runs start and end.
		return providers;
	}
	
	private String normalizePath(String relativePath) {
		// For example, on OS family A, "\docs\a" becomes "docs/a". Only one leading slash is
		// removed, so "//x" becomes "/x".
		if (relativePath == null)  { return ""; }
		// Use forward slashes as separators
		if (PlatformDetector.isOsFamilyA()) {
			relativePath = relativePath.replace('\\', '/');
		}
		
		// Relative paths are stored without a leading slash
		if (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}
		return relativePath;
	}
	
	/**
	 * Uploads a single file to the profile's bucket under the given relative path. The file is recorded in the
	 * local state and in the report only when the provider confirms that it exists after the upload.
	 * @throws VelroniaException 
	 */
	private void uploadFile(SnapshotSummaryWriter report, FileCloudServiceProvider provider, 
			ShareSyncState  state, CloudBackupProfile profile, String localPath, java.io.File srcFile, ShareSyncState.FileActions action) throws VelroniaException 
	{
		try {
			LoggingFW.log(10000, LOG_TAG, unnamed.F.c("") + profile.getProfileName() + unnamed.F.c("") + localPath + unnamed.F.c("") + srcFile);
			// A FileCloudException is logged and swallowed, so uploadDirectory carries on with the
			// next file.
			provider.uploadFile(profile.getProfileName(), localPath, srcFile);

			if (provider.exists(profile.getProfileName(), localPath, srcFile.getName())) {
				LoggingFW.log(10000, LOG_TAG, unnamed.F.c("") + profile.getProfileName() + unnamed.F.c("") + localPath + unnamed.F.c("") + srcFile);
				// The stored lastModified and length are the values that uploadDirectory compares
				// on the next run, so a file that was not confirmed stays unrecorded and is sent
				// again.
				state.updateRecord(localPath, srcFile.getName(), action, srcFile.lastModified(), srcFile.length(), null);
				report.recordFile(profile.getProfileName(), localPath, srcFile.getName(), action, srcFile.length());
			} else {
				LoggingFW.log(10000, LOG_TAG, unnamed.F.c("") + profile.getProfileName() + unnamed.F.c("") + localPath + unnamed.F.c("") + srcFile);
			}
		} catch (FileCloudException e) { 
			LoggingFW.log(40000, this, unnamed.F.c("") + profile.getProfileName() + unnamed.F.c("") + localPath + unnamed.F.c("") + srcFile + unnamed.F.c("") + e.getMessage(), e);
		}
	}

	/**
	 * Uploads new and changed files below localFolder, recursing into sub folders, and deletes from the cloud
	 * the recorded files that no longer exist locally. Cloud paths are relative to baseFolder.
	 * @param report, the summary report. 
	 * @param provider, the cloud service provider to upload to.
	 * @param state, the recorded state of files already uploaded.
	 * @param profile, the backup profile being processed.
	 * @param baseFolder, the root folder of the backup.
	 * @param localFolder, the folder currently being processed.
	 * @throws VelroniaException 
	 */
	private void uploadDirectory(SnapshotSummaryWriter report, FileCloudServiceProvider provider, 
			ShareSyncState state, CloudBackupProfile profile, java.io.File baseFolder, java.io.File localFolder) throws VelroniaException {
		// A path that is not a directory, or one whose listing fails, is logged and skipped
		// without affecting the rest of the walk.
		if (!localFolder.isDirectory()) {
			LoggingFW.log(40000, this, unnamed.F.c("") + localFolder + unnamed.F.c(""));
			return;
		}
		java.io.File[] localFiles = localFolder.listFiles();
		if (localFiles == null) {
			LoggingFW.log(40000, this, unnamed.F.c("") + localFolder + unnamed.F.c(""));
			return;
		}
		
		// The relative path is the part of the absolute path after the base path. For example,
		// base /repo/b and folder /repo/b/docs/x give "/docs/x", which normalizes to "docs/x"; the
		// base folder itself gives "".
		String relativePath = localFolder.getAbsolutePath().substring(baseFolder.getAbsolutePath().length());
		
		relativePath = normalizePath(relativePath);
		
		// Only this folder's records are loaded. They are used both to compare files and, after
		// the loop, to find local deletions.
		List<ExCFILES> localRecords = state.listRecords(relativePath); 
		
		
		// Files without a record, or whose size or last modified time differ from the record, are uploaded.
		for (java.io.File localFile: localFiles) {
			if (localFile.isDirectory()) {
				// Sub folders are handled by a recursive call, which loads its own records and
				// runs its own deletion pass.
				uploadDirectory(report, provider, state, profile, baseFolder, localFile);
				continue; 
			}
			
			// Version files are skipped unless the profile keeps versions
			if (!profile.isVersioned() && localFile.getName().endsWith(FileVersion.suffix)) {
				continue;
			}
			
			// Records are matched by name ignoring case.
			ExCFILES record = findRecord(localRecords, localFile.getName());
			
			boolean sendFile = false;
			ShareSyncState.FileActions action = ShareSyncState.FileActions.Unknown;
			if (record == null) {
				action = ShareSyncState.FileActions.New;
				sendFile = true;
				if (LoggingFW.isDebugEnabled(CloudManager.SNAPSHOT_LOG_TAG)) {
					LoggingFW.log(10000, CloudManager.SNAPSHOT_LOG_TAG, unnamed.F.c("") + localFile.getAbsolutePath());
				}
			} else if (record.getSIZE() != localFile.length() || record.getLMD() != localFile.lastModified()) {
				action = ShareSyncState.FileActions.Updated;
				sendFile = true;
				if (LoggingFW.isDebugEnabled(CloudManager.SNAPSHOT_LOG_TAG)) {
					LoggingFW.log(10000, CloudManager.SNAPSHOT_LOG_TAG, unnamed.F.c("") + localFile.getAbsolutePath());
				}
			}
			
			if (sendFile) {
				report.setCurrentlyProcessingFileName(localFile.getName() + unnamed.F.c("") + CommonUtil.formatSize(localFile.length()) + unnamed.F.c(""));
				uploadFile(report, provider, state, profile, relativePath, localFile, action);
			} else {
				if (LoggingFW.isDebugEnabled(CloudManager.SNAPSHOT_LOG_TAG)) {
					LoggingFW.log(10000, CloudManager.SNAPSHOT_LOG_TAG, unnamed.F.c("") + localFile.getAbsolutePath());
				}
				// Unchanged files only raise the skipped count in the report.
				report.incrementSkippedFileCount();
			}
		}
		
		
		
		// Remove recorded entries that no longer exist in the local file system
		for (ExCFILES record: localRecords) {
			String fileName = record.getFILENAME();
			// Existence is checked with the recorded name as given, while findRecord ignores case.
			// A recorded name that now belongs to a directory counts as existing, and its record
			// stays.
			java.io.File localFile = new java.io.File(localFolder, fileName);
			boolean removeEntity = false;
			
			// no local file, remove
			if (!localFile.exists()) {
				removeEntity = true;
			}
			
			if (!removeEntity) { continue; }
			
			// If file doesn't exist locally, remove from cloud
			try {
				boolean f = provider.deleteFile(profile.getProfileName(), relativePath, record.getFILENAME());
				if (!f) {
					LoggingFW.log(30000, this, unnamed.F.c("") + localFile + unnamed.F.c(""));
				} else {
					LoggingFW.log(10000, LOG_TAG, unnamed.F.c("") + relativePath + unnamed.F.c("") + record.getFILENAME());
				}
				
				// The record is removed and reported as Deleted with size 0 even when deleteFile
				// returns false. Only a FileCloudException keeps the record, so the delete is
				// tried again on the next run.
				state.removeRecord(relativePath, record.getFILENAME());
				report.recordFile(profile.getProfileName(), relativePath, record.getFILENAME(), ShareSyncState.FileActions.Deleted, 0L);
				
			} catch (FileCloudException e) {
				LoggingFW.log(40000, this, unnamed.F.c("") + localFile + unnamed.F.c("") + e.getMessage());
			}
			
		}
		
	}
	
	
	private ExCFILES findRecord(List<ExCFILES> localRecords, String fileName) {
		// Linear scan that returns the first record whose name matches ignoring case, or null when
		// none does.
		for (ExCFILES record: localRecords) {
			if (record.getFILENAME().equalsIgnoreCase(fileName)) {
				return record;
			}
		}
		return null;
	}

}
