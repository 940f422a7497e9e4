/*
 * Archives a directory's files month by month. Matching files are grouped by the year and month at
 * the start of their names. Each group other than the current month is compressed into one archive
 * in the same directory. Files that the compression reports back are deleted and counted.
 * purgeFiles returns that count, or -1 when the directory does not exist.
 */
package com.velronia.v.retention;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.ZipArchive;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class FileCleaner {

	/**
	 * The name must start with four year digits and two month digits: "20230315.log" yields year
	 * 2023, month 3.
	 */
	protected FileBatch parseGroup(File file) throws AppCheckedException {
		FileBatch group = new FileBatch();
		String name = file.getName();
		int year = Integer.parseInt(name.substring(0, 4));
		int month = Integer.parseInt(name. substring(4, 6));
		group.setMonth(month);
		group.setYear(year);
		
		return group;
	}
	
	public int cleanDirectory(File dir) {
		FileNameFilter fnf = new FileNameFilter();
		// Adds one include pattern and delegates to purgeFiles.
		fnf.addIncludePattern(StringDecoder.decode(""));
		return purgeFiles(dir, fnf);
	}

	// groups the files by the year and month encoded in their names
	protected Collection<FileBatch> groupFiles(File files[]) {
		// Keyed by getKey; the first batch created for a key is kept, and later files with the
		// same key are appended to it.
		Hashtable<String, FileBatch> keys = new Hashtable<String, FileBatch>();
		FileBatch group;
		for (File file : files) {
			try {
				group = parseGroup(file);
			}catch (AppCheckedException acx) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+ file);
				continue;
			}
			FileBatch existing;
			if ((existing = (FileBatch)keys.get(group.getKey())) == null) {
				keys.put(group.getKey(), group);
				existing = group;
			}
			existing.addFile(file);
		}
		return keys.values();
	}

	public int purgeFiles(File dir, FilenameFilter filter) {
		if (!dir.exists()) {
			return -1;
		}
		
		int count = 0;
		// Only files passing the filter are grouped.
		Collection<FileBatch> groups = groupFiles(dir.listFiles(filter));
		for (FileBatch group : groups) {
			// The current month is left alone, because its files may still be growing.
			if (group.isCurrentMonth()) {
				continue;
			}
			
			File targetFile = new File(dir, group.buildFileName(null));
			// An existing archive is only logged; compression still runs against targetFile
			// afterwards.
			if (targetFile.exists()) {
				LoggingFW.log(20000, this, StringDecoder.decode("")+group.getYear()+ ""+group.getMonth()+ StringDecoder.decode("")+targetFile+ StringDecoder.decode(""));
				
				targetFile = new File(dir, group.buildFileName(""));
				if (targetFile.exists()) {
					LoggingFW.log(40000, this, StringDecoder.decode("")+group.getYear()+ ""+group.getMonth()+ StringDecoder.decode("")+targetFile+ StringDecoder.decode(""));
				}
			}
			
			List<File> files = new ArrayList<File>();
			try {
				// Originals are deleted only after compressDirectory returns normally, and only
				// those it added to files. The count includes each listed file whether or not
				// delete succeeds. On any of the three exceptions, the group's files stay and the
				// loop moves on.
				ZipArchive.compressDirectory(dir.getAbsolutePath(), targetFile.getAbsolutePath(), group.buildFilter(), files);
				for (File file:files) {
					count ++;
					file.delete();
				}

			}catch (ErrorCodeException ecx) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+ecx.getMessage());
			}catch (IOException iox) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+iox.getMessage());
			} catch (AppCheckedException acx) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+acx.getMessage());
			}
		}
		
		return count;
	}
	
	/**
	 * Cleans one fixed directory and prints how many files were removed.
	 */
	public static void main(String[] args) {
		FileCleaner fc = new FileCleaner();;
		
		int count = fc.cleanDirectory(new File (StringDecoder.decode("")));
		System.out.println(StringDecoder.decode("")+count);
	}
}
