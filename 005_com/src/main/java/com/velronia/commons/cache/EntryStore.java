/*
 * Keeps one shared store that maps each source file to an EntryState file inside a base directory.
 * store deletes that file when the label is blank; otherwise it loads or creates the entry, sets
 * its content and label, and writes it back. The directory set through setBaseDir is used by
 * loadEntryFromBase and by writeEntry when writeEntry is given a null directory.
 */
package com.velronia.commons.cache;

import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.CommonUtil;

import java.io.File;

import unnamed.StringDecoder;

public class EntryStore {
	private static EntryStore ref = null;
	private File baseDir;

	private File entryFile(File basedir, File drl) {
		// The name joins a hex digest of the absolute path, that path's String.hashCode and the
		// short file name, so files with the same name in different directories map to different
		// entry files.
		String _md5 =  DigestUtil.toHex(DigestUtil.digestString(drl.getAbsolutePath())); 
		String _hash = "" + drl.getAbsolutePath().hashCode();
		String filename = _md5 + "" + _hash + "" + drl.getName();
		return new File(basedir, filename + StringDecoder.xorDecode(""));
	}

	private EntryStore() {
		super();
	}
	

	public void store(File basedir, File drl, String label, String content) {
		
		// In case this command was send with no labels, make sure there is no such file left behind
		if (label == null || CommonUtil.removeWhitespace(label, false, false).length() == 0) {
			File file = this.entryFile(basedir, drl);
			file.delete();
			return;
		}
		
		
		EntryState entry = this.loadEntry(basedir, drl);
		// A missing or unreadable entry file is replaced by a fresh entry that carries current
		// timestamps.
		if (entry == null) {
			entry = new EntryState();
		}

		entry.setLoaded(true);
		entry.setContent(content);
		entry.setLabel(label);
		this.writeEntry(basedir, drl, entry);
	}

	public EntryState loadEntry(File basedir, File drl) {
		File file = this.entryFile(basedir, drl);
		if (!file.exists())
			return null;

		EntryState ec = new EntryState();
		if (!ec.load(file))
			return null;

		return ec;
	}
	public void writeEntry(File basedir, File dlf, EntryState entry) {

		if (basedir == null)
			basedir = this.baseDir;

		entry.save(this.entryFile(basedir, dlf));
	}
	public EntryState loadEntryFromBase(File drl) {		
		return this.loadEntry(this.baseDir, drl);
	}

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static EntryStore getInstance() {
		if (ref == null)
			ref = new EntryStore();
		return ref;
	}
	public void setBaseDir(File fstoreDirectory) {
		this.baseDir = fstoreDirectory;
	}
}
