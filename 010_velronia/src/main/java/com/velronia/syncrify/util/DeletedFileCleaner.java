/*
 * Deletes sync delete markers, entries whose names end in either marker suffix, from one directory
 * once the creationDate stored in each as properties is older than a given age. getFilter builds
 * the suffix filter once and caches it, and deleteExpired lists the matching entries and checks
 * each in turn.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileFilter;
import java.util.Properties;

public class DeletedFileCleaner {
	

	/**
	 * Suffixes of deleted file and directory markers
	 */
	public static final String DELETED_FILE_SUFFIX = "._synDeletedFile";
	public static final String DELETED_DIR_SUFFIX  = "._synDeletedDir";
	private static final String LOG_CATEGORY       = "TwoWaySyncDelete";


	public static String getDescription(){
		return unnamed.G.L("");
	}

	public static String getTag(){
		return unnamed.G.L("");
	}	
	
	private FileFilter filter;
	
	protected FileFilter getFilter(){

		
		if (filter != null) {
			return filter;
		}
		
		filter = new FileFilter (){
			@Override
			public boolean accept(File pathname) {
				if (!pathname.getName().endsWith(DELETED_FILE_SUFFIX) && !pathname.getName().endsWith(DELETED_DIR_SUFFIX)){
					return false;
				}
				return true;
			}};
		return filter;
	}
	
	public DeletedFileCleaner(){
	}

	/**
	 * Deletes the markers in the directory whose creation date is older than the given age in milliseconds.
	 * 
	 * @param directory
	 * @param timeInMillis
	 */
	public void deleteExpired (File directory, long timeInMillis){
		// listFiles gives null when the path is not a listable directory, and then nothing is
		// done.
		File [] list = directory.listFiles(getFilter());
		if (list == null) return;
		for (int i=0; i < list.length; i ++){
			Properties p = FileUtil.loadProperties(list[i]);

			try {
				// A marker without creationDate is stamped with the current time. For example,
				// with timeInMillis 3600000 a marker stamped two hours ago is below now minus one
				// hour and is deleted, while a non-numeric stamp throws and is only logged.
				long ts = Long.parseLong(p.getProperty("creationDate", "" + System.currentTimeMillis())); 
				if (ts < System.currentTimeMillis() - timeInMillis){
					LoggingFW.log(10000, LOG_CATEGORY, unnamed.G.L("") + list[i].getAbsolutePath() + unnamed.G.L("") + ts 
							+ unnamed.G.L("") + FileUtil.format(ts) + unnamed.G.L("") + timeInMillis);
					list[i].delete();
				}
			}catch (Exception ex) {
				LoggingFW.log (40000, this, ex.getMessage(), ex);
			}
		}
	}

}
