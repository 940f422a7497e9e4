package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailClient;
import com.velronia.commons.util.Utility;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.ImportMigrationStatus;
import com.velronia.xeams.bean.NameIntegerPair;
import com.velronia.xeams.rulesengine.FolderPaths;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.mailGeneric;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;

import unnamed.StringDecoder;

/**
 * Imports mails from a foreign mail account (POP3 or IMAP) into a local user's
 * folders. Here is how this class can be used:<br><br><code> MailboxImporter importer = 
 * new MailboxImporter(<br>"localhost", // host of target email account<br> 110, // port number of target email account<br> 
 * false, // SSL<br> false, // TLS<br> "password", // password of target email account<br> 
 * "login", // login name of target email account<br> 
 * "folder1",// folder name from where the messages will be
 * imported<br> "user",// local account where the
 * messages will go to<br>false,// Messages are not deleted from the remote account<br>
 * 0, // import all messages from beginning<br> 0);// import all messages until
 * the last one in the remote account<br>importer.importMailbox(status);</code>
 */

public class MailboxImporter {

	private String host;
	private int port;
	private String password;
	private String folderName;
	private String loginName;
	private String userId;
	private boolean deleteAfterImport;
	private String errorMessage;
	private boolean useSsl;
	private boolean useTls;
	private boolean testMode;
	private int startIndex;
	private int messageLimit;
	private static final String EMPTY = "";

	/**
	 * Creates an importer from the given account settings.
	 */

	public MailboxImporter(AccountConfig bean) {
		super();
		this.host = bean.getHost();
		this.port = bean.getPort();
		this.useTls = bean.isUseTls();
		this.password = bean.getPassword();
		this.folderName = bean.getFolderName();
		this.loginName = bean.getLoginName();
		this.userId = bean.getUserId();
		this.useSsl = bean.isUseSsl();
		this.deleteAfterImport = bean.isDeleteAfterImport();
		this.startIndex = bean.getStartIndex();
		this.messageLimit = bean.getMessageLimit();
		detectTestMode();
	}

	/**
	 * Batch size determines how many messages are retrieved in a round trip
	 * to/from target POP3 or IMAP account. It is read from a system property
	 * and falls back to 100. Latency
	 * may be significant to retrieve a few thousand messages. Increasing the
	 * batch size may result in more time consumed per round trip, but time
	 * saved in latency.
	 */
	
	private int batchSize = Utility.strToInt(System.getProperty(EMPTY,
			StringDecoder.decode("")), 100);
	
	/**
	 * Number of messages retrieved at once from POP3 or IMAP server. Latency is
	 * usually significant for mailbox migration over internet. Larger the batch
	 * size, lesser the latency.
	 * 
	 * @return
	 */
	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * Number of messages retrieved at once from POP3 or IMAP server. Latency is
	 * usually significant for mailbox migration over internet. Larger the batch
	 * size, lesser the latency.
	 */
	public void setBatchSize(int size) {
		this.batchSize = size;
	}

	/**
	 * @param host
	 *            Host name or IP Address of POP3 server. Required
	 * @param port
	 *            POP3 port of POP3 server. Required
	 * @param password
	 *            Password required to access POP3 account. Required
	 * @param loginName
	 *            POP3 Login name
	 * @param folderName
	 *            Folder Name
	 * @param userId
	 *            Local user on the system into whose account the mail
	 *            is supposed to go
	 * @param deleteAfterImport
	 *            Whether or not mail is to be deleted from POP3 server after
	 *            import
	 * @param startIndex
	 *            Index of the first message to import. Optional
	 * @param messageLimit
	 *            Index of the last message to import. Optional
	 */
	public MailboxImporter(String host, int port, boolean useSsl,
			boolean useTls, String password, String folderName,
			String loginName, String userId, boolean deleteAfterImport,
			int startIndex, int messageLimit) {
		super();
		this.host = host;
		this.port = port;
		this.useTls = useTls;
		this.password = password;
		this.folderName = folderName;
		this.loginName = loginName;
		this.userId = userId;
		this.useSsl = useSsl;
		this.deleteAfterImport = deleteAfterImport;
		this.startIndex = startIndex;
		this.messageLimit = messageLimit;
		detectTestMode();
	}

	/**
	 * This method will start importing the mailbox. Depending upon number of
	 * messages in the target pop3 account, this may take a while.
	 * You may invoke this method in a separate thread to process this
	 * proess. Returns the number of imported messages; zero means nothing
	 * was imported or an error occurred.
	 */
	public int importMailbox(ImportMigrationStatus status) {

		User user;

		if ((user = UserRepository.getInstance().getUser(userId)) == null) {
			status.setLastError(StringDecoder.decode("")
					+ userId + StringDecoder.decode(""));
			return 0;
		}

		int messageCount;
		FolderPaths folderPaths = RulesEngine.getInstance()
				.getFolderPaths(user.getProfileId());
		MailClient pop3;
		int totalMessagesProcessed = 0;
		pop3 = openMailStore();

		try {
			// The result of the connection attempt is not checked
			pop3.connect();

			long tims = System.currentTimeMillis();
			messageCount = pop3.getMessageCount(folderName);
			LoggingFW.log(10000, EMPTY,
					StringDecoder.decode("")
							+ messageCount + StringDecoder.decode("") + (System.currentTimeMillis() - tims) + StringDecoder.decode(""));

			if (messageCount == -1) {
				pop3.close();
				status.setLastError(StringDecoder.decode("")
						+ folderName + StringDecoder.decode(""));
				return 0;
			} else if (messageCount == 0) {
				pop3.close();
				return 0;
			}

			String rootPath = user.getFolders().getRootPath();
			if (!isWithinRoot(rootPath, rootPath + formatFolderName(folderName))) {
				pop3.close();
				status.setLastError("Invalid folder name: " + folderName);
				return 0;
			}

			if (!folderName.equalsIgnoreCase(StringDecoder.decode(""))) {
				user.getFolders().createFolder(folderName);
			}

			totalMessagesProcessed = importMessages(status, user, folderPaths, pop3,
					messageCount);

			pop3.close();
			return totalMessagesProcessed;
		} catch (Throwable e) {
			status.setLastError(e.getMessage());
			return 0;
		}
	}

	private int importMessages(ImportMigrationStatus status, User user, FolderPaths folderPaths,
			MailClient pop3, int messageCount) throws VelroniaException, MessagingException {

		int deltaMessages = 0;
		boolean allDone = false;
		int s = 1;
		int e;
		int fullBatch = this.batchSize; // full batch size. If reached, break
		int processed = 0;
		String folderPath;
		int totalMessagesProcessed = 0;
		byte[] b = null;
		long t;

		char fileSeparator = pop3.findSeparator(folderName);

		if (fileSeparator == '\0') {
			folderPath = user.getFolders().getRootPath()
					+ formatFolderName(folderName);
		} else if (fileSeparator == '/') {
			folderPath = user.getFolders().getRootPath()
					+ formatFolderName(folderName);
		} else {
			// Replace the server's separator with the local file separator
			folderPath = user.getFolders().getRootPath()
					+ formatFolderName(Utility.replaceStr(folderName,
							fileSeparator + EMPTY, Utility.FILE_SEP));
		}

		if (!isWithinRoot(user.getFolders().getRootPath(), folderPath)) {
			status.setLastError("Invalid folder name: " + folderName);
			return 0;
		}

		if (startIndex > messageCount) {
			LoggingFW
					.log(30000, this,
							StringDecoder.decode(""));
			status.setLastError( StringDecoder.decode(EMPTY)
					+ messageCount);
			return 0;
		}

		s = startIndex > 0 ? startIndex : 1;
		e = messageLimit > 0 ? messageLimit : s + (fullBatch);

		if (e >= messageCount) {
			allDone = true;
			e = messageCount;
		}

		while (true) {

			deltaMessages = pop3.fetchMessages(s, e);

			int nomsgs = deltaMessages;

			// Now process the messages - one by one
			//
			for (int i = 0; i < nomsgs; i++) {

				t = System.currentTimeMillis();
				b = pop3.getMessageBytes(i);

				LoggingFW
						.log(10000, EMPTY,
								StringDecoder.decode("")
										+ i
										+ StringDecoder.decode("")
										+ Utility.formatTime(System.currentTimeMillis() - t));

				status.incrementProcessedSoFar();

				if (testMode) {
					processed++;
					mailGeneric msg = new mailGeneric(b);
					String subject = mailGeneric.getHeader(
							msg.getHeaders(), EMPTY);
					String date = mailGeneric.getHeader(
							msg.getHeaders(), EMPTY);
					LoggingFW
							.log(20000,
									this,
									StringDecoder.decode(EMPTY)
											+ status.getProcessedSoFar()
											+ StringDecoder.decode("")
											+ b.length
											+ StringDecoder.decode("") + folderName
											+ StringDecoder.decode("")
											+ subject
											+ StringDecoder.decode("")
											+ date);
				} else {
					String subValue = folderPaths.parseMessageBytes(b, -5000,
							StringDecoder.decode("") + password + EMPTY, (byte) 7);
					user.getFolders().saveMessage(subValue,
							1, folderPath, null, b);
					processed++;
					LoggingFW
							.log(10000,
									EMPTY,
									StringDecoder.decode("")
											+ status.getProcessedSoFar()
											+ StringDecoder.decode("")
											+ folderPath + EMPTY
											+ subValue);
				}

				// Mark the message deleted on the server when requested
				if (deleteAfterImport) {
					pop3.setDeleted(i, false);
				}

			}

			if (allDone) {
				break;
			}

			s = e + 1;

			// Stop once the requested range of messages has been processed
			if (startIndex > 0 && messageLimit > 0
					&& processed >= (messageLimit - startIndex)) {
				break;
			}

			e = s + (fullBatch);

			if (e >= messageCount) {
				allDone = true;
				e = messageCount;
			}

		} // end of while

		if (deleteAfterImport) {
			pop3.expunge();
		}

		totalMessagesProcessed = processed;
		LoggingFW.log(10000, EMPTY,
				StringDecoder.decode("") + totalMessagesProcessed);
		return totalMessagesProcessed;

	}

	private void detectTestMode() {
		testMode = System.getProperty(EMPTY, EMPTY)
				.equals(StringDecoder.decode(""));
		if (testMode) {
			deleteAfterImport = false;
		}
	}

	private void importFolder(ImportMigrationStatus status, String folderName,
			int messageCount) {

		int processed;
		int totalProcessed = 0;
		int defaultErrorLimit = 10;
		int totalErrors = 0;
		int msgnum = 0;
		while (totalProcessed < messageCount) {
			if (deleteAfterImport) {
				startIndex = 1;
				messageLimit = batchSize;
			} else {
				startIndex = batchSize * msgnum + 1;
				messageLimit = startIndex + batchSize - 1;
			}

			if (messageLimit > messageCount) {
				messageLimit = messageCount;
			}
			this.folderName = folderName;
			processed = importMailbox(status);

			if (processed == 0) {
				totalErrors++;
			}
			if (totalErrors > defaultErrorLimit) {
				LoggingFW.log(30000, this,
						StringDecoder.decode(""));
				return;

			}
			msgnum++;
			totalProcessed += processed;
		}
	}

	private MailClient openMailStore() {

		MailClient mailStore = new MailClient(getProtocol(), host + EMPTY + port,
				password, loginName, EMPTY, EMPTY, EMPTY,
				null, null, false);
		mailStore.setDebug(false);
		return mailStore;
	}

	private String getProtocol() {
		String protocol;

		if (useSsl) {
			if (useTls) {
				protocol = StringDecoder.decode("");
			} else {
				protocol = StringDecoder.decode("");
			}
		} else {
			if (useTls) {
				protocol = StringDecoder.decode("");
			} else {
				protocol = StringDecoder.decode("");
			}
		}

		return protocol;
	}

	/**
	 * Activates test mode
	 */
	public void enableTestMode() {
		this.testMode = true;
		this.deleteAfterImport = false;
	}

	private String formatFolderName(String input) {
		if (input == null) {
			return null;
		}
		return Utility.toProperCase(input);
	}

	private boolean isWithinRoot(String rootPath, String path) {
		try {
			String root = new File(rootPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			return target.equals(root) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Gets the last error message, if any
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * List folders of a foreign mailbox
	 * 
	 * @return
	 */
	public List<NameIntegerPair> listFolders() {

		MailClient mailStore = openMailStore();
		try {
			if (mailStore.connect()) {
				List folders = mailStore.getFolderNames();
				List folderBeans = new ArrayList();
				for (Iterator i = folders.iterator(); i.hasNext();) {
					String folderName = (String) i.next();
					int messageCount = -1;
					try {
						messageCount = mailStore
								.getMessageCount(folderName, true);
					} catch (MessagingException e) {
						LoggingFW.log(40000, this,
								StringDecoder.decode("")
										+ folderName);
					}
					folderBeans.add(new NameIntegerPair(folderName,
							messageCount + "", messageCount));
				}
				mailStore.close();
				return folderBeans;
			} else {
				return null;
			}
		} catch (VelroniaException e) {
			this.errorMessage = e.getMessage();
			return null;
		}
	}

	void importFolders(final ImportMigrationStatus status, final List<NameIntegerPair> folders) {
		int totalFolders = 0;
		int totalMessages = 0;
		for (Iterator<NameIntegerPair> i = folders.iterator(); i.hasNext();) {
			NameIntegerPair aFolder = (NameIntegerPair) i.next();
			if (aFolder.getIntValue()==1) {
				 String chkVal = aFolder.getValue();
				totalFolders++;
				totalMessages+= Utility.strToInt(chkVal, 0);
			}
		}
		status.setTotalFolders(totalFolders);
		status.setTotalMessage(totalMessages);
		
		for (int j = 0; j < folders.size(); j++) {
			NameIntegerPair aFolder =  (NameIntegerPair) folders.get(j);
			if (aFolder.getIntValue()==1) {
				status.setCurrentFolderIndex(j);
				status.setCurrentFolderName(aFolder.getName());
				importFolder(status, aFolder.getName(),
						Integer.parseInt(aFolder.getValue()));
			}
		}
		status.setCompleted(true);
	}


	public void importFoldersInBackground(final ImportMigrationStatus status, final List<NameIntegerPair> folders) {
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				importFolders(status, folders);
			}
		};
		new Thread(r).start();
	}


}
