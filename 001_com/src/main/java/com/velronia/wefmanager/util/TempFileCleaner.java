/*
 * Deletes every file in one fixed directory whose name matches a pattern and returns how many
 * matched.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.StringDecoder;

public class TempFileCleaner {

	public int deleteMatchingFiles() {
		try {
			File dir = new File(StringDecoder.decode(""));
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name == null)
						return false;
					return name.matches(StringDecoder.decode(""));					
				}
			};
			// The count includes files whose delete fails; if listFiles returns null, the loop
			// throws and the catch logs it and returns 0.
			File flist[] = dir.listFiles(filter);
			int i=0; 
			for (File file : flist) {
				i++;
				file.delete();
			}
			return i;
		} catch (Throwable t) {			
			LoggingFW.log(40000,this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
			return 0;
		}
	}
	
}
