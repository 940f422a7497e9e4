/*
 * Keeps named int counters in a Hashtable that is stored in one file through FileUtils object
 * serialization. Construction runs load, which starts a SaveTask thread that writes the table
 * every saveIntervalMillis. It also registers a shutdown hook that saves once more, then reads the
 * file or starts empty. getInstance and getDefaultInstance share one static instance, so whichever
 * runs first fixes the file name. The mutators and save synchronize on the instance, and main is a
 * console editor for the default instance.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class PersistentCounter {
	private Hashtable<String, Integer> counts;
	private String fileName = "";
	/**
	 * Shared by both getters; once it exists, a later fileName argument is ignored.
	 */
	private static PersistentCounter instance = null;
	// ten minutes
	long saveIntervalMillis = 600000L; 

	public static PersistentCounter getInstance(String fileName) {
		if (instance == null) {
			instance = new PersistentCounter(fileName);
		}
		return instance;
	}

	public static void main(String[] argv) {
		// The key list is read once before the loop, and each pass prints those keys with their
		// current counts. The quit word or a non-numeric value ends the loop. System.exit then
		// runs the shutdown hook, which saves the table.
		List keys = getDefaultInstance().getKeys();
		
		while (true) {
			System.out.println(StringDecoder.d(""));
			for (int i = 0 ; i < keys.size() ; i++) {
				System.out.println(keys.get(i) + StringDecoder.d("") + getDefaultInstance().getCount((String) keys.get(i)));
			}
			System.out.println(StringDecoder.d(""));
			
			String key = FileUtils.prompt(StringDecoder.d(""), StringDecoder.d(""));
			if (key.equalsIgnoreCase(StringDecoder.d(""))) {
				break;
			}
			String newVal = FileUtils.prompt(StringDecoder.d(""), "");
			try {
				// updateMax only raises a stored value, so typing a smaller number leaves it
				// unchanged.
				getDefaultInstance().updateMax(key, Integer.parseInt(newVal));
			}
			catch (Exception e) {
				System.out.println(StringDecoder.d(""));
				break;
			}
		}
		
		System.out.println(StringDecoder.d(""));
		System.exit(0);
	}

	public int getCount(String name) {
		Integer i = counts.get(name);
		// An unknown name reads as 0 and is not added to the table.
		if (i == null) {
			return 0;
		}

		return i.intValue();
	}

	private PersistentCounter() {
		load();
	}

	public synchronized void updateMax(String name, int max) {
		Integer i = counts.get(name);
		// A new name stores max as given, with no wrap check, even if it is negative.
		if (i == null) {
			i = new Integer(max);
			counts.put(name, i);
			return;
		}
		
		// Example: with 5 stored, max 3 leaves 5 and max 9 stores 9. Max Integer.MAX_VALUE - 1
		// exceeds the limit and stores 1, the same wrap that increment uses.
		if (i.intValue() < max) {
			if (max > Integer.MAX_VALUE - 2) {
				max = 1;
			}
			i = new Integer(max);
			counts.put(name, i);
		}
	}

	private PersistentCounter(String fileName) {
		this.fileName = fileName;
		load();
	}

	public List<String> getKeys() {
		List<String> keys = new ArrayList<String>();
		// Keys come in Hashtable enumeration order, not insertion or name order.
		for (Enumeration ke = counts.keys() ; ke.hasMoreElements() ; ) {
			String key = ((String) ke.nextElement()).toString();
			keys.add(key);	
		}
		
		return keys;
	}

	/**
	 * Both branches store newValue, so set always overwrites, even with a lower value that
	 * updateMax would refuse.
	 */
	public synchronized void set(String name, int newValue) {
		Integer i = counts.get(name);
		if (i == null) {
			i = new Integer(newValue);
			counts.put(name, i);
			return;
		}
		else {
			i = new Integer(newValue);
			counts.put(name, i);
		}
	}

	private void startSaveThread() {
		SaveTask r = new SaveTask (this);
		Thread saveThread = new Thread (r);
		saveThread.start();
	}

	/**
	 * Holding the lock keeps increment, set and updateMax from changing the table mid-write. Both
	 * the timer thread and the shutdown hook call this method. A failure is logged at 30000 and
	 * reported as false.
	 */
	public synchronized boolean save() {
		try {
			FileUtils.writeObject(false, counts, fileName);
			return true;
		}
		catch (IOException e) {
			LoggingFW.log(30000, this, StringDecoder.d("") + e.getMessage());
		}
		catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.d("") + e.getMessage());
		}
		
		return false;
	}

	private void load() {
		// The thread and hook start before counts is assigned; the first timed save waits a full
		// interval.
		startSaveThread ();
		registerShutdownHook();
		File file = new File(fileName);
		// With no file yet, the counter starts with an empty table, and the first save creates the
		// file.
		if (!file.exists()) {
			counts = new Hashtable<String, Integer>(11);
			return;
		}
		
		try {
			counts = (Hashtable<String, Integer>) FileUtils.readObject(false, file.getAbsolutePath());
			// A null read is treated as a bad file: it is logged, deleted and replaced by an empty
			// table, so the old counts are gone after the next save.
			if (counts == null) {
				LoggingFW.log(30000, this, StringDecoder.d("") + fileName + StringDecoder.d(""));
				file.delete();
				counts = new Hashtable<String, Integer>(11);
			}
		}
		catch (IOException e) {
			LoggingFW.log(30000, this, StringDecoder.d("") + e.getMessage());
			counts = new Hashtable<String, Integer>(11);
		}
		catch (ClassNotFoundException e) {
			LoggingFW.log(30000, this, StringDecoder.d("") + e.getMessage());
			counts = new Hashtable<String, Integer>(11);
		}
		catch (Exception e) {
			// Every read failure leaves an empty table, which the next save writes over the file.
			LoggingFW.log(30000, this, StringDecoder.d("") + e.getMessage());
			counts = new Hashtable<String, Integer>(11);
		}
	}

	public synchronized int increment(String name) {
		Integer i = counts.get(name);
		if (i == null) {
			// The first increment of a name returns 1.
			i = new Integer(1);
			counts.put(name, i);
			return 1;
		}

		// Wrap example: a stored Integer.MAX_VALUE - 3 becomes MAX_VALUE - 2 and is kept. A stored
		// MAX_VALUE - 2 would become MAX_VALUE - 1, which exceeds the limit, so it restarts at 1.
		int newCount = i.intValue() + 1;
		if (newCount > Integer.MAX_VALUE - 2) {
			newCount = 1;
		}
		i = new Integer(newCount);
		counts.put(name, i);
		return newCount;
	}

	public static PersistentCounter getDefaultInstance() {
		if (instance == null) {
			instance = new PersistentCounter();
		}

		return instance;
	}
	
	private void registerShutdownHook() {
		Runnable r = new Runnable() {
			public void run() {
				save();
			}
		};
		
		// The hook saves at JVM exit, including through System.exit in main, so changes since the
		// last timed save are written.
		Runtime.getRuntime().addShutdownHook(new Thread(r));		
	}
}
