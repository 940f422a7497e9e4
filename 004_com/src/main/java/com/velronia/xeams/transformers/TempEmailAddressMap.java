/*
 * Keeps an in-memory lookup from temp address to the owning user's email. It is filled on first
 * use from the holder XML files in TempEmailHolderStore's persistence folder. getInstance lazily
 * creates the single instance, and its constructor runs loadAll. After that, TempEmailHolderStore
 * and other callers keep the lookup current through mapAddress and removeAddress, and loadFromFile
 * refreshes one user's entries from their file. Expired holders are never mapped.
 */
package com.velronia.xeams.transformers;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.TempEmailTranBean;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * This class maintains a NOT persisted map of all tempAddress and their user emails.
 *
 */
public class TempEmailAddressMap {

	private static final String LOG_TAG = "TempEmailsMap";
	/**
	 * Keys are temp addresses and values are user emails. Because it is a Hashtable, a null key or
	 * value throws, and a later put for the same address replaces the earlier email.
	 */
	private Map<String, String> addressToEmail;
	private static TempEmailAddressMap instance = null;
	
	/**
	 * Counts only addresses that were actually mapped; removing three holders of which one was
	 * present returns 1.
	 */
	public int removeAddresses(List<TempEmailTranBean> addresses) {
		int count = 0;
		String prevEntry;
		for (Iterator<TempEmailTranBean> iterator = addresses.iterator(); iterator.hasNext();) {
			TempEmailTranBean fa = (TempEmailTranBean) iterator.next();
			if((prevEntry = addressToEmail.remove(fa.tempAddress)) != null) {
				count++;
			}
		}
		return count;
	}
	
	public void removeAddress(TempEmailTranBean email) {
		addressToEmail.remove(email.tempAddress);
	}
	
	public void mapAddresses(String userEmail, List<TempEmailTranBean> addresses) {
		for (Iterator<TempEmailTranBean> iterator = addresses.iterator(); iterator.hasNext();) {
			TempEmailTranBean fa = iterator.next();
			if(!fa.isExpired()) {
				mapAddress(userEmail, fa.tempAddress);
			}
		}
	}
	
	public void mapAddress(String userEmail, String address) {
		addressToEmail.put(address, userEmail);
	}
	
	public String getEmailByAddress(String tempAddress) {
		return (String) addressToEmail.get(tempAddress);
	}

	public static TempEmailAddressMap getInstance() {
		if(instance == null) {
			instance  = new TempEmailAddressMap();
		}
		return instance;
	}
	
	/**
	 * listFiles returns null when the folder is missing or is not a directory, and then nothing is
	 * loaded.
	 */
	private void loadAll() {
		File dir = new File(TempEmailHolderStore.getPersistenceFolder());
		File files[] = dir.listFiles();
		if(files == null) {
			return;
		}
		
		File file;
		for (File element : files) {
			file = element;
			// Only files ending in ".xml" are read; anything else in the folder is ignored.
			if(!file.getName().endsWith(TempEmailHolderStore.FILE_EXTENSION)) {
				continue;
			}
			TempEmailHolderStore store;
			try {
				store = new TempEmailHolderStore(file);
				List<TempEmailTranBean> addresses = store.getHolders();
				mapAddresses(store.userEmail, addresses);
			} catch (VelroniaException e) {
				// A file that fails to load is logged and skipped, so the remaining files still
				// load.
				LoggingFW.log(10000, LOG_TAG, e.getMessage());
			}
		}
	}

	private TempEmailAddressMap() {
		this.addressToEmail = new Hashtable<String, String>();
		loadAll();
	}
	
	/**
	 * Returns the backing map itself, so callers see and affect live entries.
	 */
	public Map<String, String> getAddressMap() {
		return addressToEmail;
	}

	public void loadFromFile(File file) {
		try {
			TempEmailHolderStore store = new TempEmailHolderStore(file);
			// Clears this file's addresses first, then re-adds them under the email taken from the
			// file name; expired holders therefore stay removed.
			removeAddresses(store.getHolders());
			mapAddresses(TempEmailHolderStore.getEmailFromFileName(file), store.getHolders());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.k("") + file + StringDecoder.k("") + e);
		}
		
	}

}
