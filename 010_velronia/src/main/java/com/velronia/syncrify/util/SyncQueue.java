/*
 * Keeps an in-memory list of sync requests in a lazily created singleton. enqueue parses the
 * server URL, and addItem encrypts that location, drops the last character of the local folder
 * when it ends with a fixed marker, and keeps the item only if its file server can be assigned.
 * takeNextItem hands out the first waiting item for a MAC address and marks it as processing.
 * Items leave the list only through purgeStaleItems, which addItem calls first and which acts at
 * most once every ten minutes.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class SyncQueue
{
	private List<SyncItem> items = new ArrayList<SyncItem>();

	private static SyncQueue instance = null;
	private long lastPurgeTime = 0;

	public static SyncQueue getInstance()
	{
		if (instance == null)
		{
			instance = new SyncQueue();
		}
		return instance;
	}

	protected void addItem(String deviceName, String localFolder, String fileServerAccount, String fileServerPath, ServerLocation serverLocation)
	{
		// Clean up old entries
		purgeStaleItems();

		String eName = serverLocation.toEncryptedString();
		// A location that yields no encrypted form is logged and the request is dropped.
		if (eName == null)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + serverLocation.toString() + StringDecoder.decode(""));
			return;
		}
		if (localFolder.endsWith(StringDecoder.decode("")))
		{
			localFolder = FileUtil.removeLastChars(localFolder, 1);
		}
		SyncItem item = new SyncItem();
		item.setLocalFolder(localFolder);
		item.setEncryptedServer(eName);
		item.setDeviceName(deviceName);

		// An item whose file server can't be assigned is logged and never queued.
		if (item.assignFileServer(fileServerAccount, fileServerPath))
		{
			items.add(item);
		}
		else
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + fileServerAccount + StringDecoder.decode("") + fileServerPath);
		}
	}

	/**
	 * Write the entire list of items
	 * 
	 * @return all the items including the ones that are marked as processed.
	 */
	public String dumpItems()
	{
		StringBuffer sb = new StringBuffer();
		// Every item is written, whatever its state, one per line with CRLF separators.
		for (SyncItem item : items)
		{
			sb.append(item.toString()).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Adds entry to sync queue
	 * 
	 * @param deviceName
	 * @param localFolder
	 * @param fileServerAccount
	 * @param serverUrl
	 * @param fileServerPath
	 */
	public void enqueue(String deviceName, String localFolder, String fileServerAccount, String serverUrl, String fileServerPath)
	{
		ServerLocation serverLocation = new ServerLocation(serverUrl);
		if (!serverLocation.isParsed())
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + serverUrl + StringDecoder.decode(""));
			return;
		}

		addItem(deviceName, localFolder, fileServerAccount, fileServerPath, serverLocation);
	}

	/**
	 * Get the next item.
	 * 
	 * @return <i>SyncItem</i>
	 */
	public SyncItem takeNextItem(String macAddress)
	{
		// Find it and mark it as "processing" in process
		for (Iterator<SyncItem> iterator = items.iterator(); iterator.hasNext();)
		{
			SyncItem freeItem = iterator.next();

			// Taken items stay in the list, so the switch to processing is what stops the same
			// item from being handed out twice.
			if (freeItem.getState() == SyncItem.SyncState.waitingToProcess && freeItem.getMacAddress().equals(macAddress))
			{
				// Update the sync queue
				freeItem.setState(SyncItem.SyncState.processing);
				return freeItem;
			}
		}
		// The result is null when no waiting item matches the MAC address.
		return null;
	}

	private void purgeStaleItems()
	{
		// The purge is skipped if the last one ran less than 600,000 ms (ten minutes) ago. Because
		// lastPurgeTime starts at 0, the first call always purges.
		if (lastPurgeTime > System.currentTimeMillis() - 10 * 60 * 1000)
		{
			return;
		}
		lastPurgeTime = System.currentTimeMillis();

		// The loop walks backwards so that removing an element by index doesn't skip the one after
		// it. It drops processed items and any item older than 3,600,000 ms (one hour), even one
		// still processing.
		for (int index = items.size() - 1; index >= 0; index--)
		{
			SyncItem item = items.get(index);
			if (item.getState() == SyncItem.SyncState.processed || item.getCreatedTime() < System.currentTimeMillis() - 60 * 60 * 1000)
			{
				items.remove(index);
			}
		}
	}

	private SyncQueue()
	{

	}
}
