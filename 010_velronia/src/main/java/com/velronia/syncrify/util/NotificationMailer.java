/*
 * Builds plain-text messages about backups, new users, user reports and free disk space, and hands
 * each to sendMail, which sends it through a mailer obtained from BaseRequestHandler. The backup,
 * user-report and disk-space methods share lastSentTimes as a throttle: each reads its key,
 * returns if the stored time is under ten minutes old, stores the current time, then purges old
 * entries before building the message. Bodies combine the host name and first valid address from
 * NetworkUtils with values specific to the message. One shared instance is created lazily by
 * getInstance.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import static unnamed.StringDecoder.decode;

/**
 * Sends notification e-mails. The time each kind of message was last sent is
 * kept in a cache; a message is not sent again within 10 minutes. Before sending,
 * entries older than 1 hour are purged from the cache.
 */
public class NotificationMailer {
	
	private static NotificationMailer instance = null;
	/**
	 * Maps a message key to the millisecond time it was last sent; entries leave only through
	 * purgeStaleEntries.
	 */
	private Hashtable<String, Long> lastSentTimes = new Hashtable<String, Long>();
	
	public void sendBackupReport(){
		// Example: a stored time 4 minutes old is greater than now minus 600000 ms, so the call
		// returns; at 11 minutes old it falls through and sends.
		Long dt = lastSentTimes.get(decode(""));
		// Only send this every 10 mins
		if (null != dt && dt > System.currentTimeMillis() - 10 * 60 * 1000){
			return;
		}
		// The time is stored before the message is built and sent, so a failed send still blocks
		// another attempt for ten minutes.
		lastSentTimes.put(decode(""), new Long(System.currentTimeMillis())); 
		
		purgeStaleEntries();
		
		LoggingFW.log(10000, decode(""), 
				decode(""));
		
		// Only the absolute path is computed and put in the message; the file is neither read nor
		// checked for existence.
		String backupReportFileCache = new File(StaticConfig.getInstance().getConfigFolder(), decode("")).getAbsolutePath();
		StringBuffer sbMessage = new StringBuffer();
		sbMessage.append(decode(""))
		.append(NetworkUtils.getHostName2()).append(decode("")).append(NetworkUtils.getFirstValidAddress()).append(decode(""))
		.append(decode("")).append(decode("")).append(backupReportFileCache).append(decode("")).append(decode(""));
		
		// The boolean from sendMail is ignored, so a failed send shows only in the log.
		sendMail(decode(""), sbMessage.toString());
	}

	/**
	 * The constructor is private, so this lazily created instance is the only one callers can get.
	 */
	public static NotificationMailer getInstance() {
		if (null == instance) {
			instance = new NotificationMailer();
		}
		return instance;
	}
	
	private NotificationMailer() {
	}

	/**
	 * Logs and returns false when the mailer throws VelroniaException, true otherwise; it applies
	 * no throttle itself, so callers that skip lastSentTimes, such as sendNewUserNotification,
	 * send on every call.
	 */
	public boolean sendMail(String subject, String body) {
		Mailer mailer = BaseRequestHandler.getMailer(decode(""));
		
		try {
			mailer.send(
					AppConfig.getInstance().getStringValue(""),
					"",
					"",
					subject, 
					body);  
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		} 
		return true;
	}

	private void purgeStaleEntries() {
		// Keys are collected first and removed in a second loop, so the table is not changed while
		// its enumeration is walked. Example: an entry stored 61 minutes ago is older than 3600000
		// ms and is removed.
		Enumeration keys = lastSentTimes.keys();
		List<String> keysToDelete = new ArrayList<String>();
		
		while (keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			Long dt = lastSentTimes.get(key);
			if (null != dt && dt < System.currentTimeMillis() - 60 * 60 * 1000){
				keysToDelete.add(key);
			}
		}
		
		for (int i=0;i<keysToDelete.size();i++){
			lastSentTimes.remove(keysToDelete.get(i));
		}
	}

	/**
	 * Sends a notification about a new user.
	 * 
	 * @param user
	 * @param note
	 * @return true if the mail was sent or skipped by configuration
	 */
	public boolean sendNewUserNotification(DefaultUserHolder user,	String note) {
		// Short circuit
		if (AppConfig.getInstance().getStringValue(decode(""), "").equals(decode(""))){
			return true;
		}
		
		// This method neither reads nor writes lastSentTimes, so repeated calls each produce a
		// mail.
		LoggingFW.log(10000, decode(""), 
				decode(""));
		
		StringBuffer sbMessage = new StringBuffer();
		sbMessage.append(decode(""))
		.append(decode("")).append(user.getFullName()).append(decode("")).append(user.getLogin()).append(decode("")).append(decode(""))
		.append(NetworkUtils.getHostName2()).append(decode("")).append(NetworkUtils.getFirstValidAddress()).append(decode(""));
		
		return sendMail(decode("") + user.getFullName() 
				+ decode(""), sbMessage.toString());
	}

	public void sendUserReport(String userLogin){
		Long dt = lastSentTimes.get(decode("") + userLogin);
		if (null != dt && dt > System.currentTimeMillis() - 10 * 60 * 1000){
			return;
		}
		// The key includes the login, so reports for different users do not block each other.
		lastSentTimes.put(decode("") + userLogin, new Long(System.currentTimeMillis()));
		
		purgeStaleEntries();
		
		// The lookup runs after the send time is stored, so an unknown login still records a time
		// and then returns here without mail.
		DefaultUserHolder dUserHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userLogin, null);
		if (null == dUserHolder){
			return;
		}
		
		LoggingFW.log(10000, decode(""), 
				decode(""));
		
		StringBuffer sbMessage = new StringBuffer();
		sbMessage.append(decode(""))
		.append(decode("")).append(dUserHolder.getFullName()).append(decode("")).append(userLogin).append(decode("")).append(dUserHolder.getDiskQuota()).append(decode("")).append(decode(""))
		.append(NetworkUtils.getHostName2()).append(decode("")).append(NetworkUtils.getFirstValidAddress()).append(decode(""));
		
		String subject = dUserHolder.getFullName() + decode("");
		
		sendMail(subject, sbMessage.toString());
	}

	public void sendDiskSpaceReport(File currentDir){
		// A null directory returns before the throttle is touched, so it does not block a later
		// report.
		if (null == currentDir) return;
		
		Long dt = lastSentTimes.get(decode(""));
		if (null != dt && dt > System.currentTimeMillis() - 10 * 60 * 1000){
			return;
		}
		lastSentTimes.put(decode(""), new Long(System.currentTimeMillis())); 
		
		purgeStaleEntries();
		
		LoggingFW.log(10000, decode(""), 
				decode(""));
		
		// The test is a string prefix match on absolute paths, so any path that begins with the
		// temp directory's path counts.
		boolean isGenericToTmpFolder = currentDir.getAbsolutePath().startsWith(TempFileManager.getInstance().getSystemTempDirectory());
		
		StringBuffer sbMessage = new StringBuffer();
		// Free space is read from currentDir while the message is built and formatted by
		// FileUtil.formatSize.
		sbMessage.append(decode(""))
		.append(decode(""))
		.append(FileUtil.formatSize(currentDir.getFreeSpace())).append(decode("") + currentDir.getAbsolutePath())
		.append(decode("")).append(decode(""))
		.append(NetworkUtils.getHostName2()).append(decode("")).append(NetworkUtils.getFirstValidAddress()).append(decode(""));
		if (isGenericToTmpFolder) {
			// Extra text when the folder lies under the system temp directory
			sbMessage.append(decode(""));	
			sbMessage.append(decode(""))
			.append(decode(""));	
		}
		
		sendMail(decode(""), sbMessage.toString());
	}
}
