/*
 * Points the shared ArchiveInstaller at a fixed host and archive name, then sets its current
 * version from a counter file when one exists.
 */
package com.velronia.wefmanager.auth;

import com.velronia.sradef.backup.ArchiveInstaller;
import com.velronia.util.FileUtils;

import java.io.File;

import unnamed.StringDecoder;

public class CounterReset {

	public static void resetCounters() {
		
		// Default kept when the file is absent or unreadable; file text " 42\n" would yield 42.
		int newValue= 1617;
		
		try {
			
			File oldCounters= new File(StringDecoder.decode(""));
			if (oldCounters.exists()) {
				// A parse failure skips the delete, so the file stays and the default is used.
				newValue= Integer.parseInt(FileUtils.readFileText(oldCounters).trim());
				oldCounters.delete();
			}
		} catch (Throwable ignore) {
			
		}

		ArchiveInstaller.getInstance().setHost(StringDecoder.decode(""));
		ArchiveInstaller.getInstance().setArchiveName(StringDecoder.decode(""));
		ArchiveInstaller.getInstance().setCurrentVersion(newValue);		
		
	}
}
