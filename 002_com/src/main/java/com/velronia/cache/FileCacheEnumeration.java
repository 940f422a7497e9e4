package com.velronia.cache;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

class FileCacheEnumeration <E> implements Enumeration<E> {

	File[][] files;
	final FileCache cache;
	int[] idx;
	int mode;

	public boolean hasMoreElements() {
		try {
			return ((nextFile(mode == 0 ? cache.keyDir : cache.valueDir, 0,
					true) == null) ? false : true);
		} catch (IOException ioe) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public E nextElement() {
		File f;
		try {
			if ((f = (nextFile(mode == 0 ? cache.keyDir : cache.valueDir, 0,
					false))) == null) {
				return null;
			} else {
				return (E) cache.readObject(f);
			}
		} catch (IOException ioe) {
			return null;
		}
	}

	FileCacheEnumeration(FileCache cache, int mode) {
		this.cache = cache;
		this.files = new File[FileCache.DIRECTORY_LEVELS][];
		idx = new int[FileCache.DIRECTORY_LEVELS];
		this.mode = mode;

		int i = 0;
		while (i < FileCache.DIRECTORY_LEVELS) {
			idx[i++] = -1;
		}

		cache.ensureInitialized();

	}

	// enumeration, return the File object for the current key or value.
	// doPeek false = advance pointer and return File, doPeek true = return File
	// but don't advance
	private File nextFile(File dir, int level, boolean doPeek)
			throws IOException {

		File check;
		File rval;

		// if the index to current level = -1, then it hasn't been initialized
		if (idx[level] == -1) {
			files[level] = dir.listFiles();
			idx[level] = 0;
		}

		// if the index equals to the length, then all were retrieved
		if (idx[level] == files[level].length) {
			idx[level] = -1; // reset
			return null;
		} else if ((rval = files[level][idx[level]]).isDirectory()) {

			// if we are here, it means that it's a subdirectory. We need to
			// re-curse through it
			while ((check = nextFile(rval, level + 1, doPeek)) == null) {
				// this means we have iterated through that particular dir
				// now move onto the next
				idx[level]++;

				// check if we are at the end again
				if (idx[level] == files[level].length) {
					idx[level] = -1;
					return null;
				} else {
					rval = files[level][idx[level]];
					continue;
				}
			}
			// not null means that we have found a name
			return check;
		} else {
			// if we are reached here, then the object is a file

			// if we are in peek mode, we are done
			if (doPeek) {
				return rval;
			}

			// this means that we need to advance, and return the file
			idx[level]++;
			return rval;
		}
	}
}
