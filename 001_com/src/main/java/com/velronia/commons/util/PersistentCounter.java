package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * A persistent counter that holds counts in a hash table. The hash table
 * stores an integer in association with a general purpose string. The
 * content of the hash table is read from a file when the counter is
 * created, and written back at regular intervals and when the system
 * shuts down.
 */
public class PersistentCounter {

	private static PersistentCounter instance = null;

	long saveIntervalMillis = 10 * 60 * 1000;

	private Hashtable<String, Integer> counts;

	private String filePath = "";

	/**
	 * Increment the counter associated with the given key.
	 * 
	 * @param obj the key whose count is incremented
	 * @return the new count.
	 */
	public synchronized int increment(String obj) {
		Integer count = counts.get(obj);
		int intVal;
		if (count == null) {
			intVal = 1;
			counts.put(obj, Integer.valueOf(intVal));
			return intVal;
		}

		intVal = count.intValue() + 1;
		if (intVal > Integer.MAX_VALUE - 2) {
			intVal = 1;
		}

		counts.put(obj, Integer.valueOf(intVal));

		return intVal;

	}
	
	/** Update the max count for a key.  This will replace the current
	 * count with the max count if the new max is greater.
	 * 
	 */
	public synchronized void updateMax(String obj, int max) {
		Integer count = counts.get(obj);
		int intVal;
		if (count == null) {
			intVal = max;
			counts.put(obj, Integer.valueOf(intVal));
			return;
		}

		if (count.intValue() < max) {
			intVal = max;
			if (max > Integer.MAX_VALUE - 2) {
				intVal = 1;
			}

			counts.put(obj, Integer.valueOf(intVal));
			return;
		}
	}

	/**
	 * Sets the value of the key to the given count. What ever is previously
	 * there, be it greater or lesser, will be replaced with the given value.
	 * 
	 * @param obj the key whose count is set
	 * @param count the new count
	 */
	public synchronized void setCount(String obj, int count) {

		// Get the current count
		Integer currentCount = counts.get(obj);

		// If the current count is null; set it to the given count
		if (currentCount == null) {
			counts.put(obj, Integer.valueOf(count));
			return;
		}

		// Update the hashtable
		counts.put(obj, Integer.valueOf(count));

	}

	/**
	 * Starts the thread that saves the current state of the counter
	 * at regular intervals.
	 * 
	 */
	private void startAutoSave() {
		Runnable runnable = new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(saveIntervalMillis);
					} catch (InterruptedException e) {
						break;
					}

					save();
				}
			}
		};

		Thread t = new Thread(runnable);
		t.start();
	}

	/**
	 * Default constructor, hidden
	 * 
	 */
	private PersistentCounter() {
		load();
	}

	private PersistentCounter(String filePath) {
		this.filePath = filePath;
		load();
	}

	public static PersistentCounter getInstance() {
		if (instance == null) {
			instance = new PersistentCounter();
		}

		return instance;
	}

	public static PersistentCounter getInstance(String filePath) {
		if (instance == null) {
			instance = new PersistentCounter(filePath);
		}

		return instance;
	}

	private void load() {
		// Start thread to save hash table at regular intervals
		startAutoSave();
		registerShutdownHook();

		File f = new File(filePath);
		if (!f.exists()) {
			counts = new Hashtable<String, Integer>(11);
			return;
		}

		try {
			counts = (Hashtable<String, Integer>) TGlob.deserializeObjectFromFile(false, f.getAbsolutePath());
			if (counts == null) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + filePath 
						+ StringDecoder.decode(""));
				f.delete();
				counts = new Hashtable<String, Integer>(11);
			}
		} catch (IOException ex) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
			counts = new Hashtable<String, Integer>(11);

		} catch (ClassNotFoundException ex) {

			LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
			counts = new Hashtable<String, Integer>(11);

		} catch (Exception ex) {

			LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
			counts = new Hashtable<String, Integer>(11);

		}

	}

	/**
	 * Returns the count of the given key, or 0 if it has none.
	 * 
	 */
	public int getCount(String obj) {
		Integer n = counts.get(obj);
		if (n == null) {
			return 0;
		}

		return n.intValue();
	}


	/**
	 * Interactive console that lists the counts and lets the user raise
	 * the count of a key.
	 * 
	 */
	public static void main(String[] args) {

		List<String> keys = getInstance().keys();
		int i;

		String selectedKey;
		String temp;
		int val;

		while (true) {

			System.out.println(StringDecoder.decode(""));

			for (i = 0; i < keys.size(); i++) {
				System.out.println(keys.get(i) + StringDecoder.decode("") + getInstance().getCount((String) keys.get(i)));
			}
			System.out.println(StringDecoder.decode(""));

			selectedKey = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
			if (selectedKey.equalsIgnoreCase(StringDecoder.decode(""))) {
				break;
			}

			temp = TGlob.prompt(StringDecoder.decode(""), "");

			try {
				val = Integer.parseInt(temp);
				getInstance().updateMax(selectedKey, val);
				
				
			} catch (Exception ex) {
				System.out.println(StringDecoder.decode(""));
				break;
			}
			
			
		}
		System.out.println(StringDecoder.decode(""));
		System.exit(0);
	}

	/**
	 * Hooks up a shut down hook that saves the hash table before the
	 * system goes down.
	 */
	private void registerShutdownHook() {
		Runnable runnable = new Runnable() {
			public void run() {
				save();
			}
		};

		Runtime.getRuntime().addShutdownHook(new Thread(runnable));
	}
	
	public synchronized boolean save() {
		try {
			TGlob.serializeObjectToFile(false, counts, filePath);
			return true;
		} catch (IOException ex) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
		} catch (Exception ex) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
		}
		return false;
	}

	/**
	 * Returns all the keys
	 * @return List of keys
	 */
	public List<String> keys() {
		List<String> l = new ArrayList<String>();
		Enumeration<String> e = counts.keys();

		while (e.hasMoreElements()) {
			l.add(e.nextElement().toString());
		}

		return l;
	}

}
