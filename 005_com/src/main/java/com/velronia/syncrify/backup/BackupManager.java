package com.velronia.syncrify.backup;

import com.velronia.commons.callbacks.MessageHandler;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.ThreadSafeQueue;
import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.DRFileDiffHolder;
import com.velronia.syncrify.bean.DRProfileBackupHolder;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.client.ResolvingConnector;
import com.velronia.syncrify.folders.LocalFolder;
import com.velronia.syncrify.folders.LocalFolderManager;
import com.velronia.syncrify.transfer.FileEntry;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.DefaultUserManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.RepositoryExceptionStore;
import com.velronia.syncrify.util.BackupReporter;
import com.velronia.syncrify.util.ServerFileExceptions;
import com.velronia.syncrify.util.FilterRules;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

import unnamed.StringDecoder;

/**
 * Backs up the repositories and configuration files to the configured servers.
 * Because this class also keeps track of the transfers currently running, it
 * is a singleton: the same path must not be transferred twice at the same time.
 */
public class BackupManager implements MessageHandler {

	public static final String EMPTY_VALUE = "";

	public static final String EMPTY_TEXT = "";

	/**
	 * License state when no license has been registered.
	 */
	public static final int STATE_UNLICENSED = 0;

	/**
	 * Trial license state. Also returned by checkServerStatus() when a server
	 * is usable.
	 */
	public static final int STATE_TRIAL = 1;
	
	/**
	 * Licensed state. Backups only run in this state.
	 */
	public static final int STATE_LICENSED = 2;

	private static final String EMPTY_KEY = "";

	/**
	 * Source object used for the service start/end log entries
	 */
	private static final Object logTag;

	static {
		logTag = "";
	}
	
	/**
	 * We use this to prevent multiple backups of the same server
	 */
	Hashtable<String, Long> lastRunTimes = new Hashtable<String, Long>();

	/**
	 * Transfer tasks that were requested while the same path was already being
	 * transferred. They are processed later by the cleanup loop.
	 */
	private ThreadSafeQueue<TransferTask> pendingQueue;

	/**
	 * Tasks that are currently being transferred, keyed by the path being
	 * backed up.
	 */
	private Hashtable<String, TransferTask> activeTasks = new Hashtable<String, TransferTask>(); 
	
	/**
	 * The singleton instance accessible through getInstance().
	 */
	private static BackupManager instance = null;

	/**
	 * Incremented for each registered task
	 */
	private int taskCounter = 0;
	
	/**
	 * Timestamp of the last license check. We do the license check once in an 
	 * hour 
	 */
	private long lastLicenseCheck = 0;
	
	
	/**
	 * Private constructor so no one can create an instance of this class
	 * directly.
	 */
	private BackupManager() {
		super();
		pendingQueue = new ThreadSafeQueue<TransferTask>();
	}

	
	public void backupServerFiles() {
		if ( !isLicensed() ) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		List<String> serverList = getServerList();
		if ( serverList == null ) return;
		
		for ( int i = 0; i < serverList.size(); i++ ) {
			String server = serverList.get(i);
			backupConfigFile(server, 4);
		}
	}

	
	/**
	 * Starts a thread that drains the pending queue every ten minutes.
	 */
	public void startCleanupLoop() {
		if ( !isLicensed() ) return ;

		Runnable run = new Runnable() {			
			@Override
			public void run() {
				
				while ( true ){					
					CommonUtil.sleep(1000 * 60 * 10);
					drainQueue();
				}
			}
		};
		new Thread(run).start();
	}
	
	/**
	 * Returns true if the task is already waiting in the pending queue.
	 * 
	 * @param task
	 * @return
	 */
	private boolean enqueueTask(TransferTask task) {
		try {
			if ( task == null ) return false;
			if ( pendingQueue.contains(task) ) return true;
			return false;
			
		} catch (Throwable t) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage() + StringDecoder.decode("") +  task.getName() );
			return false;
		}
	}

	public void syncAllProfiles() {
		if ( !isLicensed() ) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		List<String> serverList = getServerList();
		if ( serverList == null ) return;
		
		for ( int i = 0; i < serverList.size(); i++ ) {
			backupPath(""	, serverList.get(i), false, null);
		}
	}

	/**
	 * Backs up the users and the server data to one single server.
	 *  
	 * @param serverName the server to process
	 */
	public void timedSync(String serverName) {
		if ( getLicenseState() != STATE_LICENSED ) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		String dateTime = System.currentTimeMillis() + "";		
		
		LoggingFW.log(10000, logTag, StringDecoder.decode("") + dateTime + StringDecoder.decode("") + serverName);
		try {			
			syncUsers(serverName);
			
			backupServerData(serverName);
			
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage() );
			LoggingFW.log(40000, logTag, StringDecoder.decode("") + dateTime + StringDecoder.decode("") + serverName + StringDecoder.decode("") + t.getMessage());
		}
		LoggingFW.log(10000, logTag, StringDecoder.decode("") + dateTime + StringDecoder.decode("") + serverName);
	}
	

	/**
	 * Backs up the local folders, the data folders, the configuration files
	 * and the temporary file to one server.
	 * 
	 * @param serverName
	 */
	private void backupServerData(String serverName){
	
		/* Back up local folders here */
		syncLocalFolders(serverName);
		
		backupPath(StringDecoder.decode(""), serverName, false, null);
		backupPath(StringDecoder.decode(""), serverName, false, null);
		backupPath("", serverName, false, null);
		backupPath(StringDecoder.decode(""), serverName, false, null);
		
		/* Configuration files */
		backupConfigFile(serverName, 4);
		backupConfigFile(serverName, 8);
		backupConfigFile(serverName, 256);
		backupConfigFile(serverName, 64);
		backupConfigFile(serverName, 32);
		backupConfigFile(serverName, 128);
		
		File tempFile = TempFiles.getInstance().getFile();
		if ( tempFile.exists() ) createBackupWorker().backupOneFile(tempFile, serverName, 0, null);
	}

	/**
	 * Backs up the folders of the local folder list to the server.
	 * 
	 * @param serverName
	 */
	private void syncLocalFolders(String serverName) {
		if ( getLicenseState() != STATE_LICENSED ) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}

		int serverStat = checkServerStatus(serverName);
		if ( serverStat != STATE_TRIAL ) {
			LoggingFW.log(40000, this, serverName + StringDecoder.decode("") + serverStat);
			return;
		}

		Iterator<?> iterator = LocalFolderManager.getInstance().getFolders().iterator();
		while ( iterator.hasNext() ) {
			File folder = ((LocalFolder) iterator.next()).getFolder();
			backupPath(folder.getAbsolutePath(), serverName, true, null);
		}
	}
	
	/**
	 * Backs up this file to all servers in a separate thread, so that the
	 * caller is not blocked.
	 *    
	 * @param file
	 */
	public void backupFileAsync(File file){
		if ( getLicenseState() != STATE_LICENSED ){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		final File finalFile = file;
		Runnable run = new Runnable() {
			@Override
			public void run() {
				backupFileForAll(finalFile);
			}
		};
		new Thread(run).start();
	}
	
	/**
	 * Sends an individual file to all servers.
	 */
	public void backupFileForAll(File file){
		if ( getLicenseState() != STATE_LICENSED ) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		List<String> serverList = getServerList();
		if ( serverList == null ) return;
		
		for ( int i = 0; i < serverList.size(); i++ ){
			DRRunner backupWorker = createBackupWorker();
			backupWorker.sendFileEntry(serverList.get(i), file);
		}
	}
	
	
	
	/**
	 * Backs up one configuration file, picked by its type, to the server.
	 * Unknown types are ignored.
	 */
	private void backupConfigFile(String serverName, int type){
		
		File toCopy;
		
		switch ( type ) {
		case 8:
			toCopy = new File(DefaultUserManager.getInstance().getUserConfigFileName());
			break;
			
		case 256:
			toCopy = new File (StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
			break;
			
		case 4:
			toCopy = new File (StaticConfig.getInstance().getConfigFolder(), "");
			break;
			
		case 32:
			toCopy = new File (StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
			break;
			
		case 64:
			toCopy = RepositoryExceptionStore.getInstance().getStoreFile();
			break;
			
		case 128:
			toCopy = new File (StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
			break;
			
		default:
			return;
		}
		
		DRRunner backupWorker = createBackupWorker();
		backupWorker.backupOneFile(toCopy, serverName, type, null);
	}
	

	public void backupPluginFiles(){
		if ( getLicenseState() != STATE_LICENSED ) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		List<String> serverList = getServerList();
		if ( serverList == null ) return;

		for ( int i = 0; i < serverList.size(); i++ ) {
			backupConfigFile(serverList.get(i), 128);
		}		
	}
	
	
	public void backupCoreFiles(){
		if ( getLicenseState() != STATE_LICENSED ){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		List<String> serverList = getServerList();
		if ( serverList == null ) return;
		
		for ( int i = 0; i < serverList.size(); i++ ) {
			backupConfigFile(serverList.get(i), 256);
		}
	}

	/**
	 * Backs up the user configuration file to all servers.
	 */
	public void backupUserConfigFiles(){
		if ( getLicenseState() != STATE_LICENSED ){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		List<String> serverList = getServerList();
		if ( serverList == null ) return;
		
		for ( int i = 0; i < serverList.size(); i++ ) {
			backupConfigFile(serverList.get(i), 8);
		}
	}

	/**
	 * Backs up the repository exception store to all servers.
	 */
	public void backupRepositoryExceptionFiles(){
		if ( !isLicensed() ){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		List<String> serverList = getServerList();
		if ( serverList == null ) return;
		
		for ( int i = 0; i < serverList.size(); i++ ) {
			backupConfigFile(serverList.get(i), 64);
		}
	}

	public void backupSecondaryConfigFiles(){
		if ( !isLicensed() ){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		List<String> serverList = getServerList();
		if ( serverList == null ) return;
		
		for ( int i = 0; i < serverList.size(); i++ ) {
			backupConfigFile(serverList.get(i), 32);
		}
	}

	

	/**
	 * Mirrors the data directory when the folder contains more than two
	 * entries.
	 */
	public void trimOldBackups() {
		if ( !isLicensed() ) return;

		File folderToList = new File ( "" );
		File[] folderList = folderToList.listFiles();
		if ( folderList == null ) return;
	
		if ( folderList.length > 2 ) mirrorDataDirectory2();
		
	}
	
	
	/**
	 * Processes up to 10001 tasks of the pending queue. Nothing is done while
	 * a server sync is running.
	 */
	private void drainQueue() {

		if ( lastRunTimes.size() > 0){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		for ( int i = 0; i <= 10000; i++ ){
			
			if ( pendingQueue.isEmpty() ) return;
			TransferTask task = pendingQueue.pop();
			if ( task == null ) return ;
			
			backupPath(task.getName(), task.getFileName(), false, null);
		
			if ( i == 10000 ) LoggingFW.log(30000, this, StringDecoder.decode("") + pendingQueue.size());
		}
	}
	

	/**
	 * @return an iterator over the elements in the queue.
	 */
	public ListIterator<TransferTask> queueIterator(){
		return pendingQueue.iterator();
	}

	
	@Override
	public void handle(int messageId, Object o) {
		if (  messageId == 2 && 
				o == AppConfig.getInstance()) {
			
			backupServerFiles();
		}		
	}
	
	/**
	 * Backs up the backup folder, then writes a temporary file into it, backs
	 * that file up and deletes it.
	 * 
	 * @param serverName
	 */
	protected void backupAndDelete(String serverName){
		
		File folder = getBackupFolder();
		backupPath(folder.getPath(), serverName, false, null);
		
		File tempFile = new File ( folder,  StringDecoder.decode("") );
		
		CommonUtil.writeText(tempFile, StringDecoder.decode(""));
		createBackupWorker().backupOneFile( tempFile, serverName, 16, null);
		tempFile.delete();
	}

	/**
	 * Backs up the backup folder to all servers in a separate thread and
	 * deletes it afterwards.
	 */
	public void uploadBackupFolderAsync(){
		if ( !isLicensed() ) return;
		if ( !getBackupFolder().exists() ) return;

		Runnable run = new Runnable(){
			@Override
			public void run(){
				List<String> serverList = getServerList();
				if ( serverList == null ) return;

				for ( int i = 0; i < serverList.size(); i++ ){
					backupAndDelete(serverList.get(i));
				}
				FileUtils.deleteRecursively(getBackupFolder());
			}
		};
		new Thread(run).start();
	}
	
	/** 
	 * Backs up one directory. If the path is already being transferred, the
	 * request is ignored, or, when sequence is set, queued for later.
	 * 
	 * @param srcPath the folder to back up
	 * @param destinationServerName
	 * @param sequence if true, a request for a busy path is put on the pending queue
	 * @param holder
	 */
	public void backupPath(String srcPath, String destinationServerName, boolean sequence, DRProfileBackupHolder holder) {

		if ( isUnderActiveTask(srcPath) ) {
			
			if ( sequence == true ){
				TransferTask task = new TransferTask();
				task.setName(srcPath);
				task.setPriority(1);
				task.setFileName(destinationServerName);
				task.setCreatedTime(System.currentTimeMillis());
				
				if ( !enqueueTask(task) ) pendingQueue.push(task);
			}
			return;
		}
		
		/* Let the others know that we are backing up this directory now. */
		registerTask(srcPath, 1);

		try {
			createBackupWorker().backupDirectory(new File(srcPath), destinationServerName, 0, holder);
		} catch (VelroniaException e) {
			if ( e.getErrorCode() == 100 )
				LoggingFW.log(40000, this, StringDecoder.decode("") + destinationServerName + StringDecoder.decode(""));
			else
				LoggingFW.log(40000, this, StringDecoder.decode("") + destinationServerName + StringDecoder.decode("") + e.getMessage());
		} catch (Throwable t) {
			LoggingFW.log(40000 , this, StringDecoder.decode("") + srcPath + StringDecoder.decode(""));
		} 
		
		/* Done with this item, remove it from the list. */
		unregisterTask(srcPath);
	}
	

	/**
	 * Backs up the server data of all servers, then the configuration files.
	 */
	public void syncAllWithTimer(){
		if ( getLicenseState() != STATE_LICENSED ){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		
		String dateTime = System.currentTimeMillis() + "";		
		LoggingFW.log(10000, logTag, StringDecoder.decode("") + dateTime);

		List<String> serverList = getServerList();
		if ( serverList == null ) return;
		
		for ( int i = 0; i < serverList.size(); i++ ){
			backupServerData(serverList.get(i));
		}
		
		copyConfigFiles();
		
		LoggingFW.log(10000, logTag, StringDecoder.decode("") + dateTime);
	}
	

	
	/**
	 * Copies the configuration files that exist to all servers.
	 */
	public void copyConfigFiles(){
		if ( !isLicensed() ) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}

		DRRunner backupWorker = createBackupWorker();
		List<String> serverList = getServerList();
		if ( serverList == null ) return;
		
		File configFile =  new File (StaticConfig.getInstance().getConfigFolder() + CommonUtil.SEPARATOR + StringDecoder.decode(""));
		
		File exceptionFile = ServerFileExceptions.getInstance().getExceptionFile();
		
		File configFile2 = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("") );
		File configFile3 = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("") );
		
		for ( int i = 0; i < serverList.size(); i++ ){
			if ( configFile.exists()) backupWorker.backupOneFile(configFile, serverList.get(i), 0, null);
			if ( exceptionFile.exists()) backupWorker.backupOneFile(exceptionFile, serverList.get(i), 0, null);
			if ( configFile2.exists()) backupWorker.backupOneFile(configFile2, serverList.get(i), 0, null);
			if ( configFile3.exists()) backupWorker.backupOneFile(configFile3, serverList.get(i), 0, null);
		}
	}
	

	public void backupAllLocal(){

		if ( !isLicensed() ){
			LoggingFW.log(10000 , "", StringDecoder.decode(""));
			return;
		}

		List<String> serverList = getServerList(); 
		if ( serverList == null ) return;
		
		for ( int i = 0; i < serverList.size(); i++ ){
			String serverName = serverList.get(i);
			backupTempFile(serverName);
		}
	}

	private void backupTempFile(String serverName) {
		backupPath(StringDecoder.decode(""), serverName, false, null);
		backupPath("", serverName, false, null);
		DRRunner backupWorker = createBackupWorker();
		File tempFile = TempFiles.getInstance().getFile();
		if ( tempFile.exists() ) backupWorker.backupOneFile(tempFile, serverName, 0, null);
	}


	/**
	 * Runs a sync with every server in a separate thread.
	 */
	public void runAllAsync(){
		
		Runnable runable = new Runnable(){
			@Override
			public void run(){
				Thread.currentThread().setName(StringDecoder.decode(""));
				List<String> serverList = getServerList();
				
				for ( String serverName : serverList ){
					runSync(serverName, false);
				}
			}
		};
		
		new Thread( runable ).start();
	}
	
	
	/**
	 * Returns a copy of the list of currently processing tasks.
	 * 
	 * @return
	 */
	public List<TransferTask> getActiveTasks(){
		List<TransferTask> toReturn = new ArrayList<TransferTask>();
		toReturn.addAll(activeTasks.values());
		return toReturn;
	}

	
	public void syncAllServers(){
		
		if ( getLicenseState() != STATE_LICENSED ){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		List<String> serverList = getServerList(); 
		if ( serverList == null ) return;
		
		for ( int i = 0; i < serverList.size(); i++ ){
			syncUsers(serverList.get(i));
		}
	}

	/**
	 * Runs timedSync() for every server, then copies the configuration files.
	 */
	public void syncEachServer(){
		
		if ( getLicenseState() != STATE_LICENSED ){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}
		List<String> serverList = getServerList(); 
		if ( serverList == null ) return;
		
		for ( int i = 0; i < serverList.size(); i++ ){
			timedSync(serverList.get(i));
		}
		copyConfigFiles();
	}
	
	
	/**
	 * Go through the list of users. For each user, back up their repository
	 * folder to the destination server.
	 * 
	 * @param serverName
	 */
	public void syncUsers(String serverName) {

		if ( getLicenseState() != STATE_LICENSED ){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}

		int serverStat = checkServerStatus(serverName);
		if ( serverStat != BackupManager.STATE_TRIAL ) {
			LoggingFW.log(40000, this, serverName + StringDecoder.decode("") + serverStat);
			return;
		}

		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		List<UserBean> userList = userManager.getAllUsers();

		for ( int i = 0; i < userList.size(); i++ ) {

			DefaultUserHolder userHolder = userManager.fetchUserHolder(userList.get(i).getLogin(), null);			
			LoggingFW.log(10000, "", StringDecoder.decode("") + userHolder.getFullRepositoryPath() + StringDecoder.decode("") + serverName);
			backupPath(userHolder.getFullRepositoryPath().getAbsolutePath(), serverName, true, null);
		}
	}

	/**
	 * Backs up one profile of a user to all servers, followed by the report
	 * files. Nothing is done if the profile backup cannot be registered.
	 * 
	 * @param user
	 * @param profile
	 */
	public void backupProfile(String user, String profile) {
		if ( getLicenseState() != STATE_LICENSED ){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return;
		}

		DRProfileBackupHolder holder = BackupHolderRegistry.getInstance().addHolder(profile, user);
		if ( holder == null ) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + profile + StringDecoder.decode("") + user + StringDecoder.decode(""));
			return;
		}

		try {
			List<String> serverList = getServerList();
			if ( serverList == null ) return;

			for ( int i = 0; i < serverList.size(); i++ ){
				backupProfileToServer(user, profile, serverList.get(i), holder);
			}

			File summaryFile = BackupReporter.getInstance().getTodayReportFile();
			for ( int i = 0; i < serverList.size(); i++ ){
				DRRunner backupWorker = createBackupWorker();
				backupWorker.backupOneFile(summaryFile, serverList.get(i), 0, holder);
			}

			File profileFolder = BackupReporter.getInstance().resolveReportFile(user, profile);
			for ( int i = 0; i < serverList.size(); i++ ){
				backupPath(profileFolder.getPath(), serverList.get(i), false, holder);
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		} finally {
			BackupHolderRegistry.getInstance().remove(holder);
		}
	}

	private void backupProfileToServer(String user, String profile, String serverName, DRProfileBackupHolder holder) {
		String dateTime = System.currentTimeMillis() + "";
		LoggingFW.log(10000, logTag, StringDecoder.decode("") + dateTime + StringDecoder.decode("") + serverName + StringDecoder.decode("") + profile + StringDecoder.decode("") + user);

		try {
			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder userHolder = userManager.fetchUserHolder(user, null);
			if ( userHolder == null ) return;

			File userFolder = userHolder.getFullRepositoryPath();
			if ( userFolder.exists() ) {
				backupPath(userFolder.getAbsolutePath() + "" + profile, serverName, true, holder);
			}

			File profileFile = new File(userFolder, profile + "");
			DRRunner backupWorker = createBackupWorker();
			backupWorker.backupOneFile(profileFile, serverName, 0, holder);
			backupWorker.backupOneFile(new File(userFolder, profile + StringDecoder.decode("")), serverName, 0, holder);

			FilterRules retentionManager = new FilterRules(user);
			File retentionFile = retentionManager.getRecordFile();
			if ( retentionFile != null && retentionFile.exists() ) {
				backupWorker.backupOneFile(retentionFile, serverName, 0, holder);
			}
			retentionManager.close();

		} catch (Throwable t) {
			String transferred = holder != null ? StringDecoder.decode("") + holder.getTotalTransferredBytesStr() : "";
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
			LoggingFW.log(40000, logTag, StringDecoder.decode("") + dateTime + StringDecoder.decode("") + serverName + StringDecoder.decode("") + profile + StringDecoder.decode("") + user + StringDecoder.decode("") + t.getMessage() + transferred);
			return;
		} finally {
			String transferred = holder != null ? StringDecoder.decode("") + holder.getTotalTransferredBytesStr() : "";
			LoggingFW.log(10000, logTag, StringDecoder.decode("") + dateTime + StringDecoder.decode("") + serverName + StringDecoder.decode("") + profile + StringDecoder.decode("") + user + transferred);
		}
	}
	
	/**
	 * Copies the data folder into the backup folder, leaving out the entries
	 * rejected by the filter.
	 */
	public void mirrorDataDirectory2(){
		File sourceFile = new File("");
		File targetFile = getInstance().getBackupFolder();
		if ( !targetFile.exists() ) targetFile.mkdirs();
		
		FileFilter fileFilter = new FileFilter(){
			@Override
			public boolean accept(File pathName) {
				if ( pathName.getName().equalsIgnoreCase(StringDecoder.decode(""))) return false;
				else return true;
			}
		};
		
		try {
			CommonUtil.copyFilesFiltered(sourceFile, targetFile ,fileFilter, false);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")); 
		}
	}


	/**
	 * Lists the files of a user's profile as known by the server.
	 *  
	 * @param user the user whose repository is listed
	 * @param profile the profile folder under the user's repository
	 * @param serverName the server name
	 */
	public List<DRFileDiffHolder> listRepositoryDiffs(String user, String profile, String serverName) throws VelroniaException{
				
		UserManager userMgr = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder userHolder = userMgr.fetchUserHolder(user, null);
		if ( userHolder == null ) {
			throw new VelroniaException(StringDecoder.decode("") + user);
		}
		
		File userFolder = userHolder.getFullRepositoryPath();
		if ( !userFolder.exists() ) {
			throw new VelroniaException(StringDecoder.decode("") + user + StringDecoder.decode("") + userFolder);
		}
		

		String absolutePath = userFolder.getAbsolutePath() + "" + profile;
		List<DRFileDiffHolder> toReturn = new ArrayList<DRFileDiffHolder>();
		
		collectDiffs( toReturn, new File(absolutePath), serverName );
		
		return toReturn;
		
	}

	
	/**
	 * Recursively walks through the local folders and collects the server's
	 * file entries of each folder, deepest folders first.
	 */
	private void collectDiffs( List<DRFileDiffHolder> diffHolder, File node, String serverName){
		
		File[] files = node.listFiles();
		
		if ( files == null ){
			LoggingFW.log(30000, this, StringDecoder.decode("") + node + StringDecoder.decode(""));
			return ;
		}
		
		/* For each folder, call this method recursively */
		for (File file : files) {
			if ( file.isDirectory() ) collectDiffs( diffHolder, file, serverName );
					
		}	
		
		addLocalDiffs(diffHolder, node, serverName);
	}
	
	
	/**
	 * Lists the folder on the server and adds one holder with the server's
	 * LMD and size for each file.
	 * 
	 * @param diffHolder the result set to pass to the caller
	 * @param node
	 * @param serverName
	 */
	private void addLocalDiffs( List<DRFileDiffHolder> diffHolder, File node, String serverName){

		DRRunner drRunner = new DRRunner();
		List<FileEntry> fileList = null;
		try {
			 fileList = drRunner.listRemoteFiles( node, serverName, null );
			
			if ( fileList == null ){
				return;
			} else {
				
				for(FileEntry file : fileList) {
					
					DRFileDiffHolder diffItem = new DRFileDiffHolder();
					
					diffItem.slaveLmd = file.getModified();
					diffItem.slaveSize = file.getSize();
					diffItem.setLocalFile(node.getAbsoluteFile(), file.getName());
					diffHolder.add(diffItem);
				}
			}
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + node + StringDecoder.decode("") + serverName + StringDecoder.decode("") + e.getMessage());
		}
	}
	
	
	/**
	 * Get the backup folder
	 * @return a File value
	 */
	public File getBackupFolder(){
		return new File ( StringDecoder.decode("") );
	}

		
	
	/**
	 * Remove the entry for the task with this name from the active task list.
	 * 
	 * @param name
	 */
	public void unregisterTask( String name) {
		
		TransferTask task = activeTasks.remove(name);
		if ( task != null ){
			LoggingFW.log(10000, "", StringDecoder.decode("") + name + StringDecoder.decode("") + CommonUtil.formatDuration(task.getElapsedTime()));
		}
	}

	/**
	 * 
	 * @param name name of the task to observe
	 * @param priority the priority of the task
	 */
	public void registerTask( String name, int priority ) {
		TransferTask task = new TransferTask();
		task.setPriority(priority);
		task.setStatus(++taskCounter);
		task.setName(name);
		task.setCreatedTime(System.currentTimeMillis());			
		
		if ( activeTasks.containsKey(name) ){
			LoggingFW.log(30000, this, StringDecoder.decode("") + name );
			return;
		}
		
		activeTasks.put(name, task);		
	}
	

	/**
	 * Check if the resource being requested has already been registered for
	 * a transfer.
	 * 
	 * @param name name of the path to check
	 * @return true if we have a registered transfer for the specified path or an
	 * upper level; otherwise, return false
	 */
	private boolean isUnderActiveTask( String name ) {
		
		List<TransferTask> activeTaskList = getActiveTasks();
		for ( int i = 0; i < activeTaskList.size(); i++ ){
			if ( name.startsWith(activeTaskList.get(i).getName()) ) return true;
		}
		return false;
	}
	
	/**
	 * Return the server list of the configuration file.
	 * @return list of servers
	 */
	public List<String> getServerList(){
		String serverList = AppConfig.getInstance().getStringValue("");
		return CommonUtil.splitList(serverList);
	}
	
	/**
	 * @return the license state stored in the configuration
	 */
	public int getLicenseState(){
		return AppConfig.getInstance().getIntValue("", STATE_UNLICENSED);
	}
	
	/**
	 * Refreshes the license, then checks if backups are allowed.
	 * 
	 * @return true if the license state is licensed
	 */
	public boolean isLicensed(){
		refreshLicense();
		if ( getLicenseState() == STATE_LICENSED ) return true;
		else return false;
	}

	/**
	 * Checks the license at most once an hour. When the license type is lower
	 * than licensed, the configuration value is reset and saved.
	 * 
	 * @return true if the configuration has been changed
	 */
	public boolean refreshLicense(){
		if ( getLicenseState() != STATE_LICENSED ) return false;
		
		if ( lastLicenseCheck + 3600000 > System.currentTimeMillis()) return false;
		lastLicenseCheck = System.currentTimeMillis();
		
		LicenseManager lm = new LicenseManager();
		if ( lm.isExpired() ) return false;
		
		int state = lm.getLicenseType();
		if ( state < BackupManager.STATE_LICENSED ){
			try {
				AppConfig.getInstance().setConfigValue("" , "");
				AppConfig.getInstance().saveConfig();
				return true;
				
			} catch (InvalidInputException e) {
				return false;
			}
		}
		else return false;
	}
	
	
	/**
	 * Return the suffix that identifies the OS family to the servers
	 */
	public String getOsSuffix() {
		if ( PlatformDetector.isOsFamilyA()) return EMPTY_KEY;
		else if ( PlatformDetector.isOsFamilyC()) return StringDecoder.decode(""); 
		else if ( PlatformDetector.isOsFamilyB()) return StringDecoder.decode(""); 
		else return StringDecoder.decode("");			
	}
	
	
	/**
	 * return the active tasks to the caller
	 * @return
	 */
	public Iterator<TransferTask> activeTaskIterator(){
		return activeTasks.values().iterator();
	}
	
	/**
	 * Return one instance of the class to the caller    
	 * @return An instance of this class
	 */
	public static BackupManager getInstance(){
		
		if ( instance == null ){
			instance = new BackupManager();
		}
		return instance;
	}
	


	/**
	 * Talk to the remote server and verify what it returns. 
	 * 
	 * @return 1 if the server can be used, 2 if the OS family does not match,
	 * 3 if the time zone does not match, 0 if the response is not recognized,
	 * -1 if no response was received and -2 on errors
	 */
	public int checkServerStatus(String server){

		try {
			URL address = new URL(server);
			String statusUrl = address.getProtocol() + StringDecoder.decode("") + address.getHost() + StringDecoder.decode("") + address.getPort() + StringDecoder.decode("");
			
			ResolvingConnector rc = new ResolvingConnector();
			String responseText = rc.fetchTextWithTimeout (statusUrl, 30000); 
			
			if ( responseText == null ) return -1;
			TokenHolder responseList = new TokenHolder(responseText.trim(), "");
			
			if ( responseList.getTokenCount() < 2 ) return 0;

			if ( responseList.getTokenAt(0).equals("") == false ||
					responseList.getTokenAt(1).equals("") == false ) {
				return 0;
			}

			/* make sure we are working with the same OS family. Otherwise, the
			 * file name encoding might not be the same
			 */
			boolean osFamilyOk = true;
			if ( responseList.getTokenCount() >= 3){
				String serverState = responseList.getTokenAt(2);
				osFamilyOk = serverState.equals(getOsSuffix());
			}

			/* Make sure the time zones are identical */
			boolean timeZoneSame = true;
			if ( responseList.getTokenCount() >= 4 ){
				String timeZone = responseList.getTokenAt(3);
				timeZoneSame = timeZone.equals( TimeZone.getDefault().getOffset(System.currentTimeMillis()) + "");
				
				if ( timeZoneSame == false ){
					LoggingFW.log(40000, this, StringDecoder.decode("") + TimeZone.getDefault().getOffset(System.currentTimeMillis()) + StringDecoder.decode("") + responseList.getTokenAt(3) + StringDecoder.decode(""));
				}
			}

			if ( timeZoneSame && osFamilyOk ) {
				return BackupManager.STATE_TRIAL;
				
			} else {
				
				if ( !osFamilyOk ) return 2;
				
				else return 3;
			}
			
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return -2;
	}

	/**
	 * Run a sync with this server now, either in the calling thread or in a
	 * new one. A server that was synced within the last ten days is skipped.
	 */
	public void runSync(final String serverName, boolean async) {
		if ( !isLicensed() ) return;
		
		if ( OperationStats.getInstance().running ){
			LoggingFW.log(20000, this, StringDecoder.decode("") + OperationStats.getInstance().toString());
			return;
		}
		
		OperationStats.getInstance().start(serverName);
			 
		Long previousTime = lastRunTimes.get(serverName);
		if ( previousTime != null &&  (previousTime    + 10*24*60*60000 ) > System.currentTimeMillis() ){
			LoggingFW.log(30000, this, StringDecoder.decode("") + CommonUtil.formatTimestamp(previousTime));
			return;
		}

		final Runnable run = new Runnable(){
			@Override
			public void run(){
								
				long startTime = System.currentTimeMillis();
				lastRunTimes.put(serverName, new Long(startTime));
		
				try {
					if ( serverName == null ){
						LoggingFW.log(20000, this, StringDecoder.decode(""));
						syncEachServer();							
						LoggingFW.log(20000, this, StringDecoder.decode("") + CommonUtil.formatDuration(System.currentTimeMillis() - startTime));

					} else {
						
						LoggingFW.log(20000, this, StringDecoder.decode("") + serverName);
						timedSync(serverName);
						LoggingFW.log(20000, this, StringDecoder.decode("") + serverName + StringDecoder.decode("") + CommonUtil.formatDuration(System.currentTimeMillis() - startTime));
					}
		
				} catch (Throwable t) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
								
				} finally {
					lastRunTimes.remove(serverName);
					OperationStats.getInstance().stop();
				}
			}
		};
		
		if ( async ){
			new Thread(run).start();
		} else {
			run.run();
		}
	}

	private DRRunner createBackupWorker() {
		return new DRRunner(AppConfig.getInstance().getIntValue("", 5));
	}

	/**
	 * @return the number of pending tasks, -1 if there is no queue and -2 on errors
	 */
	public int getQueueSize() {
		if ( pendingQueue == null ) return -1;
		try {
			return pendingQueue.size();
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
			return -2;
		}
	}

}
