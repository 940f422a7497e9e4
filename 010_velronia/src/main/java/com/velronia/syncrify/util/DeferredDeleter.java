package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public class DeferredDeleter
{
	private static DeferredDeleter instance = null;
	private long lastCleanupTime = System.currentTimeMillis();
	private Hashtable<Integer, DeletionGroup> groups;

	public static DeferredDeleter getInstance()
	{
		if (instance == null)
		{
			instance = new DeferredDeleter();
		}
		return instance;
	}

	/**
	 * Go through "groups" and get rid of hung up files.
	 * 
	 */
	private void cleanupStaleGroups()
	{
		try
		{
			if (lastCleanupTime + 10 * 60 * 1000 > System.currentTimeMillis())
			{
				return; // no need to clean up yet; let them linger around for a bit.
			}

			// Find all active jobs
			Set<Integer> activeJobIds = JobRegistry.getInstance().getJobs().keySet();

			// Go through the list of groups and remove stale ones
			for (Enumeration<Integer> en = groups.keys(); en.hasMoreElements();)
			{
				Integer jobId = en.nextElement();
				if (!activeJobIds.contains(jobId))
				{
					LoggingFW.log(20000, this, StringDecoder.decode("") + jobId + StringDecoder.decode(""));
					DeletionGroup delGroup = groups.get(jobId);
					if (delGroup != null)
					{
						delGroup.files.clear();
					}
					groups.remove(jobId);
				}
			}
		}
		catch (Throwable e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}

		// Update last cleanup time
		lastCleanupTime = System.currentTimeMillis();
	}

	private DeferredDeleter()
	{
		groups = new Hashtable<Integer, DeletionGroup>();
	}

	public void registerFile(int jobId, File file, String reason)
	{
		Integer key = new Integer(jobId);
		DeletionGroup delGroup = groups.get(key);
		if (delGroup == null)
		{
			delGroup = new DeletionGroup(reason);
			groups.put(key, delGroup);
		}
		delGroup.files.add(file);
	}

	/**
	 * Find the files stored under the instance of DeletionGroup represented by the supplied jobId and delete them.
	 * 
	 * @param jobId id of the group for which files need to be deleted
	 * @return associated record's time stamp when record was flagged for deferred deletion
	 */
	public long deleteGroupFiles(int jobId)
	{
		Integer key = new Integer(jobId);
		DeletionGroup delGroup = groups.get(key);
		if (delGroup == null)
		{
			return -1; // Nothing happened
		}

		for (File file : delGroup.files)
		{
			File delFile = file;
			String filePath = file.getAbsolutePath();
			String logMsg = StringDecoder.decode("") + delGroup.label + StringDecoder.decode("") + filePath;

			if (file.isFile())
			{
				if (delFile.delete())
				{
					LoggingFW.log(10000, "DeletionLog", StringDecoder.decode("") + logMsg);
				}
				else
				{
					LoggingFW.log(10000, "DeletionLog", StringDecoder.decode("") + logMsg);
				}
			}
			else if (file.isDirectory())
			{
				if (FileUtil.deleteDirectory(delFile))
				{
					LoggingFW.log(10000, "DeletionLog", StringDecoder.decode("") + logMsg);
				}
				else
				{
					LoggingFW.log(10000, "DeletionLog", StringDecoder.decode("") + logMsg);
				}
			}
		}

		// Remove the hash key so the group is not deleted twice
		delGroup.files.clear();
		groups.remove(key);

		// While we are at it, let's go through the list and get rid of stale
		// groups.
		cleanupStaleGroups();

		// Return associated time stamp
		return delGroup.createdTime;
	}

	/**
	 * Contains a list of files
	 * 
	 */
	private static class DeletionGroup
	{
		List<File> files;
		long createdTime;
		String label;

		DeletionGroup(String reason)
		{
			label = reason;
			createdTime = System.currentTimeMillis();
			files = new ArrayList<File>();
		}
	}
}
