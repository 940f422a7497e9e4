package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.ImportMigrationStatus;
import com.velronia.xeams.bean.NameIntegerPair;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;

import unnamed.StringDecoder;

/**
 * Imports messages from a remote IMAP/POP server into the folders of a local user.
 * The messages of a folder are retrieved in batches whose size is given by the batch size.
 */
public class EmailImporter {
	/**
	 * First message number of the import range
	 */
	private int rangeStart;

	/**
	 * Error message
	 */
	private String errorMessage;

	/**
	 * Password of the mail IMAP/POP server
	 */
	private String password;

	/**
	 * Email address of the user. This is different from the IMAP/POP username as in local addressing
	 * the username is only the first part. 
	 */
	private String userEmail;

	/**
	 * Username on the mail IMAP/POP server
	 */
	private String user;
	
	private static final String LOG_TAG = "EmailMigrator";
	
	/**
	 * IMAP/POP server name or IP address
	 */
	private String host;
	
	/**
	 * Flag to determine if the email should be deleted from the server as soon as it's read
	 */
	private boolean deleteOnImport;
	
	/**
	 * Flag to determine if we're talking POP3 or IMAP
	 */
	private boolean pop3;
	
	/**
	 *  Flag to do a dryrun, in which case nothing is saved/altered
	 */
	private boolean dryRun;
	
	/**
	 * Port number of the IMAP/POP server
	 */
	private int port;
	
	/**
	 * Flag to determine if SSL should be used or not
	 */
	private boolean ssl;
	
	/**
	 * Number of messages to import in each batch
	 */
	private int batchSize = TGlob.strToInt(System.getProperty("import.wizard.batch.size", StringDecoder.decode("")), 100);
	
	/**
	 * The folder being imported
	 */
	private String folderName;
		
	/**
	 * Last message number of the import range
	 */
	private int rangeEnd;
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Sets the batch size
	 * @param batchSize Number of messages to import in each batch
	 */
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	
	/**
	 * Constructor
	 * @param report A container for all the details
	 */
	public EmailImporter(StatusReport report) {
		host = report.getSummary();
		port = report.getLimit();
		ssl = report.isEnabled();
		user = report.getNote();
		folderName = report.getReportName();
		password = report.getSubject();
		userEmail = report.getDetails();
		pop3 = report.isCritical();
		deleteOnImport = report.isWarning();
		rangeStart = report.getTotal();
		rangeEnd = report.getCount();
		initFlags();
	}


	/**
	 * Imports all the messages from the specified folder from the remote server in the chunks until the 
	 * total is reached
	 * 
	 * @param status
	 * @param currentFolderName The name of the IMAP folder on the remote server, to import
	 * @param totalMessagesInFolder The total number of messages in the folder
	 */
	private void importFolder(ImportMigrationStatus status, String currentFolderName, int totalMessagesInFolder) {
		int failCount = 0;
		int totalImported = 0;
		
		for (int i = 0; totalImported < totalMessagesInFolder; i++) {
			if (deleteOnImport) {
				rangeStart = 1;
				rangeEnd = batchSize;
			} else {
				rangeStart = i * batchSize + 1;
				rangeEnd = rangeStart + batchSize - 1;
			}
			if (rangeEnd > totalMessagesInFolder) {
				rangeEnd = totalMessagesInFolder;
			}
			this.folderName = currentFolderName;
			int count = importCurrentFolder(status);
			if (count == 0) {
				failCount++;
			}
			if (failCount > 10) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				break;
			}
			totalImported += count;
		}
	}
	
	/**
	 * Goes through the entire list of specified folders and imports the messages (in batches)
	 * Essentially, this just calls importFolder(...) for each folder that is selected to import
	 * 
	 * @param status
	 * @param folders
	 */
	void importAllFolders(ImportMigrationStatus status, List<NameIntegerPair> folders) {
		// Find out the grand total and send that information to the status report object
		Iterator<NameIntegerPair> folderItr;
		int totalFolders = 0;
		int totalMessages = 0;
		folderItr = folders.iterator();
		while (folderItr.hasNext()) {
			NameIntegerPair pair = folderItr.next();
			boolean importThis = pair.getIntValue() == 1;
			if (importThis) {
				String val = pair.getValue();
				totalFolders++;
				totalMessages += TGlob.strToInt(val, 0);
			}
		}
		status.setTotalFolders(totalFolders);
		status.setTotalMessage(totalMessages);
		
		for (int i = 0; i < folders.size(); i++) {
			NameIntegerPair pair = folders.get(i);
			boolean importThis = pair.getIntValue() == 1;
			if (importThis) {
				status.setCurrentFolderIndex(i);
				status.setCurrentFolderName(pair.getName());
				importFolder(status, pair.getName(), Integer.parseInt(pair.getValue()));
			}
		}
		status.setCompleted(true);
	}

	/**
	 * Constructor
	 * 
	 * @param server Remote mail server (IMAP/POP)
	 * @param port Port number of the remote mail server
	 * @param pop3 true if the protocol is POP3, false if the protocol is IMAP
	 * @param ssl true if SSL should be used to connect to mail server 
	 * @param username Username that serves as the credentials to the mail server
	 * @param password Password is used with the username for credentials to the mail server
	 * @param folder The name of the IMAP/POP folder being imported
	 * @param importAddress The destination Email address
	 * @param deleteOnImport Set to true to delete the emails on the remote server as soon as they are imported
	 * @param start Import range: first message in the folder to start the import with
	 * @param end Import range: last message in the folder to end the import with
	 */
	public EmailImporter(String server, int port, boolean pop3, boolean ssl, String username, String password, String folder, String importAddress, boolean deleteOnImport, int start, int end) {
		this.host = server;
		this.port = port;
		this.ssl = ssl;
		this.user = username;
		this.folderName = folder;
		this.password = password;
		this.userEmail = importAddress;
		this.pop3 = pop3;
		this.deleteOnImport = deleteOnImport;
		this.rangeStart = start;
		this.rangeEnd = end;
		initFlags();
	}
	
	/**
	 * Launches a background thread that iterates through the list of selected folders and migrates
	 * them one by one
	 * 
	 * @param status Keeps the details of the migration status
	 * @param folders List of folders with their message counts and selection flags
	 */
	public void startImport(final ImportMigrationStatus status, final List<NameIntegerPair> folders) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				importAllFolders(status, folders);
			}
		};
		
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * List the folders in a mailbox
	 * @return Folder names with their message counts, or null if the connection failed
	 */
	public List<NameIntegerPair> listFolders() {
		EmailAddressUtil store = createStore();
		
		try {
			boolean connected = store.connect();
			if (connected) {
				List folderNames = new ArrayList<NameIntegerPair>();
				Iterator listItr = store.getFolderNames().iterator();
				while (listItr.hasNext()) {
					String name = (String)listItr.next();
					int messageCount = -1;
					try {
						messageCount = store.getMessageCount(name, true);
					} catch (MessagingException e) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + name);
					}
					NameIntegerPair pair = new NameIntegerPair(name, "" + messageCount, messageCount);
					folderNames.add(pair);
				}
				store.disconnect();
				return folderNames;
			} 
		} catch (VelroniaException e) {
			errorMessage = e.getMessage();
		}
		return null;
	}


	/**
	 * Iterates through the historical messages on the old mail server and put them in the destination folder 
	 * @param status
	 * @param user
	 * @param engine
	 * @param store Remote email server
	 * @param totalMessages Total number of messages in the folder
	 * @return The number of messages successfully imported
	 * @throws VelroniaException
	 * @throws MessagingException
	 */
	private int importMessages(ImportMigrationStatus status, User user, RulesEngine engine, EmailAddressUtil store, int totalMessages) throws VelroniaException, MessagingException {
		/*
		 * Begin import of emails in the loop
		 */
		char ch = store.getSeparator(folderName);
		String targetFolderName;
		if (ch == '\0') {
			targetFolderName = user.getFolders().getRootPath() + properCase(folderName);
		} else if (ch != '/') {
			targetFolderName = user.getFolders().getRootPath() + properCase(TGlob.replaceStr(folderName, ch + "", TGlob.FILE_SEP));
		} else {
			targetFolderName = user.getFolders().getRootPath() + properCase(folderName);
		}
		
		if (rangeStart > totalMessages) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			status.setLastError(StringDecoder.decode("") + totalMessages);
			return 0;
		} else {
			String message;
			int count = 0, imported = 0;
			int first, last;
			boolean isLastpass = false;
			/*
			 * The range fields, when set, give the first and last message to fetch;
			 * otherwise the batch size determines the range
			 */
			if (rangeStart > 0) {
				first = rangeStart;
			} else {
				first = 1;
			}
			if (rangeEnd > 0) {
				last = rangeEnd;
			} else {
				last = first + batchSize;
			}
			while (true) {
				if (last >= totalMessages) {
					last = totalMessages;
					isLastpass = true;
				}
				
				int fetched = store.fetchMessages(first, last);
				for (int i = 0; i < fetched; i++) {
					long startTime = System.currentTimeMillis();
					byte[] byteDump = store.getMessageBytes(i);
					long endTime = System.currentTimeMillis();
					String msg1 = StringDecoder.decode("") + i + StringDecoder.decode("") + TGlob.formatTime(endTime - startTime);
					LoggingFW.log(10000, LOG_TAG, msg1);
					status.incrementProcessedSoFar();
					if (dryRun) {
						count++;
						MailMessage mailMessage = new MailMessage(byteDump);
						String subject = MailMessage.getHeader(mailMessage.getHeaders(), "Subject");
						String msgId = MailMessage.getHeader(mailMessage.getHeaders(), "Message-ID");
						String msgLen = StringDecoder.decode("") + status.getProcessedSoFar() + StringDecoder.decode("") + byteDump.length + StringDecoder.decode("") + folderName;
						message = msgLen + StringDecoder.decode("") + subject + StringDecoder.decode("") + msgId;
						LoggingFW.log(20000, this, message);
					} else {
						message = engine.formatLogEntry(byteDump, -5000, StringDecoder.decode("") + this.user + "", (byte) 7);
						user.getFolders().saveMessage(message, 1, targetFolderName, null, byteDump);
						message = StringDecoder.decode("") + status.getProcessedSoFar() + StringDecoder.decode("") + targetFolderName + "" + message;
						count++;
						LoggingFW.log(10000, LOG_TAG, message);
					}
					if (deleteOnImport) {
						store.deleteMessage(i, false);
					}
				}
				imported += fetched;
				if (isLastpass) {
					break;
				}
				first = last + 1;
				if ((rangeStart > 0) && (rangeEnd > 0) && (imported >= (rangeEnd - rangeStart))) {
					break;
				}
				last = first + batchSize;
			}
			if (deleteOnImport) {
				store.expunge();
			}
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + count);
			return count;
		}
	}

	private String properCase(String val) {
		if (val == null) {
			return null;
		} else {
			return TGlob.toProperCase(val);
		}
	}
	
	public void enableDryRun() {
		dryRun = true;
		deleteOnImport = false;
	}
	
	private EmailAddressUtil createStore() {
		EmailAddressUtil store = new EmailAddressUtil(getProtocol(), host + "" + this.port, user, password, "", "", "", null, null, false);
		store.setDebug(false);
		return store;
	}

	private void initFlags() {
		dryRun = System.getProperty("email.import.dry.run", "false").equals(StringDecoder.decode(""));
		if (dryRun) {
			deleteOnImport = false;
		}
	}
	
	/**
	 * Import the messages from the current folder into the local user's repository
	 * 
	 * @param status Keeps the details of the migration status
	 * @return The number of messages imported
	 */
	public int importCurrentFolder(ImportMigrationStatus status) {
		int totalMessages = -1;
		
		User user = UserRepository.getInstance().getUser(userEmail);
		if (user == null) {
			status.setLastError(StringDecoder.decode("") + userEmail + StringDecoder.decode(""));
			return 0;
		}
		
		RulesEngine engine = RulesRegistry.getInstance().getRuleSet(user.getProfileId());
	    EmailAddressUtil store = createStore();

	    int count = 0;
		try {
			store.connect();
			long startTime = System.currentTimeMillis();
			totalMessages = store.selectFolder(folderName);
			long endTime = System.currentTimeMillis();
			String msg2 = StringDecoder.decode("") + totalMessages + StringDecoder.decode("") + (endTime - startTime) + StringDecoder.decode("");
			LoggingFW.log(10000, LOG_TAG, msg2);
			if (totalMessages == -1) {
				store.disconnect();
				status.setLastError(StringDecoder.decode("") + folderName + StringDecoder.decode(""));
				return 0;
			} else if (totalMessages == 0) {
				/*
				 * There is nothing to be imported as there are no messages in the specified folder
				 */
				store.disconnect();
				return 0;
			}
			
			// Create the folder if it does not exist
			if (!folderName.equalsIgnoreCase(StringDecoder.decode(""))) {
				user.getFolders().createFolder(folderName);
			} 
			count = importMessages(status, user, engine, store, totalMessages);
			store.disconnect();
		} catch (Throwable e) {
			status.setLastError(e.getMessage());
			return 0;
		}
		
		return count;
	}

	/**
	 * Returns the number of messages processed at a time
	 */
	public int getBatchSize() {
		return batchSize;
	}
	
	private String getProtocol() {
		String protocol = "";
		if (this.pop3) {
			if (this.ssl) {
				protocol = "";
			} else {
				protocol = "pop3";
			}
		} else {
			if (this.ssl) {
				protocol = "imaps";
			} else {
				protocol = "imap";
			}
		}
		return protocol;
	}
}
