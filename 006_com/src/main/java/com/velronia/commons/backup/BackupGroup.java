package com.velronia.commons.backup;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * In reference to backup-d files, a backup group is one or more files from the same month (of the same year).
 *
 */
public class BackupGroup {
	private int month;
	private int year;
	private List<File> files;
	
	public BackupGroup() {
		files = new ArrayList<File>();
	}
	
	/**
	 * Checks whether this backup group is for the current month
	 */
	public boolean isCurrentMonth() {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis( System.currentTimeMillis() );
		int currYear = cal.get( Calendar.YEAR );
		int currMonth = cal.get( Calendar.MONTH );
		currMonth++;

		if ( year == currYear && month == currMonth )  {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Sets the month of this group of files
	 */
	public void setMonth(int month) {
		this.month = month;
	}

	/**
	 * Returns the month of this group of files
	 */
	public int getMonth() {
		return this.month;
	}

	/**
	 * Creates a filename filter that accepts only those files that are part of this file group
	 */
	public FilenameFilter createFilenameFilter() {
		final Set<String> names = new HashSet<String>();
		for (File file : files) {
			names.add( file.getName() );
		}
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return names.contains(name);
			}
		};
 
		return filter;
	}
	
	/**
	 * Adds a file to this file group
	 */
	public void addFile(File file) {
		this.files.add( file );
	}

	/**
	 * Prints the contents of this backup group
	 */
	public void printSummary() {
		System.out.println( year + StringDecoder.decode("") + month + StringDecoder.decode("") + files.size() + StringDecoder.decode("") + formatName(null) + StringDecoder.decode("") + isCurrentMonth() );
	}
	
	/**
	 * Returns a list of files
	 */
	public List<File> getFiles() {
		return files;
	}

	/**
	 * Returns the year of this group of files
	 */
	public int getYear() {
		return year;
	}
	
	/**
	 * Generates a name for the zip file of this group.
	 * 
	 * @param suffix - Can be null or empty String, in which case, it is ignored
	 */
	public String formatName(final String suffix) {
		if ( suffix == null || suffix.isEmpty() )  {
			return year + "" + FileUtil.padNumber( month, 2 ) + StringDecoder.decode("");
		}
		else {
			return year + "" + FileUtil.padNumber( month, 2 ) + "" + suffix + StringDecoder.decode("");
		}
		
	}
	
	/**
	 * Sets the year of this group of files
	 */
	public void setYear(int year) {
		this.year = year;
	}

	/**
	 * Returns the map key of this object
	 */
	public String getKey() {
		return year + "" + month ;
	}
}
