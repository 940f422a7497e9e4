package com.velronia.store;

import com.velronia.crypto.AppCheckedException;
import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Maintains a Set of values for each key. A key will not reference duplicate
 * values, but the same value may be referenced from more than one key.
 */
public abstract class MultiValueStore {

	protected Hashtable<String, Set<String>> entries;
	protected boolean dirty;
	protected StringBuffer rawLines = new StringBuffer();

	/**
	 * Creates an empty store and loads the entries from the file.
	 */
	public MultiValueStore() {
		entries = new Hashtable<String, Set<String>>();
		dirty = false;
		this.load();
	}

	/**
	 * Returns the set of values that is related to a key, or null if the key is
	 * not present.
	 */
	public Set<String> getValues(String key) {
		return entries.get(key);
	}

	/**
	 * Returns number of line items in the store
	 */
	public int size() {
		return entries.size();
	}

	/**
	 * Flushes all entries to the disk with each key being one line and values
	 * concatenated with a preset delimiter. Does nothing if there are no
	 * unsaved changes.
	 */
	public synchronized void save() {
		if (dirty == false)
			return;

		File file = this.getFile();
		try {
			FileOutputStream fos = new FileOutputStream(file, false);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			Enumeration<String> keys = entries.keys();
			while (keys.hasMoreElements()) {
				String key = (keys.nextElement());
				Set<String> values = entries.get(key);
				StringBuffer lineBuffer = new StringBuffer();
				lineBuffer.append(key).append(
						getDelimiter());
				lineBuffer.append(FileUtils.join(values, this
						.getDelimiter()));

				lineBuffer.append(FileUtils.LINE_SEPARATOR);
				bos.write(lineBuffer.toString().getBytes(StandardCharsets.UTF_8));
			}
			bos.close();
			fos.close();
			dirty = false;
		} catch (IOException ex) {
			LoggingFW.log(40000,
							this,
							StringDecoder.decode("")
									+ file + StringDecoder.decode("") + file);
		}
	}

	/**
	 * Returns the File object that stores the entries. Concrete subclasses
	 * provide their own folder and file name
	 */
	protected abstract File getFile();

	/**
	 * Derived classes are required to provide their own delimiter for
	 * converting between String and values Set
	 */
	protected abstract String getDelimiter();

	/**
	 * Allows a subclass to take action before a new entry is added, such as
	 * validating the key and value.
	 */
	protected void beforeAdd(String key, String value)
			throws AppCheckedException {
		// do nothing, let concrete subclass implement this
	}

	/**
	 * Returns true if values are stored in lower case. Derived classes may
	 * override; the default is false.
	 */
	protected boolean isCaseInsensitive() {
		return false;
	}

	/**
	 * Adds a key and single value pair to the store. Throws if either of them
	 * is null.
	 */
	public void add2(String key, String value) throws AppCheckedException {
		if (value == null || key == null) {
			throw new AppCheckedException(
					StringDecoder.decode(""));
		}
		this.beforeAdd(key, value);
		if (this.isCaseInsensitive()) {
			value = value.toLowerCase();
		}
		if (entries.containsKey(key)) {
			Set<String> values = entries.get(key);
			values.add(value);
		} else {
			// If it gets here, then this is first time having this entry
			Set<String> values = new HashSet<String>();
			values.add(value);
			entries.put(key, values);
		}
		dirty = true;
	}

	/**
	 * Loads entries from persistent storage. Lines with fewer than two tokens
	 * are kept in rawLines.
	 */
	public void load() {
		File file = this.getFile();
		if (file.exists() == false) {
			return;
		}
		try {
			FileInputStream fis = new FileInputStream(this.getFile());
			InputStreamReader isr = new InputStreamReader(fis,
					StandardCharsets.UTF_8);
			BufferedReader br = new BufferedReader(isr);
			LineNumberReader lnr = new LineNumberReader(br);
			String line;
			while ((line = lnr.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(StringDecoder.decode("")))
					continue;

				Tokenizer tokenizer = new Tokenizer(line,
						this.getDelimiter(), true);
				int count = tokenizer.countTokens();
				if (count < 2) {
					rawLines.append(line).append(FileUtils.LINE_SEPARATOR);
					continue;
				}
				String key = tokenizer.getToken(0);
				Set<String> values = new HashSet<String>(5);
				for (int j = 1; j < count; j++) {
					String value = tokenizer.getToken(j);
					if (value.trim().length() > 0) {
						values.add(value);
					}
				}
				entries.put(key, values);
			}

			lnr.close();
			br.close();

		} catch (IOException ex) {
			LoggingFW.log(40000, this,
							StringDecoder.decode("")
							+ file
							+ StringDecoder.decode("")
							+ ex.getMessage());
		}
	}
}
