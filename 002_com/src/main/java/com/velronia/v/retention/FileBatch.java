/*
 * Collects the files of one year and month and gives FileCleaner what it needs to archive them. It
 * offers a name filter that matches exactly those files, and an archive name built from the year
 * and zero-padded month. It also checks whether the batch is the current calendar month. The year,
 * month and files must be set before buildFilter or buildFileName is called.
 */
package com.velronia.v.retention;

import com.velronia.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public class FileBatch {
	private int year;
	private int month;
	
	private List<File> files = new ArrayList<File>();
	
	public List<File> getFiles() {
		return files;
	}
	
	public int getYear() {
		return year;
	}
	
	/**
	 * The name set is copied when this is called, so files added afterwards are not matched;
	 * matching is by bare name only and ignores the directory argument.
	 */
	public FilenameFilter buildFilter() {
		final Set<String> names = new HashSet<String>();
		for (File file : files) {
			names.add(file.getName());
		}
		
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return names.contains(name);
			}
		};
		
		return filter;
	}
	
	public void setYear(int year) {
		this.year = year;
	}
	
	public boolean isCurrentMonth() {
		Calendar rightNow = GregorianCalendar.getInstance();
		rightNow.setTimeInMillis(System.currentTimeMillis());
		int currentYear = rightNow.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so one is added to compare with months 1 to 12.
		int currentMonth = rightNow.get(Calendar.MONTH) + 1;
		
		if (this.year == currentYear && this.month == currentMonth){
			return true;
		}
		
		return false;
	}
	
	public void addFile(File file) {
		files.add(file);
	}
	
	public void printSummary() {
		System.out.println(year+ StringDecoder.decode("")+month+ StringDecoder.decode("")+files.size()+ StringDecoder.decode("")+buildFileName(null)+ StringDecoder.decode("")+isCurrentMonth());
	}


	public int getMonth() {
		return month;
	}


	public void setMonth(int month) {
		this.month = month;
	}
	
	/**
	 * The month is not padded here: year 2023, month 3 gives "20233", while buildFileName gives
	 * "202303".
	 */
	public String getKey() {
		return year + "" + month;
	}
	
	/**
	 * An empty postFix is treated like null; year 2023, month 3 with postFix "b" gives "202303b"
	 * followed by the decoded suffix.
	 */
	public String buildFileName(String postFix) {
		if (postFix != null && !postFix.isEmpty()) {
			return year + "" + FileUtils.padLeft("" + month, 2, '0') + "" + postFix + StringDecoder.decode("");
		}
		
		return year + "" + FileUtils.padLeft("" + month, 2, '0') + StringDecoder.decode("");
	}
}
