package com.velronia.commons.logzipper;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the log files for one year and one-based month. The zip file name, the grouping key and
 * the zip filter are all derived from these values.
 */
public class YearMonthHolder {
	
	private int year;
	private int month;
	
	private List<File> files = new ArrayList<File>();
	
	public void addFile(File oneFile){
		this.files.add(oneFile);
	}
	
	/**
	 * Creates proper file for the year and month with an optional suffix
	 * 
	 * @param suffix Optional, can be null or blank 
	 * @return
	 */
	public String createFileName(String suffix){
		if (suffix == null || suffix.isEmpty()){
			// The year and month are joined by a hyphen. A non-empty suffix follows an underscore
			// just before .zip.
			return "" + year + "-" + TGlob.formatNumber(month, 2) + ".zip";
		}else{
			return "" + year + "-" + TGlob.formatNumber(month, 2) + "_" + suffix + ".zip";
		}
	}
	
	public void debug(){
		System.out.println("" + year + " - " + month + ". Files: " + files.size() + ", FileName = " + createFileName(null) +  ". Current: " + this.isCurrentMonth());
	}
	
	/**
	 * @return all of the files collected for this month 
	 */
	public List<File> getFilesForThisMonth(){
		// Returns the live list, not a copy.
		return this.files;
	}
	
	/**
	 * This can go in as a filter for zipping
	 * 
	 * @return FileNameFilter comprised of list of files 
	 */
	public FilenameFilter getFilter(){

		// Names are copied at this call, so files added afterwards are not matched. Matching uses
		// the bare name only and ignores dir.
		final Set<String> fileNames = new HashSet<String>();
		for (File file: files) {
			fileNames.add(file.getName());
		}
		
		FilenameFilter theFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return fileNames.contains(name);
			}
		};
		
		return theFilter;
	}
	
	public String getKey(){
		// The key has no padding, so year 1234, month 5 gives "1234-5". It only has to be unique
		// per year and month.
		return ("" + year + "-" + month);
	}
	
	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}
	
	/**
	 * @return true if this month is the current month 
	 */
	public boolean isCurrentMonth(){
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int currentYear = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so +1 aligns it with the one-based month field. This uses
		// the default time zone.
		int currentMonth = cal.get(Calendar.MONTH) + 1;
		
		if (this.year == currentYear && this.month == currentMonth){
			return true;
		}
		return false;
	}
	
	/**
	 * @param month one-based  
	 */
	public void setMonth(int month) {
		this.month = month;
	}

	/**
	 * Sets 4-digit year
	 * @param year
	 */
	public void setYear(int year) {
		this.year = year;
	}
	
}
