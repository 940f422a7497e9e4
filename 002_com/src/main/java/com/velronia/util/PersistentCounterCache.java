package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 *  This class implements a singleton that keeps named integer counters 
 *  and persists them to a file. The implementation of the counter is such 
 *  that once a counter grows past Integer.MAX_VALUE - 2 it is 
 *  automatically reset to 1. <p>  
 *  
 *  Each counter is identified by a key of a string type. Each time the
 *  increment(String) method is called, the counter for the given key increases
 *  by 1.
 */


public class PersistentCounterCache {
	long saveIntervalMillis = 10 * 60 * 1000;
	private Hashtable<String,Integer> counters; 
	private String filePath; 
	private static PersistentCounterCache instance = null; 
	
	private PersistentCounterCache(String filePathArg){
		this.filePath = filePathArg; 
		load();
	}
	
	private PersistentCounterCache(){
		this.filePath = "";
		load();
	}
	
	
	/**
	 * Returns a singleton instance of this class
	 * @return Instance of this class
	 */
	public static PersistentCounterCache getInstance(){
		if (instance==null){
			instance = new PersistentCounterCache();
		}
		return instance;
	}
	
	
	/**
	 * Returns a singleton instance of this class
	 * @return Instance of this class
	 */
	public static PersistentCounterCache getInstance(String filePathArg){
		if (instance==null){
			instance = new PersistentCounterCache(filePathArg);
		}
		return instance;
	}
	
	
	/**
	 * Returns all the keys that the counter knows about. 
	 * 
	 * @return List of keys. 
	 */
	public List<String> getKeys(){
		List<String> ar = new ArrayList<String>();
		Enumeration<?> keyEnum = counters.keys();
		while (keyEnum.hasMoreElements()) {
			ar.add(((String) keyEnum.nextElement()).toString());
		}
		return ar; 
	}


	/**
	 * Use this method if you want to reset the counter for this key to 
	 * some special value. 
	 * 
	 * @param key
	 * @param value Value To Set Counter To
	 */
	public synchronized void setCounter(String key, int value){
		Integer counter = counters.get(key);
		if (counter==null){
			counter = new Integer(value); 
			counters.put(key, counter);
		} else {
			counter = new Integer(value); 
			counters.put(key, counter);
		}
	}
	/**
	 * Use this method if you only want to increase the counter if the value that you are
	 * setting is greater than what the counter currently is. 
	 * 
	 * @param key
	 * @param value
	 */
	public synchronized void raiseCounter(String key, int value){
		Integer counter = counters.get(key);
		if (counter==null){
			counter = new Integer(value); 
			counters.put(key, counter);
		} else if (counter.intValue()<value){
			int v = value;
			if (value > (Integer.MAX_VALUE-2)) v = 1;
			counter = new Integer(v); 
			counters.put(key, counter);
		}
	}
	
	
	/**
	 * Gets value of counter for given key.
	 * 
	 * @param key Counter to read
	 * @return Value of counter or 0
	 */
	public int getCounter(String key){
		Integer counter = counters.get(key);
		if (counter==null){
			return 0;
		} else {
			return counter.intValue();
		}
	}
	/**
	 * Increases the counter for the given key by 1. Automatically caps out at 
	 * two billion hits and starts the count over at 1. 
	 * 
	 * @param key Counter to increase or set to 1.
	 * @return Count value. 
	 */
	public synchronized int increment(String key){
		Integer counter = counters.get(key);
		if (counter==null){
			counter = new Integer(1); 
			counters.put(key, counter);
			return 1; 
		} else {
			int value = counter.intValue() + 1;
			if (value > (Integer.MAX_VALUE-2)) value = 1;
			counter = new Integer(value);
			counters.put(key, counter);
			return value; 
		}
	}
	
	
	
	private void startAutoSave(){
		Runnable r = new Runnable(){
			@Override
			public void run(){
				for(;;){
				try {
					Thread.sleep(saveIntervalMillis);
				} catch (InterruptedException e) {
					return; // Get out of thread
				}
				save();
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	
	/**
	 * Simple interactive test method. Compile and run program by hand. 
	 * @param argc Command line
	 */
	public static void main(String[] argc){
		List<String>list = getInstance().getKeys();
        while (true){
        	System.out.println(StringDecoder.decode(""));
        	for (int k=0; k<list.size(); k++){
        		System.out.println(new StringBuilder(String.valueOf((String) list.get(k))).append(StringDecoder.decode("")).append(getInstance().getCounter((String) list.get(k))).toString());
        	}
        	System.out.println(StringDecoder.decode(""));
        	String key = FileUtils.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
        	if (key.equalsIgnoreCase(StringDecoder.decode(""))) break;
        	String temp = FileUtils.prompt(StringDecoder.decode(""), "");
        	try {
        		int value = Integer.parseInt(temp); 
        		getInstance().raiseCounter(key, value);
        		continue;
        	} catch(Exception e){
        		System.out.println(StringDecoder.decode(""));
        	}
        	break;
        }
        
        System.out.println(StringDecoder.decode(""));
        System.exit(0);
	}
	
	
	private void load(){
		
		startAutoSave();
		registerShutdownHook(); 

		File f = new File(filePath);
		if (!f.exists()){
			counters = new Hashtable<String,Integer>(11);
		} else {
			try {
				counters = (Hashtable<String,Integer>)FileUtils.readSerialized(false, f.getAbsolutePath());
				if (counters ==null){
					LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(filePath).append(StringDecoder.decode("")).toString());
					f.delete();
					counters = new Hashtable<String,Integer>(11);
				}
			} catch (IOException e) {
				LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				counters = new Hashtable<String,Integer>(11);
			} catch (ClassNotFoundException e) {
				LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				counters = new Hashtable<String,Integer>(11);
			} catch (Exception e) {
				LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				counters = new Hashtable<String,Integer>(11);
			}
		}
	}

	
	private void registerShutdownHook(){
        Runnable r =  new Runnable(){
            @Override
            public void run() {
            	save();
            }
        };
        Thread shutdownHook = new Thread(r);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
	}
	
	/**
	 * Saves the counters table at the path on disk that was given in the 
	 * constructor. 
	 * @return true if counters were saved, false if an exception occured. 
	 */
	public synchronized boolean save(){
        try {
			FileUtils.writeSerialized(false, counters, filePath);
            return true; 
		} catch (IOException e) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		} catch (Exception e) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return false; 
	}
	
	
}
