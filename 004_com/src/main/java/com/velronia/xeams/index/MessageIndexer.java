package com.velronia.xeams.index;

import com.velronia.commons.contract.WorkingStatus;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.xeams.bean.QueuedMessageBean;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Asynchronously indexes enqueued e-mails 
 * 
 */
public class MessageIndexer implements ScheduledTask {

	
	/*
	 * Pending e-mails are kept in one queue per index key (profile and message type).
	 * A scheduled task flushes each queue to its index in bulk.
	 */
	
	private Hashtable<String, ConcurrentLinkedQueue<MailRecord>> queuesByKey = null;
	private static MessageIndexer INSTANCE = null;
	
	
	/**
	 * Returns the number of e-mails pending to be committed to an index of the specified origin.
	 * @param key An index identifier
	 * @return int the number of e-mails pending to be committed to an index of the specified origin.
	 */
	public int pendingCount(String key) {
		Queue queue = queuesByKey.get(key);
		if (queue==null) {
			return -1;	// Nah, not seen that index location yet. 
		}
		return queue.size();		// Let's see, as of now how many e-mails are pending ...
	}

	/**
	 * @return List list of keys that will be used to build the index. 
	 */
	public List<String> listQueueKeys() {
		List<String> keys = new ArrayList<String>();
		Enumeration<String> e = queuesByKey.keys();
		while(e.hasMoreElements()) {
			keys.add(e.nextElement());
		}
		return keys;
	}
	
	
	
	/**
	 * Indexes the specified directory. <br>
	 * This method traps all throwable and allows indexing of the folder to proceed
	 * @param msgType Message type
	 * @param dir Folder whose e-mail files are indexed
	 * @see MessageIndexer#indexAll(WorkingStatus)
	 */
	private void indexDirectory(int msgType, File dir) {
		
		PatternFileFilter	fil = new PatternFileFilter();
		fil.addInclude(unnamed.h.k(""));
		File []files = dir.listFiles(fil);
		if (files==null) {
			return;
		}
		for (int i=0; i < files.length; i++) {
			try {
				indexFile(dir.getName(), files[i], msgType);
			} catch (Throwable th) {
				LoggingFW.log(40000, this, unnamed.h.k("") + files[i] + unnamed.h.k("") + unnamed.h.k("") + th.getMessage());
			}
		}
		LoggingFW.log(10000, "", unnamed.h.k("") + dir.getName() + unnamed.h.k("") + msgType + unnamed.h.k("") + queuesByKey.size());
		flushAll();
		LoggingFW.log(10000, "", unnamed.h.k("") + dir.getName() + unnamed.h.k("") + msgType + unnamed.h.k("") + queuesByKey.size());
		
	}
	
	
	
	/**
	 * Flushes all pending messages
	 */
	public void flush() {
		flushAll();
	}
	
	/**
	 * Drains the queue into its index and closes the index
	 */
	private void writeBatch(ConcurrentLinkedQueue<MailRecord> batch) {
		
		MailRecord record;
		
		MessageIndex index = null;
		while((record = batch.poll())!=null) {
			
			int msgType = record.getMsgType();
			int score = record.getScore();
			if (index == null) {
				// First record: open the index
				try {
					index = new MessageIndex(record.getSubject(), msgType, score);
				}
				catch (VelroniaException se) {
					LoggingFW.log(40000, this, se.getMessage(), se);
					return;
				}
			}
			if (!index.matchesKey(msgType, score)) {
				LoggingFW.log(40000, this, unnamed.h.k("") + msgType + unnamed.h.k("") + score);
			}

			index.addCampaign(record);
		}
		
		if (index != null) {
			try {
				index.closeIndex();
			} catch (VelroniaException se) {
				LoggingFW.log(40000, this, se.getMessage(), se);
				return;
			}
		}

	}
	
	/**
	 * Recreates the index from scratch
	 * @param ws Receives progress updates, may be null
	 * @throws VelroniaException if the existing index cannot be deleted
	 */
	public void indexAll(WorkingStatus ws) throws VelroniaException {

		File indexFile = new File(MessageIndex.getRootPath()); // See if already there	
		if (indexFile.exists()) {
			if (!FileUtil.deleteDirectory(indexFile)) {
				throw new VelroniaException(unnamed.h.k("") + indexFile.getAbsolutePath() + unnamed.h.k(""), -1);
			}
		}
		
		if (ws!=null) {
			ws.updateWorkingStatus(1, unnamed.h.k(""), 0);
		}
		indexFolder(1, ws);

		if (ws!=null) {
			ws.updateWorkingStatus(1, unnamed.h.k(""), 0);
		}
		indexFolder(2, ws);
		
		if (ws!=null) {
			ws.updateWorkingStatus(1, unnamed.h.k(""), 0);
		}
		indexFolder(0, ws);
	}
	
	private MessageIndexer() {
		queuesByKey = new Hashtable<String, ConcurrentLinkedQueue<MailRecord>>(11);
		TaskScheduler.getInstance().addTask(this);
	}
	
	@Override
	public String getScheduledTaskName() {
		return unnamed.h.k("");
	}
	
	/**
	 * Adds the filename to the queue of its profile and message type
	 * @param dirName Folder name under which the file resides
	 * @param garbledFileNameWithoutFileExt Name of the e-mail file
	 * @param profileId Profile the e-mail belongs to
	 * @param msgType Message type
	 * @param subject Subject line of the e-mail
	 * @param sender Sender of the e-mail
	 */
	public void enqueue(String dirName, String garbledFileNameWithoutFileExt, int profileId, int msgType, String subject, String sender) {

		if ((garbledFileNameWithoutFileExt==null) || (garbledFileNameWithoutFileExt.trim().length() == 0)) {
			return;	// Ignore blanks
		}
		
		try {
			queueFor(profileId, msgType).add(new MailRecord(dirName, garbledFileNameWithoutFileExt, msgType, profileId, subject, sender));
		} catch (Throwable e) {
			LoggingFW.log(40000, this, unnamed.h.k("") + garbledFileNameWithoutFileExt + unnamed.h.k("") + e.getClass().getName() + unnamed.h.k("") + e.getMessage());
		}
		
	}
	
	
	/**
	 * Safely flushes all pending messages
	 */
	@Override
	public void runScheduledTask(boolean paused) {
		flushAll();
	}
	
	/**
	 * Indexes all the date folders under the folder configured for the given message type
	 * @param folder Message type
	 * @param status Receives progress updates, may be null
	 */
	private void indexFolder(int folder, WorkingStatus status) {
		File folderFile = new File(RulesEngine.getConfigString(folder));
		
		File []profiles = folderFile.listFiles();
		if (profiles==null) {
			LoggingFW.log(30000, this, unnamed.h.k("") + folderFile + unnamed.h.k(""));
			return;
		}
		for(int i=0;i<profiles.length;i++) {
			String profileIdStr = profiles[i].getName();
			try {
				// Only folders named as dates are indexed
				TGlob.dateStrToDate(profileIdStr);
				if (status!=null) {
					status.updateWorkingStatus(1, unnamed.h.k("") + profileIdStr + unnamed.h.k("") + (i+1) + unnamed.h.k("") + profiles.length, 0);
				}
				indexDirectory(folder, profiles[i]);
			} catch (InvalidInputException ie) {
				LoggingFW.log(30000, this, unnamed.h.k("") + profileIdStr + unnamed.h.k("") + ie.getMessage());
			} catch (Throwable th) {
				// Let the process continue, despite an error
				LoggingFW.log(40000, this, unnamed.h.k("") + profileIdStr + unnamed.h.k("") + profiles[i] + unnamed.h.k("") + th.getMessage());
			}
		}
	}
	

	private void indexFile(String profileIdStr, File file, int msgType) {
		
		MessageFileHolder mfh;
		try {
			mfh = new MessageFileHolder(file.getName(), msgType, false);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage()); 
			return;
		}
			
		QueuedMessageBean thread = new QueuedMessageBean(file, null);
		if (thread.isValid()) {
			String subject = thread.getSubject();
			String sender = thread.getSender();
			if (subject == null) {
				subject = unnamed.h.k("");	// Let's not add null
			}
			enqueue(profileIdStr, file.getName(), mfh.getProfileId(), msgType, subject, sender);
		}
		
	}

	/**
	 * @return MessageIndexer the single shared instance, created on first use
	 */
	public static MessageIndexer getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MessageIndexer();
		}
		return INSTANCE;
	}
	
	
	/**
	 * Flushes all pending messages to disk 
	 */
	private void flushAll() {
		Enumeration<String> e = queuesByKey.keys();
		while(e.hasMoreElements()) {
			String key = e.nextElement();
			ConcurrentLinkedQueue<MailRecord> batch = queuesByKey.get(key);
			if (batch==null) {
				continue;
			}
			writeBatch(batch);
		}
	}
	
	/**
	 * Returns the queue associated with the specified profile and message type
	 * @param profileId Profile ID
	 * @param msgType Message type
	 * @return the queue, created if not there yet
	 */
	private Queue<MailRecord> queueFor(int profileId, int msgType) {
		String key = profileId + "" + msgType;
		ConcurrentLinkedQueue<MailRecord> queue = queuesByKey.get(key);
		if (queue!=null) {
			return queue;
		}
		queue = new ConcurrentLinkedQueue<MailRecord>();
		queuesByKey.put(key, queue);
		return queue;
	}
	
}
