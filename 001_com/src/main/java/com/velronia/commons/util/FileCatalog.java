/*
 * Keeps a list of named root folders and a cache of FileTreeSummary objects, one per root, for
 * lookups by index or by any file under a root. loadAllAsync fills the cache on a background
 * thread, and until a root's summary is stored, reads for that root find null. findCache maps a
 * file to the summary of the first root whose path it begins with. The count, row-count and
 * description getters build on findCache.
 */
package com.velronia.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringTable;

/**
 * <code>FileCatalog</code>, a list of named root folders with cached summaries
 */
public class FileCatalog {

	private static class Entry {
		File file;
		String name;

		Entry(String name, File f) {
			this.name = name;
			this.file = f;
		}
	}

	List<Entry> entries;
	/**
	 * Keyed by each root's File. Hashtable methods are synchronized, so the loader thread can put
	 * while other threads get.
	 */
	Hashtable<File, FileTreeSummary> cache = new Hashtable<File, FileTreeSummary>();

	public String getEntryName(int index) {
		return entries.get(index).name;
	}

	public void addEntry(String name, File f) {
		entries.add(new Entry(name, f));
	}

	private List<String> listFileNames(FileTreeSummary fts) {
		List<String> filteredList = new ArrayList<String>();
		for (File f : fts.children.keySet()) {
			filteredList.add(f.getName());
		}
		Collections.sort(filteredList);
		return filteredList;
	}
	
	/**
	 * Returns a row for each child of the entry's root, sorted by column 4 in descending order.
	 */
	public List<String[]> getEntryRows(int index, String filterString) {
		Entry entry = entries.get(index);
		FileTreeSummary cachedData = cache.get(entry.file);
		List<String[]> result = new ArrayList<String[]>();
		// A summary with null children stands for an empty root folder.
		if (cachedData.children == null) {
			return result; /* Top-level folder empty */
		}

		for (File f : cachedData.children.keySet()) {
			FileTreeSummary fts = cachedData.children.get(f);
			String[] row = fts.toRow(f);
			result.add(row);
		}

		// Column 4 is parsed as a long and sorted in descending order, so a row with 120 comes
		// before one with 45. A value in that column that is not a number throws
		// NumberFormatException.
		Collections.sort(result, new Comparator<String[]>() {
			public int compare(String[] o1, String[] o2) {
				long long1 = Long.parseLong(o1[4]);
				long long2 = Long.parseLong(o2[4]);
				return Long.compare(long2, long1);
			}
		});

		return result;
	}

	/**
	 * Returns the file count of the cached summary covering the given file, or 0 if none.
	 */
	public int getCountFor(File f) {
		FileTreeSummary fts = findCache(f); 

		if (fts == null) {
			return 0;
		}

		return fts.fileCount;
	}

	/**
	 * Returns the row count of the cached summary covering the given file, or 0 if none.
	 */
	public int getRowCountFor(File f) {
		FileTreeSummary fts = findCache(f); 
		if (fts == null) {
			return 0;
		}

		return fts.rowCount;
	}
	
	public String getDescriptionFor(File f) {
		FileTreeSummary fts = findCache(f);

		if (fts == null) {
			// When no root covers the file, or its summary has not loaded yet, a fixed fallback
			// text is returned.
			return  StringTable.decode("");
		}

		String description = fts.describe();
		description = FileUtil.formatDescription(description);
		return description;
	}

	public FileCatalog() {
		entries = new ArrayList<Entry>();
	}

	public void loadAllAsync() {
		Runnable r = new Runnable() {
			public void run() {
				// Roots are summarized one after another, in list order, on this single thread.
				for (Entry e : entries) {
					loadFile(e.file);
				}
			}
		};

		new Thread(r).start();
	}

	protected void loadFile(File f) {
		FileTreeSummary fts = FileUtils.summarize(f, null, true);
		cache.put(f, fts);
	}

	public File getEntryFile(int j) {
		return entries.get(j).file;
	}

	public int getEntryCount() {
		return entries.size();
	}

	public List<String> listNamesFor(int index) {
		Entry entry = entries.get(index);
		FileTreeSummary cachedData = cache.get(entry.file);
		return listFileNames(cachedData);
	}

	public FileTreeSummary findCache(File f) {
		for (Entry e : entries) {
			// The test compares absolute path strings, so a root of /data covers /data/a/b.txt;
			// the first matching entry wins.
			if (e.file.equals(f) || f.getAbsolutePath().startsWith(e.file.getAbsolutePath())) {
				return cache.get(e.file);
			}
		}

		return null;
	}
}
