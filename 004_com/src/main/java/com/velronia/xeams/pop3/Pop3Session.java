package com.velronia.xeams.pop3;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.storage.SortedIntList;
import com.velronia.commons.util.CallCounter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Hashes;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.pop3.server.Pop3ServerConsumer;
import com.velronia.commons.util.net.pop3.server.PopStatHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.imap.MessageSetEntry;
import com.velronia.xeams.imap.MailboxState;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.users.DataFolderCache;
import com.velronia.xeams.users.LoginHistory;
import com.velronia.xeams.users.MailboxStore;
import com.velronia.xeams.users.StoredFileRecord;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.MessageStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.MailDateFormat;

import unnamed.StringDecoder;

public class Pop3Session implements Pop3ServerConsumer {
	private User user;
	private SortedIntList folder = null;
	private String folderName = "";

	/**
	 * Reloads the folder index and returns the number of stored messages and their total size.
	 */
	@Override
	public PopStatHolder getStatistics(){
		// Must reset the folder
		if (folder != null){
			folder.release();
		}
		folder = user.getFolders().readMessageIndex(folderName);
		
		if( MailboxStore.isIndependentRepository() ) return getMailboxStat();
		List l = user.getFolders().getIndexedRecords(folderName, 1, folder.size(), folder);
		int size = 0;
		int count = 0;
		for (int i=0; i < l.size(); i++){
			StoredFileRecord sfr = (StoredFileRecord)l.get(i);
			File file = new File(RulesEngine.resolveKey(sfr.getStorageType(), sfr.getFileNumberText()) + TGlob.FILE_SEP + sfr.buildFileName());
			
			if (file.exists()){
				long filesize = file.length();
				count++;
				size = (int)(size + filesize);
			}
		}
		PopStatHolder res = new PopStatHolder();
		res.setTotalMessages(count);
		res.setTotalMessageSize(size);
		return res;
	}
	
	@Override
	public boolean isSTARTTLSEnabled() {
		if (AppConfig.getInstance().isTomcatStartedOnSecurePort() && AppConfig.getInstance().isStartTLS4Pop3Enabled() == true) return true;
		else return false;
	}
	
	/**
	 * Returns the file holding the message at the requested index, or a placeholder message file.
	 */
	@Override
	public File getMessage(int requestedMessageIndex){
		if (folder == null){
			getStatistics();
		}

		if( MailboxStore.isIndependentRepository() ) return fetchMessageFile(requestedMessageIndex);
		
		File res = null;
		List messages = user.getFolders().getIndexedRecords(folderName, requestedMessageIndex, requestedMessageIndex, folder);
		if (messages == null || messages.size() < 1){
			// No record matches the requested index
			LoggingFW.log(40000, this, StringDecoder.decode("") + requestedMessageIndex + StringDecoder.decode("") + user.getEmail() + StringDecoder.decode("") + (folder == null ? -1 : folder.size()));
			res = createEmptyMessageFile((StoredFileRecord)null);
		} else {
			// Only one message matches the requested index
			StoredFileRecord sfr = (StoredFileRecord)messages.get(0);
			File rawMessageData = new File(RulesEngine.resolveKey(sfr.getStorageType(), sfr.getFileNumberText()) + TGlob.FILE_SEP + sfr.buildFileName());
			if (rawMessageData.exists()) {
				res = rawMessageData;
			} else {
				// The stored file is missing; hand out a placeholder message instead
				res = createEmptyMessageFile(sfr);
			}
		}
		
		return res;
	}

	/**
	 * Returns the number of each entry in the given range, used for the independent repository.
	 */
	private List<Integer> listMessageIds(int startIndex, int lastIndex) {
		
		// Fetch all messages
		MailboxState mbstate = user.getFolders().fetchMessages(getFolderPath(), startIndex, lastIndex, folder, true);
		// Collect the number of each entry
		List<Integer> resp = new ArrayList<Integer>(lastIndex - startIndex + 1);
		for(int i=0; i < mbstate.entries.size(); i++) {
			MessageSetEntry mse = (MessageSetEntry)mbstate.entries.get(i);
			resp.add(mse.getNumber());
		}
		return resp;
		
	}
	
	@Override
	public void close(){
		
		if (user == null) return;
		
		// Release this user's POP3 session hold
		RecentMessageTracker.getInstance().forget(user.getEmail());
	}
	
	/**
	 * Returns the sizes of all messages when fileNumber is -1, otherwise the size of the one message.
	 */
	@Override
	public List<Integer> getMessageList(int fileNumber){
		List<Integer> res = null;
		if (folder == null){
			// The user may have accessed this method before authentication has taken place
			getStatistics();
		}
		// Determine the range that we need. If the fileNumber is -1 then we assume all
		// otherwise we just retrieve the one record
		int lowerBound = 0;
		int upperBound = 0;
		if (fileNumber == -1){
			lowerBound = 1;
			upperBound = folder.size();
		} else {
			upperBound = fileNumber;
			lowerBound = fileNumber;
		}
		
		if( MailboxStore.isIndependentRepository() ) return listMessageIds(lowerBound, upperBound);
		
		// List the matching files
		List l = user.getFolders().getIndexedRecords(folderName, lowerBound, upperBound, folder);
		res = new ArrayList<Integer>(upperBound - lowerBound + 1);

		for (int i=0; i < l.size(); i++){
			StoredFileRecord sfr = (StoredFileRecord)l.get(i);
			File file = new File(RulesEngine.resolveKey(sfr.getStorageType(), sfr.getFileNumberText()) + TGlob.FILE_SEP + sfr.buildFileName());
			if (file.exists()){
				res.add(new Integer((int)file.length()));
			}
		}
		
		return res;
	}
	
	/**
	 * Performs secure authentication.
	 * Returns: 0 - Invalid credentials
	 * 1 - All's good!
	 * 2 - Credentials are Okay but another POP connection is active.
	 */
	@Override
	public int authenticateAPOP(String email, String hashPassword, String digest, String remoteHost, boolean isUsingSecureConnection){
		
		String clearTextPass = digest;

		String passwordAccepted = hashPassword;

		CallCounter cc = CallCounter.getInstance();
		String temp = digest + "" + hashPassword;
		if (cc.tryIncrement(remoteHost, email, temp, (byte) 1)) return 0;

		// Get the user
		
		User u = UserRepository.getInstance().getUser(email);
		
		// Now perform the password check and set all the variables
		
		if (u == null) {
			// It's a non-existent user then!
			cc.record(remoteHost, email, temp, (byte) 1, false);
			return 0;
		} else {
			String actualPassword = u.getPassword();
			clearTextPass += actualPassword; 
			clearTextPass = Hashes.hashUtf8(clearTextPass);
			if (clearTextPass.equalsIgnoreCase(passwordAccepted)){
				new LoginHistory().record(remoteHost, email, LoginHistory.LoginSource.POP3, isUsingSecureConnection);
				
				// Get their email address now
				String emailAddress = u.getEmail();
				if (RecentMessageTracker.getInstance().acceptIfNew(emailAddress)){
					cc.record(remoteHost, email, temp, (byte) 1, true);
					user = u;
						
					user.getFolders().clearDeletedMessages();
						
					return 1;
				} else {
					LoggingFW.log(30000, this, StringDecoder.decode("") + email);
					return 2;
				}
			} else {
				// Incorrect password
				cc.record(remoteHost, email, temp, (byte) 1, false);
				return 0;
			}
		}
	}
	
	private String getFolderPath(){
		return user.getFolders().resolveFolderPath( folderName );
	}
	
	@Override
	public List<String> getMessageUID(int fileNumber) {
		List<String> names = new ArrayList<String>(100);
		if (folder == null){
			// The user may have accessed this method before authentication has taken place
			getStatistics();
		}

		if (folder == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return names; // Return the empty list so that we do not blow up the rest of the application
		}
		
		if( MailboxStore.isIndependentRepository() ) return collectUids(fileNumber, names);
		
		List l = user.getFolders().getIndexedRecords(folderName, 1, Integer.MAX_VALUE, folder);
		if (l.size() != folder.size()){
			LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
		}
		
		if (fileNumber > 0){
			StoredFileRecord sfr = (StoredFileRecord)l.get(fileNumber - 1);
			names.add(StringDecoder.decode("") + sfr.getSize());
		} else {
			for (int i=0; i < l.size(); i++){
				StoredFileRecord sfr = (StoredFileRecord)l.get(i);
				names.add(StringDecoder.decode("") + sfr.getSize());
			}
		}
		return names;
	}
	
	private File fetchMessageFile(int fileNumber) { 
		// Fetch just one message file and just by fileNumber
		MailboxState mbstate = user.getFolders().fetchMessages(getFolderPath(), fileNumber, fileNumber, folder, true);
		if(mbstate.entries == null || mbstate.entries.size() == 0) return createEmptyMessageFile((StoredFileRecord)null);
		
		// Copy the one message into a temporary file
		byte[] bytes = DataFolderCache.getInstance().getDataFolder(getFolderPath()).readEntryBytes((MessageSetEntry)mbstate.entries.get(0));
		File res = TempFileManager2.getInstance().createTempFile();
		TGlob.saveBytesToFile(res, bytes);
		return res;
	}
	
	/**
	 * Logs the message in the system audit.
	 */
	@Override
	public void displayError(String message){
		LoggingFW.log(40000, this, StringDecoder.decode("") + message);
	}

	/**
	 * Returns a single marker entry when requested and STARTTLS is required, otherwise an empty list.
	 */
	@Override
	public List<String> getCapabilities(final boolean markDeliveredAsRead) {
		final List<String> res = new ArrayList<String>();
		
		if (markDeliveredAsRead && isSTARTTLSEnabled()) {
			res.add("");
			return res;
		}
		
		return res;
	}

	/**
	 * Release the file after a successful transmission
	 */
	@Override
	public void fileProcessed(final File file){
		if( MailboxStore.isIndependentRepository() ) file.delete();
	}

	/**
	 * Used for independent POP3 repository
	 */
	private PopStatHolder getMailboxStat(){
		final List l = getMessageEntries(1, folder.size());
		long size = 0L;
		for(final Iterator i=l.iterator();i.hasNext();){
			final MessageSetEntry entry = (MessageSetEntry)i.next();
			size += entry.getNumber();
		}
		final PopStatHolder res = new PopStatHolder();
		res.setTotalMessages(l.size());
		res.setTotalMessageSize(size);
		return res;
	}
	
	private List<String> collectUids(final int position, final List<String> res){
		try {
		String msgnum;
			final String mailboxName = getFolderPath();
			final MessageStore store = DataFolderCache.getInstance().getDataFolder(mailboxName);
			if (position == -1){
				final RandomAccessFile raf = store.openIndexFile(false);
				try{
					final int count = folder.size();
					for (int i=0; i < count; i++){ // Read each message entry through the open index file
						final MessageSetEntry e = store.readEntryAt(folder.get(i), raf);
						if (e == null) continue;
						msgnum = new StringBuilder(StringDecoder.decode("")).append(e.getUid()).toString();
						res.add(msgnum);
					}
				} finally {
					try{raf.close();} catch(IOException ioe){}
				}
				return res;
			}
			
			final int uid = folder.get(position - 1);
			final MessageSetEntry e = store.readEntry(uid);
			if (e == null) // This is possible! If the uid does not exist then the entry would not be found
				return res;
			msgnum = new StringBuilder(StringDecoder.decode("")).append(e.getUid()).toString();
			res.add(msgnum);
			return res;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Performs insecure authentication. When the password is sent across the circuit in clear text!
	 * Returns: 0 - Invalid credentials
	 * 1 - All's good!
	 * 2 - Credentials are Okay but another POP connection is active.
	 */
	@Override
	public int authenticate(String userName, String password, String ipAddress, boolean isUsingSecureConnection){
		CallCounter cc = CallCounter.getInstance();
		
		// Stop here if the call counter rejects this attempt
		if (cc.tryIncrement(ipAddress, userName, password, (byte) 1)) return 0;

		// Otherwise get the User and check password
		String emailAddress;
		
		User u = UserRepository.getInstance().getUser(userName);
		
		// Now perform the password check and set all the variables
		
		if (u == null) {
			// User does not exist
			cc.record(ipAddress, userName, password, (byte) 1, false);
			return 0; // Failure to authenticate
		}
		
		if (u.checkPassword(password, ipAddress, LoginHistory.LoginSource.POP3, isUsingSecureConnection)){
			emailAddress = u.getEmail();
				
			// Must check if we can retrieve mail or not!
			if (RecentMessageTracker.getInstance().acceptIfNew(emailAddress)){
				cc.record(ipAddress, userName, password, (byte) 1, true);
					
				user = u;
					
				user.getFolders().clearDeletedMessages();
					
				return 1; // Successful authentication
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + userName);
				return 2; // Authentication is successful but the user has an open session already
			}
		} else {
			// Incorrect password
			cc.record(ipAddress, userName, password, (byte) 1, false);
			return 0; // Invalid password
		}
		
	}
	
	/**
	 * Used for independent POP3 repository
	 */
	private List<MessageSetEntry> getMessageEntries(final long startIndex, final long endIndex){
		final String mailboxName = getFolderPath();
		final MailboxState entries = user.getFolders().fetchMessages(mailboxName, (int)startIndex, (int)endIndex, folder, true);
		return entries.entries;
	}
	
	private File createEmptyMessageFile(final StoredFileRecord sfr){
		final String crlf = "\r\n";
		
		final MailDateFormat df = new MailDateFormat();
		String date = "";
		
		try{
			if (sfr != null){
				final Date d = TGlob.dateStrToDate(sfr.getFileNumberText());
				date = new StringBuilder(StringDecoder.decode("")).append(df.format(d)).append(crlf).toString();
			} else {
				date = new StringBuilder(StringDecoder.decode(""))
				.append(df.format(new Date(System.currentTimeMillis()))).toString();
			}
		}catch(InvalidInputException iie){
			// Leave the date out if it cannot be parsed
		}
		
		final String content = new StringBuilder(StringDecoder.decode("")).append(crlf).append(date).append(crlf)
		.append(crlf).append(StringDecoder.decode("")).toString();
		
		File f = null;
		try {
			f = File.createTempFile(StringDecoder.decode(""), StringDecoder.decode(""));
			TGlob.saveToFile(f, content);
			f.deleteOnExit();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			f = null;
		}
		return f;
	}

	/**
	 * Deletes the given messages from the current folder.
	 */
	@Override
	public void deleteMessages(final java.util.List<Integer> messageNumbers) {
		if(messageNumbers == null || messageNumbers.size() == 0) return;
		if(folder == null) return;
		user.getFolders().deleteMessages(folderName, folder, messageNumbers);
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
