/*
 * Watches one source folder of an IMAP account and hands its messages to a MessageProcessor. The
 * mail store is built from WatchConfig and connected lazily on first use by findInbox, startIdle
 * or processSince, and getFolderNames needs that connection to have been made already. startIdle
 * opens the watcher's source folder read-write, registers this object as its message-count
 * listener and gives the folder to an IdleManager. Each arrival reaches messagesAdded, which
 * processes the batch and re-arms the watch. processSince handles older mail through a
 * received-date search, and both paths share processMessages, which flags accepted messages and
 * expunges them.
 */
package com.velronia.xeams.imap.watcher;

import com.sun.mail.imap.IdleManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

import unnamed.StringDecoder;

/**
 * Responsible for watching the specified folder for new messages.
 */
public class FolderIdleWatcher implements MessageCountListener {

  /**
   * Set by startIdle; stays null before that, which isIdleRunning reports as not running.
   */
  private Folder folder;
  private WatchConfig config;
  EmailAddressUtil mailStore;
  private boolean connected = false;
  private MessageProcessor sessionFactory;
  private FolderWatcher watcher;
	private IdleManager idleManager;
  
  public FolderIdleWatcher(MessageProcessor sessionFactory, WatchConfig config, FolderWatcher watcher) {
  	this.config = config;
  	this.sessionFactory = sessionFactory;
  	this.watcher = watcher;
	}
  
  public static final String blankMarker = "";

	/*
	 * This method connects all the resources necessary to provide services of this class.
	 */
  private void ensureConnected() throws VelroniaException {
  	// Only the first successful call builds and connects the store. connected turns true only
  	// after connect returns, so a failed connect throws and the next call tries again with a new
  	// store.
  	if (connected) {
  		return;
  	}
  	mailStore = new EmailAddressUtil(config.createMailConfig());
  	mailStore.connect();
  	connected = true;
  }
  
	/**
	 * Clearing the field lets isIdleRunning report false and makes the next startIdle build a
	 * fresh manager.
	 */
	public void stopIdle() {
		if (idleManager == null) {
			return;
		}
		idleManager.stop();
		idleManager = null;
	} 
  
  public String findInbox() throws VelroniaException {
  	ensureConnected();
  	for (Iterator<String> it = getFolderNames().iterator(); it.hasNext();) {
			String folderName = (String) it.next();
			if (folderName.equalsIgnoreCase("")) {
				return folderName;
			}
		}
  	LoggingFW.log(30000, this, StringDecoder.decode(""));
		return "";
  }

  /**
   * Returns false before startIdle, after stopIdle, or once the folder has been closed; only when
   * the folder is open does the manager's own state decide.
   */
  public boolean isIdleRunning() {
  	
  	if (idleManager == null) {
  		return false;
  	}
  	
  	if (folder == null) {
  		return false;
  	}
  	
  	if (!folder.isOpen()) {
  		LoggingFW.log(30000, this, StringDecoder.decode("") + folder.getFullName());
  		return false;
  	}
  	LoggingFW.log(20000, this, StringDecoder.decode(""));
  	return idleManager.isRunning();
  }
  
  public List<String> getFolderNames() {
    return mailStore.getFolderNames();
	}
  
  private void processMessages(Folder folder, Message [] messages) {
  	if (messages == null) {
  		return;
  	}
		// Progress marker for the error log: 0 if no message had been accepted yet, 1 if one had,
		// 2 if the failure came from expunge.
		int step = 0;   
		try {
	  	boolean atLeastOneJobCompleted = false;
			for (Message m : messages) {
				// A result of 1 accepts the message. Of three messages where only the second
				// returns 1, only the second is flagged SEEN and DELETED.
				if (sessionFactory.process(folder, m, config, watcher) == 1) {
					step = 1;
					m.setFlag(Flags.Flag.SEEN, true);
					m.setFlag(Flags.Flag.DELETED, true);
					atLeastOneJobCompleted = true;
				}
			}
			step = 2;
			// Expunging once per batch, and only when something was flagged, removes all deleted
			// messages in one call.
			if (atLeastOneJobCompleted) {
				folder.expunge();
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + step + StringDecoder.decode("") + e.getMessage());
		}
  }
  
	/**
	 * Initializes IMAP IDLE command
	 */
  public boolean startIdle() throws VelroniaException {
  	
  	ensureConnected();
  	
  	// Stopping first keeps a restart from leaving an older manager watching.
  	if (idleManager != null) {
  		stopIdle();
  	}
  	
  	folder = mailStore.getFolder(watcher.source);
  	if (folder == null) {
  		LoggingFW.log(40000, this, StringDecoder.decode("") + watcher.source + StringDecoder.decode("") + config.serverHost);
  		return false;
  	}
  	ExecutorService es = Executors.newCachedThreadPool();
  	try {
  		this.idleManager = new IdleManager(mailStore.getSession(), es);      // this guy has an executor (threads) 
  		
  		// Opened read-write because processMessages sets flags and expunges.
  		if (!folder.isOpen()) {
  			folder.open(Folder.READ_WRITE);
  		}
  		// The listener is added before watching so the first notification reaches messagesAdded.
  		folder.addMessageCountListener(this);
  		idleManager.watch(folder);
  		return true;
  	} catch (MessagingException e) {
  		LoggingFW.log(40000, this, StringDecoder.decode("") + folder.getFullName());
  		return false;
		} catch (IOException e1) {
  		LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
  		return false;
		}
  }
    
  /**
   * Initiates search from the specified start date for the specified folder
   */
	public boolean processSince(long sinceWhen) throws VelroniaException {
		
		ensureConnected();
		
		// The folder name list is fetched from the server only while config has none cached.
		if (config.folderNames == null) {
			config.folderNames = getFolderNames();
		}
		SearchTerm st;
		Folder sourceFolder = mailStore.getFolder(watcher.source);
		if (sourceFolder == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + watcher.source);
			return false;
		}
		try {
			if (!sourceFolder.isOpen()) {
				sourceFolder.open(Folder.READ_WRITE);
			}
			// GE selects messages received at or after sinceWhen, taken as epoch milliseconds.
			st = new ReceivedDateTerm(ComparisonTerm.GE, new Date(sinceWhen));
			Message[] msg = sourceFolder.search(st);
			if ((msg != null) && (msg.length > 0)) {
				System.out.println(StringDecoder.decode("") + watcher.source + StringDecoder.decode("") + msg.length + StringDecoder.decode("") + Thread.currentThread().getName());
				processMessages(sourceFolder, msg);
			}
			// Returns true even when nothing matched; false only for a missing folder or a
			// MessagingException.
			return true;
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}
  

	/**
	 * Processes the messages added to the watched folder and resumes watching it.
	 */
	public void messagesAdded(MessageCountEvent messageCountEvent) {
		Folder eventFolder = (Folder) messageCountEvent.getSource();
		Message [] messages = messageCountEvent.getMessages();
		System.out.println(StringDecoder.decode("") + eventFolder + StringDecoder.decode("") + messages.length + StringDecoder.decode("") + Thread.currentThread().getName());
		processMessages(eventFolder, messages);
		try {
			idleManager.watch(eventFolder);              // watch again after handling the event
		} catch (MessagingException e) {
  		LoggingFW.log(40000, this, StringDecoder.decode("") + eventFolder.getFullName());
		}
 	}


	/**
	 * Removals, including those caused by the expunge in processMessages, are ignored.
	 */
	@Override
	public void messagesRemoved(MessageCountEvent messageCountEvent) {
		// Unused for the time being...
	}

	

}
