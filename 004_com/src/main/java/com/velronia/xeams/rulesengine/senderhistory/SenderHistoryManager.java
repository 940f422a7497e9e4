/*
 * Keeps one SenderHistoryStore per file index behind a lazily created singleton, which joins the
 * task scheduler only when the current program is 1 or 2. Each scheduled run saves every store.
 * getStore finds or creates a store, and reset swaps in a freshly loaded one.
 */
package com.velronia.xeams.rulesengine.senderhistory;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import unnamed.StringDecoder;

public class SenderHistoryManager implements ScheduledTask {

	private static SenderHistoryManager instance;
	
	private Vector<SenderHistoryStore> stores = new Vector<SenderHistoryStore>(5);

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}
	
	public void reset(String fileName) {
		if ( fileName == null || fileName.isEmpty()) {
			return;
		}
		int index = indexFromFileName(fileName);
		for(int i=0;i<stores.size();i++) {
			if( stores.get(i).getFileIndex() == index ) {
				// The new store reads its file in its constructor, so the replacement holds what
				// is now on disk.
				SenderHistoryStore newStore = new SenderHistoryStore(index);
				stores.set(i, newStore);
			}
		}
	}

	@Override
	public void runScheduledTask(boolean refresh) {
		for(int i=0;i<stores.size();i++) {
			// refresh is passed through; a store notifies the cluster only when it is false.
			stores.get(i).save(refresh);
		}
	}


	
	public static SenderHistoryManager getInstance() {
		if ( instance == null) {
			instance = new SenderHistoryManager();
			if ( AppConfig.CURRENT_PROG == 1 ||
					AppConfig.CURRENT_PROG == 2) {
				TaskScheduler.getInstance().addTask(instance);
			}
			
			
		}
		return instance;
	}
	
	private SenderHistoryManager() {}

	public void removeEmail(String email) {
		int n = 0;
		Iterator<SenderHistoryStore> iterator = stores.iterator();
		while ( iterator.hasNext()) {
			SenderHistoryStore store = iterator.next();
			n+= store.removeIgnoreCase(email);
		}
		if ( n > 0 ) {
			LoggingFW.log(20000, this, 
					n + StringDecoder.decode("") + email + StringDecoder.decode(""));
		}
	}

	/**
	 * Parses the text between a fixed prefix length and the first position of a suffix marker. Any
	 * exception, such as an invalid range when the marker is absent, yields -1, which matches no
	 * store unless one was created with index -1.
	 */
	private int indexFromFileName(String filePath ) {
		File file = new File(filePath);
		String fileName = file.getName();
		int s = "".length();
		int e = fileName.indexOf("");
		String substring = fileName.substring(s, e);
		try {
			return Integer.parseInt(substring);
		} catch ( Exception nfe) {}
		return -1;
	}
	
	public synchronized SenderHistoryStore getStore(int index) {
		for(int i=0;i<stores.size();i++) {
			SenderHistoryStore store = stores.get(i);
			if ( store.getFileIndex() == index ) {
				return store;
			}
		}
		// The store is created while holding the lock, so concurrent requests for the same new
		// index get a single store.
		SenderHistoryStore store = new SenderHistoryStore(index);
		stores.add(store);
		return store;
	}
}
