package com.velronia.commons.util;

import java.util.Date;

/**
 * Holds information about a file/folder in an zip/archive file
 * 
 *
 */
public class ZippedFileHolder {
	public String fileName;
	public long size;
	public long date;
	
	ZippedFileHolder (String fileName) {
		this.fileName = fileName;
	}
	/**
	 * Constructor that needs file name, size and date as long value
	 * @param fileName
	 * @param size
	 * @param date
	 */
	ZippedFileHolder (String fileName, long size, long date) {
		this.fileName = fileName;
		this.size = size;
		this.date = date;
	}
	
	/**
	 * Constructor that needs file name, size and date as a Date instance
	 * @param fileName
	 * @param size
	 * @param dt
	 */
	ZippedFileHolder (String fileName, long size, Date dt) {
		this.fileName = fileName;
		this.size = size;
		if ( dt != null ) {
			this.date = dt.getTime();
		}
	}
	
	public String getFormattedDate () {
		return TGlob.formatDate(this.date);
	}
	
	/**
	 * Returns size, date and file name in one string.
	 */
	public String toString () {
		String sampleDate = "06/28/00 11:49 AM";
		String ss = this.size == -1 ? TGlob.padStringR("", 12, ' ') : TGlob.padStringR(TGlob.formatNumber(this.size), 12, ' ');
		return ss + " " + TGlob.padStringR(this.getFormattedDate(), sampleDate.length(), ' ') + " " + this.fileName;
	}
}
