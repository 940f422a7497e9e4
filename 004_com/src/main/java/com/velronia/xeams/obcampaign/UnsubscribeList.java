/*
 * Keeps the set of email addresses unsubscribed from outbound campaigns and answers whether an
 * address is one of them. The constructor loads two sources in order: addresses from .rejected
 * report files into a master set, then lines of the config-folder file into per-campaign sets
 * keyed by the text after the first '|'. New entries are appended to that file only, so they reach
 * memory when a new instance loads it.
 */
package com.velronia.xeams.obcampaign;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

/**
 * Class UnsubscribeList is responsible for persisting list of unsubscribed
 * addresses by the Outbound Campaign feature.
 *
 */
public class UnsubscribeList {

	private Set<String> emails;	// has entries for all campaigns; all keys are converted to lower case
	private Hashtable<String, Set<String>> entriesByKey = new Hashtable<String, Set<String>>();		// entries for each campaign
	private String fileName;
	public static final String EMPTY = "";
	
	// Loads the addresses from the .rejected files in the OBReports folder, unless skipped by a system property
	private void importRejectedFiles() {
		if ( !System.getProperty("skip.rejected.in.obcampaign",StringDecoder.decode("")).equals(StringDecoder.decode("")) ) {
			return;
		}
		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(".rejected");
		File folder = null;
		if ( AppConfig.getDataDirectoryPath().isEmpty() ) {
			folder = new File("OBReports/");
		} else {
			folder = new File(AppConfig.getDataDirectoryPath(), "OBReports/"); 
		}
		File[]files = folder.listFiles(filter);
		// listFiles returns null when the folder is missing or unreadable; no report files are
		// loaded then.
		if ( files == null) {
			return;
		}
		for (File file : files) {
			loadFile(file);
		}
		
	}

	public UnsubscribeList() {
		emails = new HashSet<String>();
		// fileName must be set before load(), since getFile builds the path from it.
		fileName = "UnsubsEmails.txt";
		load();	
	}

	/**
	 * Add the email address to master list
	 */
	public void addEmail(String email) {
		addEntry(email, EMPTY); 
	}
	
	private File getFile() {
		return new File(AppConfig.getConfigPath(), fileName);
	}

	public Set<String> getEntries(String key) {
		return entriesByKey.get(key);
	}

	private  void loadFile(File file) {
		try {
			List lines = TGlob.fileToList(file, true);
			for (Iterator itr = lines.iterator(); itr.hasNext();) {
				String line = (String) itr.next();
				// A line without a comma gives -1 here, so the whole line is taken as the address.
				int a = line.indexOf(',');
				line = line.substring(a+1);		// address follows the first comma
				try {
					InternetAddress address = new InternetAddress(line);
					emails.add(address.getAddress().trim().toLowerCase());
				} catch (AddressException e) {
					// An unparsable address is logged as a warning and skipped; the rest of the
					// file still loads.
					LoggingFW.log(30000, this, StringDecoder.decode("") + line + StringDecoder.decode("") + e.getMessage());
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * 
	 * @param email
	 * @param checkAddress  set to true to parse the address
	 * @return
	 */
	public boolean isUnsubscribed(String email, boolean checkAddress) {
		// With checkAddress, a string InternetAddress cannot parse counts as not unsubscribed, and
		// a parsed one is reduced to its bare address.
		if ( checkAddress ) {
			try {
				email = new InternetAddress(email).getAddress();
			} catch (AddressException e) {
				return false;
			}
		}
		// The master set is matched in lower case, but each campaign set below is matched with the
		// address exactly as given.
		if ( emails.contains(email.toLowerCase()) ) {
			return true;	
		}
		for (Enumeration<String> e = entriesByKey.keys(); e.hasMoreElements();) {
			String campKey = e.nextElement();
			Set<String> it = entriesByKey.get(campKey);
			if ( it.contains(email) ) {
				return true;
			}
		}
		return false;
	}

	public void addEntry(String email, String key) {
		if ( isUnsubscribed(email, false) ) {
			return;
		}
		// Otherwise the lower-cased address and key are appended to the file; the in-memory sets
		// are not updated.
		TGlob.appendToFile(getFile(), email.toLowerCase() + "" + key + "\r\n");
	}

	private void load() {
		importRejectedFiles();
		if ( !getFile().exists() ) {
			return;
		}
		Collection<String> list = new ArrayList<String>();
		TGlob.fillSetWithFileEntries(list, getFile());
		for (Iterator<String> noteCamps = list.iterator(); noteCamps.hasNext();) {
			String line = noteCamps.next();
			int a = line.indexOf('|');
			// Only lines with a '|' after at least one character are kept. The address before it
			// is stored as written, under the campaign text after it.
			if ( a > 0 ) {
				String email = line.substring(0, a);
				String camp = line.substring(a+1);
				Set<String> set = entriesByKey.get(camp);
				if ( set == null) {
					set = new HashSet<String>();
					entriesByKey.put(camp, set);
				}
				set.add(email);
			}
		}
	}

}
