package com.velronia.xeams.users;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.pdf.PasswordEntry;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserValueStore {

	protected String fileName = null;
	protected List<PasswordEntry> entries = new ArrayList<PasswordEntry>();

	protected File getStoreFile() {
		File dir = new File(AppConfig.getConfigPath(), unnamed.h.k(""));
		if (dir.exists() == false) {
			dir.mkdir();
		}
		File out = new File(dir, fileName + unnamed.h.k(""));
		return out;
	}

	public UserValueStore(String filename) {
		super();
		fileName = filename;
		loadEntries();
	}

	/**
	 * Returns the records in a particular page. Returns all names if the page size exceeds the number of records.
	 * 
	 * @param recordsPerPage
	 * @param page
	 * @return
	 */
	public List<String> getPage(final int recordsPerPage, final int page) {

		Collections.sort(entries);

		if (recordsPerPage > entries.size()) {
			return getNames(); // send all
		}

		int startRecord = recordsPerPage * (page - 1);
		int endRecord = startRecord + recordsPerPage;

		List<String> out = new ArrayList<String>();
		for (int i = startRecord; i < endRecord; i++) {
			if (i < entries.size()) {
				out.add(entries.get(i).name);
			}
		}
		return out;
	}

	public void save() {

		File out = getStoreFile();

		if (entries.size() == 0) {
			if (out.exists() == true) {
				LoggingFW.log(20000, this, unnamed.h.k("") + out.getAbsolutePath() + unnamed.h.k(""));				out.delete();
			}
			return;
		}
		try {
			PrintWriter pw = new PrintWriter(out);
			for (PasswordEntry pe : entries) {
				pw.println(pe.serialize());
			}
			pw.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.h.k("") + out);
			return;
		}

	}

	/**
	 * Returns value of a given entry.
	 * 
	 * @param name
	 * @return
	 */
	public String getValue(final String name) {

		if (name == null) {
			return null;
		}

		for (PasswordEntry pe : entries) {
			if (pe.name.equalsIgnoreCase(name) == true) {
				return pe.password;
			}
		}

		return null;
	}

	/**
	 * Sets a new value. If the entry does not exists, must create one. Returns success or failure
	 * 
	 * @param name
	 * @param password
	 * @return
	 */
	public boolean putValue(String name, String password) {

		if (name == null || name.isEmpty() == true) {
			return false;
		}
		if (password == null || password.isEmpty() == true) {
			return false;
		}

		for (PasswordEntry pe : entries) {
			if (pe.name.equalsIgnoreCase(name) == true) {
				pe.password = password;
				return true;
			}
		}

		// Add the new entry to the list at the end..
		PasswordEntry pe = new PasswordEntry(name, password);
		entries.add(pe);
		return true;

	}

	public boolean removeEntry(String name) {

		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).name.equalsIgnoreCase(name) == true) {
				entries.remove(i);
				return true;
			}
		}

		return false;
	}

	protected void loadEntries() {
		File out = getStoreFile();

		if (out.exists() == false) {
			return; // No file
		}

		try {
			List<String> lines = TGlob.fileToList(out, true);

			for (String s : lines) {

				PasswordEntry pe = new PasswordEntry(s);
				if (pe.valid == true) {
					entries.add(pe);
				}// End::if valid entry
			}// End::for each line in file
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.h.k("") + out);
		}

	}

	/**
	 * Returns all the names of the entries
	 * 
	 * @return
	 */
	public List<String> getNames() {

		List<String> l1 = new ArrayList<String>();

		for (PasswordEntry pe : entries) {
			l1.add(pe.name);
		}
		Collections.sort(l1);
		return l1;
	}
}
