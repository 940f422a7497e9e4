/*
 * Keeps an ordered list of named directories and a map from each directory to the FileInfo
 * produced by scanning it. refreshAll scans every entry on a new thread and stores each result in
 * fileInfos. getInfo, getFileCount and getFolderCount resolve a file to the first matching entry
 * and read that entry's stored info, giving a decoded default, zero or zero until a scan has
 * stored it. Index-based methods address entries in the order addEntry added them.
 */
package com.velronia.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class DirectoryCache {
	static class Entry {
		File dir;
		String name;

		Entry(String name, File dir) {
			this.name = name;
			this.dir = dir;
		}
	}

	/**
	 * Keyed by an entry's directory, not by the file being queried; filled only by indexFile.
	 */
	Hashtable<File, FileInfo> fileInfos = new Hashtable<File, FileInfo>();
	List<Entry> entries = new ArrayList<Entry>();

	// Indexes every entry on a background thread
	public void refreshAll() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				for (Entry entry : entries) {
					indexFile(entry.dir);
				}
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	public void addEntry(String name, File dir) {
		entries.add(new Entry(name, dir));
	}

	public File getFile(int index) {
		return entries.get(index).dir;
	}

	public String getInfo(File file) {
		FileInfo fileInfo = findInfo(file);
		if (fileInfo == null)
			return StringDecoder.decode("");
		return FileUtils.formatSize(fileInfo.getTotalSize());
	}

	protected void indexFile(File file) {
		FileInfo fileInfo = FileChecksum.scan(file, null, true);
		fileInfos.put(file, fileInfo);
	}

	public FileInfo findInfo(File file) {
		for (Entry entry : entries) {
			// Matching is by absolute path prefix, so a file under /data/a resolves to an entry
			// for /data/a; the first matching entry in list order wins.
			if (entry.dir.equals(file)
					|| file.getAbsolutePath().startsWith(
							entry.dir.getAbsolutePath())) {
				// Null here means the matching entry has not been scanned yet; later entries are
				// not tried.
				FileInfo fileInfo = fileInfos.get(entry.dir);
				return fileInfo;
			}
		}
		return null;
	}

	private List<String> listFileNames(FileInfo fileInfo) {
		List<String> out = new ArrayList<String>();
		for (File f : fileInfo.children.keySet()) {
			out.add(f.getName());
		}
		Collections.sort(out);
		return out;
	}

	public int getEntryCount() {
		return entries.size();
	}

	public int getFileCount(File file) {
		FileInfo fileInfo = findInfo(file);
		if (fileInfo == null)
			return 0;
		return fileInfo.fileCount;
	}

	public String getEntryName(int selectedIndex) {
		return entries.get(selectedIndex).name;
	}

	public int getFolderCount(File file) {
		FileInfo fileInfo = findInfo(file);
		if (fileInfo == null)
			return 0;
		return fileInfo.folderCount;
	}

	public List<String[]> listEntries(int selectedIndex, String filter) {
		Entry entry = entries.get(selectedIndex);
		FileInfo fileInfo = fileInfos.get(entry.dir);
		List<String[]> list = new ArrayList<String[]>();
		if (fileInfo.children == null)
			return list;
		for (File file : fileInfo.children.keySet()) {

			FileInfo info = fileInfo.children.get(file);
			list.add(info.toRow(file));
		}

		// Sort rows by the numeric value in column 4, highest first
		Collections.sort(list, new Comparator<String[]>() {
			@Override
			public int compare(String[] o1, String[] o2) {
				long a = Long.parseLong(o1[4]);
				long b = Long.parseLong(o2[4]);
				return Long.compare(b, a);
			}
		});
		return list;
	}

	public List<String> getNames(int index) {
		Entry entry = entries.get(index);
		// Names of the entry's direct children, sorted alphabetically.
		return listFileNames(fileInfos.get(entry.dir));
	}

}
