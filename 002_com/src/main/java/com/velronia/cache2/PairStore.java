/*
 * Keeps a multimap from keys to sets of values, filled from a line-based file when constructed and
 * written back by save. Loading first restores the backup copy when the file is missing or shorter
 * than it. It then splits each line into key and value, applies the case settings and the optional
 * checker, and skips bad lines. Saving makes a backup first, but only when a system flag matches.
 * It then rewrites the file with one line per key-value pair and deletes the backup unless a row
 * limit cut the output short. reload builds a fresh map and swaps it in.
 */
package com.velronia.cache2;

import com.velronia.crypto.AppCheckedException;
import com.velronia.util.Tokenizer;
import com.velronia.fileops.FileInspector;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

/*
 * Stores key value pairs where a key can have multiple values associated with it. 
 */
public class PairStore {

	/**
	 * When false, loadEntries and contains lower-case values; addEntry, listValues, valuesFor and
	 * removeKey use their arguments as given.
	 */
	private boolean valuesCaseSensitive;
	/**
	 * When false, loadEntries and contains lower-case keys before use.
	 */
	private boolean keysCaseSensitive;

	private File file;
	/**
	 * A Hashtable rejects null keys and values with NullPointerException; each value set is a
	 * HashSet, so a value appears at most once per key.
	 */
	private Map<String, Set<String>> entries = new Hashtable<String, Set<String>>();
	/**
	 * Set only when reading the file throws IOException, and not cleared by later successful
	 * loads.
	 */
	private String errorMessage;
	/**
	 * May be null, in which case loadEntries accepts every line with two tokens.
	 */
	private PairChecker checker;

	/**
	 * Returns a sorted copy, so changing it leaves the store untouched; for example stored values
	 * {"b","a"} come back as ["a","b"], and a missing key gives an empty list.
	 */
	public List<String> listValues(String a_key) {
		List<String> list = new ArrayList<String>();
		// Lookup the map
		Set<String> values = entries.get(a_key);

		if (values != null && values.size() > 0) {
			list.addAll(values);
			Collections.sort(list);
		}
		return list;
	}

	/**
	 * Returns how many values the key held, or 0 when it was absent.
	 */
	public int removeKey(String a_key) {
		Set<String> values = entries.remove(a_key);
		if (values == null) {
			return 0;
		}

		return values.size();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isKeysCaseSensitive() {
		return keysCaseSensitive;
	}

	/*
	 * Checks if this particular key value pair exists
	 */
	public boolean contains(String a_key, String a_value) {
		String key = a_key;
		String value = a_value;
		if (!keysCaseSensitive) {
			key = a_key.toLowerCase();
		}
		if (!valuesCaseSensitive) {
			value = a_value.toLowerCase();
		}

		// The folded key is looked up, so with case-insensitive keys "ABC" finds entries loaded as
		// "abc".
		Set<String> values = entries.get(key);
		if (values == null) {
			return false;
		}
		return values.contains(value);
	}

	public int size() {
		return entries.size();
	}

	/**
	 * Returns the stored set itself, so changes to it change the store; for a missing key the new
	 * empty set is not stored.
	 */
	public Set<String> valuesFor(String a_key) {
		Set<String> values = entries.get(a_key);
		if (values == null) {
			return new HashSet<String>();
		}
		return values;
	}

	
	/**
	 * Reads a system property, with a default, and returns true only when it equals the expected
	 * text ignoring case; createBackup skips the backup otherwise.
	 */
	private boolean checkSystemFlag() {
		
		String sysprop = System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""));
		if (!sysprop.equalsIgnoreCase(StringDecoder.decode(""))){
			return false;
		}
		return true;
	}

	/**
	 * Creates the set on the first value for a key; a repeated value is logged and not added
	 * again. Returns the live set.
	 */
	private Set<String> addToMap(String a_key, String a_value,
			Map<String, Set<String>> map) {
		Set<String> values = map.get(a_key);
		if (values == null) {
			values = new HashSet<String>();
			values.add(a_value);
			map.put(a_key, values);
		} else {
			if (values.contains(a_value)) {
				LoggingFW.log(10000, "", a_value
						+ StringDecoder.decode(""));
			} else {
				values.add(a_value);
			}
		}

		return values;
	}

	/**
	 * Rejects a null file, then loads immediately; read errors are not thrown but left in
	 * errorMessage.
	 */
	public PairStore(File a_file, PairChecker a_checker,
			boolean a_keysCaseSensitive, boolean a_valuesCaseSensitive)
			throws AppCheckedException {
		if (a_file == null) {
			throw new AppCheckedException(StringDecoder.decode(""));
		}

		file = a_file;
		keysCaseSensitive = a_keysCaseSensitive;
		valuesCaseSensitive = a_valuesCaseSensitive;
		checker = a_checker;

		// The result is ignored, so a missing file simply leaves the store empty.
		loadEntries(entries);
	}

	private void createBackup(File a_file) {
		// Create a backup of the file
		// Check if backup is allowed
		if (!checkSystemFlag()){
			return;
		}
		// The old backup is removed before copying, so the copy does not mix with stale content; a
		// failed copy is only logged.
		deleteBackup(a_file);
		File backupFile = this.getBackupFile(a_file);
		if (!copy(a_file, backupFile)) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+a_file + StringDecoder.decode("")
					+ backupFile);
		}
	}

	private boolean loadEntries(Map<String, Set<String>> a_map) {

		// Restore the backup if the file is missing or shorter than its backup
		restoreFromBackup(file);

		if (!file.exists())
			return false;

		FileReader fr;
		try {
			fr = new FileReader(file);
			LineNumberReader lnr = new LineNumberReader(fr);
			String line;
			int cnt = 0;

			// cnt counts every line, blank ones included, so logged line numbers match the file.
			while ((line = lnr.readLine()) != null) {
				cnt++;
				if (line.isEmpty()) {
					continue;
				}
				Tokenizer t = new Tokenizer(line, StringDecoder.decode(""), '\"', false);

				// Lines with fewer than two tokens are logged with their line number and skipped;
				// tokens after the second are ignored.
				if (t.countTokens() < 2) {
					LoggingFW.log(30000, "",
							StringDecoder.decode("") + cnt + StringDecoder.decode(""));
					continue;
				}

				// Apply the case sensitivity settings to key and value
				String key = keysCaseSensitive ? t.getToken(0)
						: t.getToken(0).toLowerCase();
				String value = valuesCaseSensitive ? t.getToken(1) : t
						.getToken(1).toLowerCase();

				// The checker sees the key and value after case folding, and a rejected pair is
				// logged and skipped.
				if (checker != null) {
					String errorMsg = checker.check(key, value);
					if (errorMsg != null) {
						LoggingFW.log(40000, "", errorMsg);
						continue;
					}
				}

				addToMap(key, value, a_map);
			}
			fr.close();
		} catch (IOException e) {
			// Reading stops at the first IOException, and pairs read before it stay in the map;
			// the method still returns true.
			errorMessage = e.getMessage();
		}
		return true;
	}

	/*
	 * Reloads entries from the file
	 */
	public void reload() {
		// Loading into a separate map means callers keep seeing the old entries until the
		// assignment below replaces them all at once.
		Hashtable<String, Set<String>> newEntries = new Hashtable<String, Set<String>>();
		loadEntries(newEntries);
		entries = newEntries;
	}

	public PairStore(File a_file) throws AppCheckedException {
		// Uses NoOpChecker and makes keys and values case-insensitive, so both are lower-cased on
		// load.
		this(a_file, new NoOpChecker(), false, false);
	}

	/*
	 * Adds an entry to the list. Returns the list of values for given key
	 */
	public Set<String> addEntry(String a_key, String a_value) {
		// No case folding or checker is applied here, and nothing is written until save.
		return addToMap(a_key, a_value, entries);
	}

	public boolean isValuesCaseSensitive() {
		return valuesCaseSensitive;
	}

	/**
	 * Package-private so PairStoreTest, in the same package, can place a backup where loading
	 * looks for it.
	 */
	File getBackupFile(File a_from) {
		return new File(a_from.getParentFile(), a_from.getName() + "");
	}

	/*
	 * @return true if successfully deleted or file does not exist
	 */
	private boolean deleteBackup(File a_from) {
		// The parameter is reused to hold the backup path.
		a_from = this.getBackupFile(a_from);
		if (!a_from.exists())
			return true;
		if (!a_from.delete()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + a_from + StringDecoder.decode(""));
			return false;
		}
		return true;
	}

	/*
	 * If a backup exists and the file is missing or shorter than the backup,
	 * this method restores the backup.
	 */
	private void restoreFromBackup(File a_from) {
		File backupFile = this.getBackupFile(a_from);
		if (!backupFile.exists()) {
			return;
		}

		// A missing file is replaced by the backup; if that copy fails, control falls through to
		// the length check below.
		if (!a_from.exists()) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + a_from + StringDecoder.decode(""));
			if (copy(backupFile, a_from)) {
				return;
			}
			LoggingFW.log(40000, this, StringDecoder.decode("") + backupFile
					+ StringDecoder.decode("") + a_from);
		}

		// File.length is 0 for a missing file, so a failed copy above also lands here, and the
		// delete then fails and returns. For a 100-byte file and a 250-byte backup, the file is
		// deleted and the backup copied over it.
		if (a_from.length() < backupFile.length()) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + a_from
					+ StringDecoder.decode(""));
			if (!a_from.delete()) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + a_from
						+ StringDecoder.decode(""));
				return;
			}

			if (copy(backupFile, a_from)) {
				return;
			}
			LoggingFW.log(40000, this, StringDecoder.decode("") + backupFile
					+ StringDecoder.decode("") + a_from);
		}
	}

	public void save() {
		// Save entries to file
		String key;
		Iterator<String> iKey;
		String line;
		FileOutputStream fos = null;

		// Lines end with CRLF on every platform.
		String CRLF = "\r\n";
		try {
			// A maxRows of zero or less means no limit.
			int maxRows = Integer.parseInt(System.getProperty(StringDecoder.decode(""),
					""));
			boolean storageLimitExceeded = false;

			// The backup is taken before FileOutputStream truncates the file, so an interrupted
			// write leaves a shorter file that the next load replaces from the backup.
			createBackup(file);
			fos = new FileOutputStream(file);
			iKey = entries.keySet().iterator();
			int cnt = 0;

			// cnt counts keys, not lines: each key writes one line per value.
			while (iKey.hasNext()) {
				cnt++;
				key = iKey.next();
				Set<String> values = entries.get(key);
				Iterator<String> iValues;
				String value;
				if (values != null) {
					iValues = values.iterator();
					while (iValues.hasNext()) {
						value = iValues.next();
						line = "" + key + StringDecoder.decode("") + value
								+ "" + CRLF;
						// getBytes uses the platform default charset.
						fos.write(line.getBytes());
					}
				}

				// The limit is checked after a key's lines are written, so with maxRows 2 the
				// third key is written, cnt becomes 3 and the loop stops.
				if (maxRows > 0 && cnt > maxRows) {
					storageLimitExceeded = true;
					break;
				}
			}
			fos.close();

			// When output was cut short the backup is kept, so a later load can restore the fuller
			// file from it.
			if (storageLimitExceeded) {
				LoggingFW.log(30000, this,
						StringDecoder.decode(""));
			} else {
				deleteBackup(file);
			}
		} catch (IOException e) {
			// The error is logged and swallowed, and any backup made above stays on disk.
			LoggingFW.log(40000, this, StringDecoder.decode("") + file);
			return;
		}

	}

	/** Copies the file; false when it cannot be copied. */
	private boolean copy(File from, File to) {
		try {
			// Any IOException from the copy is logged and reported as false.
			return FileInspector.createFileOperations().copyFile(from, to);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
	}
}
