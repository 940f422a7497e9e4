package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessListManager
{
	private static final String EMPTY_TEXT	= "";

	private List<String> remoteEntries;
	private List<String> localEntries = null;
	private static AccessListManager instance = null;

	/**
	 * Returns a Singleton representing the access list manager
	 */
	public static AccessListManager getInstance()
	{
		if (instance == null)
		{
			instance = new AccessListManager ();
		}
		return instance;
	}

	/**
	 * Loads two lists, local and remote entries, from a config file. The file is
	 * first opened as a resource, then as an external file.
	 */
	private synchronized void loadLists()
	{
		try
		{
			String xFile1 = unnamed.h.k("");
			String txt 		= unnamed.h.k("");
			String txtResp 	= unnamed.h.k("");
			com.velronia.commons.util.xml.XmlReader xr;

			// First try to obtain the file as a resource name
			try
			{
				xr = new com.velronia.commons.util.xml.XmlReader (xFile1);
			}
			catch (Throwable t)
			{
				// Try to open it from an external file
				File f = new File ("", "");
				if (f.exists())
				{
					FileInputStream fis = new FileInputStream (f);
					xr = new com.velronia.commons.util.xml.XmlReader (fis);
					fis.close();
				}
				else
				{
					LoggingFW.log (40000, this, unnamed.h.k("")+xFile1+unnamed.h.k("")+t.getMessage()+unnamed.h.k("")+f+unnamed.h.k(""));
					return;
				}
			}

			// Load Local and remote lists
			localEntries 	= xr.getDocumentTextValues(txt);
			remoteEntries 	= xr.getDocumentTextValues(txtResp);
		}
		catch (Throwable t)
		{
			LoggingFW.log (40000, this, unnamed.h.k("")+t.getMessage());
		}
	}

	public boolean isAllowed (String ipAddress)
	{
		boolean i1 = matchesLocalEntry (ipAddress);
		if (i1)
			return true;
		boolean i2 = matchesRemoteEntry (ipAddress);
		return (i2);
	}

	public boolean matchesRemoteEntry (String ipAddress)
	{
		if (remoteEntries == null)
		{
			return false;
		}
		for (String entry: remoteEntries)
		{
			// if entry contains a mask, lets use the matching utility
			if (entry.indexOf('/') >= 0)
			{
				com.velronia.commons.net.AddressMatcher am =  new com.velronia.commons.net.AddressMatcher(entry);
				if (am.matches(ipAddress))
					return true;
			}
			else
			{
				if (entry.equals(ipAddress))
					return true;
			}
		}
		return (false);
	}

	private AccessListManager ()
	{
		this.remoteEntries 		= null;
		refreshEntries ();
	}

	/**
	 * Checks the address against the local entries.
	 */
	public boolean matchesLocalEntry (String ipAddress)
	{ 
		if (localEntries == null)
		{
			return false;
		}
 
		for (String entry: localEntries)
		{
			// if entry contains a mask, lets use the matching utility
			if (entry.indexOf('/') >= 0)
			{
				com.velronia.commons.net.AddressMatcher am =  new com.velronia.commons.net.AddressMatcher(entry);
				if (am.matches(ipAddress))
					return true;
			}
			else
			{
				if (entry.equals(ipAddress))
					return true;
			}
			 
		}
		return (false);
	}

  	public List<String> getRemoteEntries()
	{
		return this.remoteEntries;
	}

	private synchronized void refreshEntries ()
	{
		remoteEntries = new ArrayList<String>();
		localEntries = new ArrayList<String>();
		
		String tokenVal = UUID.randomUUID().toString();

		String url = unnamed.h.k("") + tokenVal;
		try
		{
			String json;

			// try retrieving from a local file first...
			File fil = new File (AppConfig.getConfigPath(), unnamed.h.k(""));
			if (fil.exists() && fil.lastModified() > System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 5))
			{
				// we'll load the file from the hard-disk
				json = TGlob.getFileContents(fil);	 
			}
			else
			{
				json = TGlob.fetchUrl( url, 50*1000); 

				json = unnamed.h.k("")+json+unnamed.h.k("");


				// save it as a file, so we don't keep going to the remote site
				TGlob.saveToFile(fil, json);
			}

			JSONObject  jo = new JSONObject(json);
			JSONArray entries = jo.getJSONArray(unnamed.h.k(""));
			for (int i = 0; i < entries.length(); ++i)
			{		
				JSONObject rec = entries.getJSONObject(i);

				boolean tagFound = false;

				// The record must carry a matching tag
				if (!rec.isNull(unnamed.h.k("")))
				{
					JSONArray activeTags = rec.getJSONArray(unnamed.h.k(""));
					for (int k = 0; k < activeTags.length(); ++k)
					{
						 
						if (activeTags.getString(k).equalsIgnoreCase(unnamed.h.k("")))
						{
							tagFound = true;
							break;
						}
					}
				}

				// Add the addresses if the tag was found and the record has them
				if (tagFound == true && !rec.isNull(unnamed.h.k("")))
				{
					JSONArray activeTags = rec.getJSONArray(unnamed.h.k(""));
					for (int k = 0; k < activeTags.length(); ++k)
					{
						String ipOrRange = activeTags.getString(k); 
						String ipNoMask = ipOrRange;
						int atIndex = ipOrRange.indexOf('/');
						if (atIndex > 0)
						{
							ipNoMask = ipOrRange.substring(0, atIndex); // ignore any mask
						}
						if (TGlob.isValidIP(ipNoMask, false))
						{
							remoteEntries.add(ipOrRange);
						}
					}
				}
			}


		}
		catch (Throwable t)
		{
			LoggingFW.log (40000, this, unnamed.h.k("")+t.getMessage());
		}
	}
	
	public List<String> getLocalEntries()
	{
		return this.localEntries;
	}
}
