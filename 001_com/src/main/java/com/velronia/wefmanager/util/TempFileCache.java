package com.velronia.wefmanager.util;

import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * This is a cache of temp files, each of them accessed by a key.
 */
public class TempFileCache {

	// Singleton instance
	private static TempFileCache instance = null;

	private Hashtable<String, Entry> entries =  new Hashtable<String, Entry> ();
	
	private static class Entry {
		
		File   file;
		String name;
		
		private Entry (String name) {
			this.file = TempFiles.getInstance().createTempFile (StringDecoder.decode(""));
			this.name = name;
		}
	}

	/**
	 * Writes the content to a key. If the key does not exist, entry (Entry ... ) is created and added to
	 * the hash table.
	 */
	public File writeToEntry (String key, int bytes, int available, byte[] buf, String name) {
		
		Entry entry = entries.get (key);
		if (entry == null) {
			entry = new Entry (name);
			entries.put (key, entry);
		}
		try {
			FileOutputStream out = new FileOutputStream (entry.file, true);	// apend to existing content
			out.write (buf);
			out.flush ();
			out.close ();
		} catch (IOException x) {
			LoggingFW.log (40000, this, StringDecoder.decode("") + entry.file + StringDecoder.decode("") + x.getMessage());
		}
		return entry.file;
	}

	public String getEntryName (String key) {
		Entry entry = entries.get (key);
		if (entry == null) {
			LoggingFW.log (30000, this, StringDecoder.decode("") + key);
			return null;
		}
		return entry.name;
	}
	


	private TempFileCache () {}

	public static TempFileCache getInstance () {
		if (instance == null) {
			instance = new TempFileCache ();
		}
		return instance;
	}
	
	public void removeEntry (String key) {
		Entry entry = entries.get (key);
		if (entry == null) {
			LoggingFW.log (30000, this, StringDecoder.decode(""));
			return;
		}
		entry.file.delete ();	// delete the file
		entries.remove (key);	// remove from hash

	}

	public File getEntryFile(String key) {
		Entry entry = entries.get (key);
		if (entry == null) {
			LoggingFW.log (30000, this, StringDecoder.decode("") + key);
			return null;
		}
		return entry.file;
	}
}
