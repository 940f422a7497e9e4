package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores list of deletable files, per sessionId.<br><br>
 * 
 * Items are removed from this utility either when they are actually deleted, or 
 * if they belong to a session that is no longer active. Groups of inactive sessions are dropped
 * at most once every 10 minutes.<br>
 * <br>
 * The list of sessions is obtained from the <i>SessionRegistry</i>
 */
public class PendingDeletions
{
	private static PendingDeletions instance = null;
	
	/**
	 * Pending groups keyed by sessionId.
	 */
	private Hashtable<Integer,PendingGroup> pending;
	private long lastCleanup = System.currentTimeMillis();
	private PendingDeletions()
	{
		pending = new Hashtable <Integer,PendingGroup>();
	}
	
	/**
	 * Deletes the files pending for a particular sessionId and forgets them.
	 * 
	 * @param sessionId
	 * @return creation time of the portion of files stored for this sessionId, or -1 if there is none
	 */
	public long deleteGroup(int sessionId)
	{
		Integer key = new Integer(sessionId);
		PendingGroup pg = pending.get(key);
		if (pg == null)
			return -1L;
		
		File f;
		String fullName;
		for (Iterator it = pg.files.iterator(); it.hasNext();)
		{
			f = (File) it.next();
			fullName = f.getAbsolutePath();
			fullName = unnamed.F.c("") + pg.label +unnamed.F.c("")+fullName;
			if (f.isFile())
			{
				if (f.delete())
					LoggingFW.log(10000, "DeletionLog",unnamed.F.c("")+fullName); 
				else
				{
					LoggingFW.log(10000, "DeletionLog",unnamed.F.c("")+fullName); 
				}
			}
			else
			if (f.isDirectory())
			{
				if (CommonUtil.deleteRecursively(f))
				{
					LoggingFW.log(10000, "DeletionLog",unnamed.F.c("")+fullName); 
				}
				else
				{
					LoggingFW.log(10000, "DeletionLog",unnamed.F.c("")+fullName); 
				}
			}
		}
		pg.files.clear();
		pending.remove(key);
		purgeStaleGroups();
		return pg.createdAt;
	}
	
	/**
	 * Adds a file that has been picked for deletion under the given sessionId, to the list of similar objects on record.
	 * 
	 * @param sessionId the user sessionId
	 * @param f the file marked for deletion
	 * @param label label used when logging the deletion
	 */
	public void addPendingFile(int sessionId, File f, String label)
	{
		Integer key = new Integer(sessionId);
		PendingGroup group = (PendingGroup)pending.get(key);
		
		if (group == null)
		{
			group = new PendingGroup(label);

			pending.put(key, group);
		}

		group.files.add(f);
	}
	
	public static PendingDeletions getInstance()
	{
		if (instance == null)
			instance = new PendingDeletions();
		return instance;
	}
	
	private void purgeStaleGroups()
	{
		if (lastCleanup + 10 * 60 * 1000 > System.currentTimeMillis())
			return;

		try
		{
			Map activeSessions = SessionRegistry.getInstance().getSessions();
			Set activeKeys = activeSessions.keySet();
			

			Integer key;
			PendingGroup group;
			Enumeration e = pending.keys();
			while (e.hasMoreElements())
			{
				key = (Integer) e.nextElement();
				if (activeKeys.contains(key))
					continue;

				LoggingFW.log(20000,this,unnamed.F.c("")+key+unnamed.F.c(""));
				group = (PendingGroup) pending.get(key);
				if (group != null)
					group.files.clear();
				pending.remove(key); // This is how expired groups are removed from the records
			}
		}
		catch (Throwable t)
		{
			LoggingFW.log(40000, this, unnamed.F.c("")+t.getMessage());
		}
		
		lastCleanup = System.currentTimeMillis();
	}

	/**
	 * Files pending deletion for one session.
	 */
	private class PendingGroup
	{
		long createdAt;
		String label;
		List<File> files;

		PendingGroup(String label)
		{
			this.label = label;
			createdAt = System.currentTimeMillis();
			files = new ArrayList<File>();
		}
	}
}
