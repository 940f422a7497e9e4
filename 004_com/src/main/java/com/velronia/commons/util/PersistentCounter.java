/*
 * Keeps named integer counters in a Hashtable loaded from a serialized file at construction and
 * written back every ten minutes by a background thread and once more by a JVM shutdown hook. One
 * shared instance is created lazily by getInstance(path) or getDefaultInstance(), whichever runs
 * first; later calls return it whatever path they pass. Updates and save synchronize on the
 * instance, while getCount and keys rely on Hashtable's own locking.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringCodec;

public class PersistentCounter {
	
	/**
	 * Replaced as a whole by load and serialized as a whole by save.
	 */
	private Hashtable<String, Integer> counts;
	/**
	 * 600,000 ms between background saves.
	 */
	long saveIntervalMillis = 10 * 60 * 1000;  // Save every ten minutes
	private String filePath ;
	private static PersistentCounter instance = null;
	
	/**
	 * Copies the current labels into a new list, in no particular order.
	 */
	public List<String> keys(){
		List list = new ArrayList();
		String str = null;
		for (Enumeration e = counts.keys(); e.hasMoreElements() ;) {
			str = e.nextElement().toString();
			list.add(str);
		}
		return list;
	}
	public int getCount( String label ) {
		Integer i = counts.get( label );
		if( i == null ) return 0;
		return i.intValue();
	}
	/**
	 * A missing label starts at 1. When the next value would exceed Integer.MAX_VALUE - 2 it wraps
	 * to 1: from MAX_VALUE - 2 the next is MAX_VALUE - 1, so 1 is stored.
	 */
	public synchronized int  increment( String label ){
		Integer i = counts.get( label );
		if ( i == null ){
			i = new Integer( 1 );
			counts.put(label, i);
			return 1;
		} else{
			int j = i.intValue() + 1;
			if( j > Integer.MAX_VALUE - 2 ) j = 1;
			counts.put(label, new Integer( j ));
			return j;
		}
	}
	
	/**
	 * Stores id as given, with no wrap check, replacing any earlier value.
	 */
	public synchronized void setCount( String label, int id ){
		Integer i = counts.get( label );
		if ( i == null ){
			i = new Integer( id );
			counts.put(label, i);
		} else{
			counts.put(label, new Integer(id));
		}
	
	}
	/**
	 * The first call fixes the file for the rest of the process; path is ignored once an instance
	 * exists.
	 */
	public static PersistentCounter getInstance( String path ){
		if( instance == null ) instance = new PersistentCounter(path);
		return instance;
	}
	
	/**
	 * Loops forever, saving after each sleep; only an interrupt ends it.
	 */
	private void startSaveThread() {
		Runnable runner = new Runnable() {
			public void run() {
				try {
					for (;;) {
						Thread.sleep(saveIntervalMillis);
						save();
					}
				}
				catch (InterruptedException e) {
					return;
				}
			}
		}; 
		Thread t = new Thread( runner );
		t.start();
	}
	private PersistentCounter()
	{
		filePath = "";
		load();
	}
	
	/**
	 * Raises a counter to id but never lowers it; a missing label takes id directly, and a raise
	 * past Integer.MAX_VALUE - 2 stores 1. Example: stored 5 with id 3 stays 5, with id 9 becomes
	 * 9.
	 */
	public synchronized void setAtLeast(String label, int id) {
		Integer i = counts.get( label );
		if ( i == null ){
			i = new Integer( id );
			counts.put(label, i);
		} else {
			int j = i.intValue();
			if( j < id ){
				if( id > Integer.MAX_VALUE - 2 ) id = 1;
				counts.put(label, new Integer(id));
			}
		}
		
	}
	/**
	 * Serializes the whole table to filePath; failures are logged at level 30000 and reported as
	 * false.
	 */
	public synchronized boolean save() {
		try {
			TGlob.serializeObjectToFile( false, counts, filePath );
			return true;
		}
		catch (IOException e) {
			LoggingFW.log(30000, this, StringCodec.decode("") + e.getMessage());
		}
		catch (Exception e) {
			LoggingFW.log(30000, this, StringCodec.decode("") + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Returns the same shared instance as getInstance; if called first it uses the no-argument
	 * constructor's path.
	 */
	public static PersistentCounter getDefaultInstance(){
		if( instance == null ) instance = new PersistentCounter();
		return instance;
	}
	
	private void registerShutdownSave()
	{
		// So that whatever counts we have incremented in memory are written to
		// disk when this Java process is stopped or when the OS shuts down
		
		Runnable saveTask = new Runnable() {
			public void run() {
				save();
			}			
		};
		Runtime.getRuntime().addShutdownHook(new Thread(saveTask));
	
	}
	
	/**
	 * Interactive editor for the default instance: lists the labels found at start with their
	 * counts, prompts for a label and a number and applies setAtLeast, until the exit word or a
	 * non-number; then calls System.exit, which also runs the shutdown save. Labels added during
	 * the session are not listed, since keys is read once.
	 */
	public static void main( String[] args )
	{
		List keys;
		
		keys = getDefaultInstance().keys();
		while (true)
		{
			System.out.println(StringCodec.decode(""));
			for (int i = 0; i < keys.size(); i++)
			{
				System.out.println((String)keys.get(i) + StringCodec.decode("") + getDefaultInstance().getCount((String)keys.get(i)));
			}
			System.out.println(StringCodec.decode(""));
			String category = TGlob.prompt(StringCodec.decode(""), StringCodec.decode(""));
			if (category.equalsIgnoreCase(StringCodec.decode(""))) break;
			
			String countStr = TGlob.prompt(StringCodec.decode(""), "");
			try
			{
				int newCount = Integer.parseInt(countStr);
				getDefaultInstance().setAtLeast(category, newCount);
			}
			catch (Exception e)
			{
				System.out.println(StringCodec.decode(""));
				break;
			}			
		}
		System.out.println(StringCodec.decode(""));
		System.exit(0);
  	}
	
	/**
	 * Starts the save thread and shutdown hook before reading, then loads the table, or starts
	 * empty when the file is missing, reading fails or the stored object is null, in which case
	 * the file is deleted.
	 */
	private void load()
	{
		startSaveThread();
		registerShutdownSave();
		
		File propertyFile = new File( filePath );
		if( !propertyFile.exists() )
		{
			counts = new Hashtable(11);
			return;
		}
		
		try{
			// Unchecked cast: the file must hold a Hashtable of String to Integer.
			counts = (Hashtable<String, Integer>) TGlob.deserializeObjectFromFile(false, propertyFile.getAbsolutePath());
			if (counts == null)
			{
				LoggingFW.log(
					30000,
					this,
					StringCodec.decode("") + filePath + StringCodec.decode(""));
				propertyFile.delete();
				counts = new Hashtable(11);
			}
		}
		catch( IOException e ){
			LoggingFW.log( 30000, this, StringCodec.decode("") + e.getMessage());
			counts = new Hashtable(11);
		}
		catch (ClassNotFoundException e)
		{
			LoggingFW.log(30000, this, StringCodec.decode("") + e.getMessage());
			counts = new Hashtable(11);
		}
		catch( Exception e ){
			LoggingFW.log( 30000, this, StringCodec.decode("") + e.getMessage());
			counts = new Hashtable(11);
		}
	}
	private PersistentCounter(String filePath)
	{
		super();
		this.filePath = filePath;
		load();
	}
}
