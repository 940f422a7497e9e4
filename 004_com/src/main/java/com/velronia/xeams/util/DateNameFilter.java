/*
 * Accepts files whose names parse as dates no earlier than a cutoff, for use with File.listFiles.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

import unnamed.OS;

public class DateNameFilter implements FileFilter{

	private Date cutoffDate = null;
	
	@Override
	public boolean accept(File pathname) {
		
		String dirName = pathname.getName();
	
		try{
			// Names that fail to parse are logged and rejected, while a date equal to the cutoff
			// is accepted. The cutoff must not be null, because Date.compareTo throws on null.
			Date dirDate = TGlob.dateStrToDate( dirName );
			
			// Directories dated before the cutoff date are rejected
			if( dirDate.compareTo( cutoffDate ) < 0 ){
				return false;
			}else{
				return true;
			}
			
		}catch( InvalidInputException e ){
			LoggingFW.log( 40000, this, OS.decode("")
					+ dirName + "Reason" + e.getMessage());
			
			return false;
		}
	}

	public DateNameFilter( Date cutoffDate ){
		this.cutoffDate = cutoffDate;
	}
}
