package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.fileio.FileInfoTool;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

public class RestoreFileFilter implements FilenameFilter {

	private Set <String> selectedNames ;
	private File directory ;
	
	public RestoreFileFilter (File directory, Set<String> selectedNames) {
		this.directory = directory ;
		this.selectedNames = selectedNames ;
	}

	/**
	 * Accepts only the selected names inside the directory.
	 */
	@Override
	public boolean accept(File dir, String name) {
		if (dir.equals(directory) && selectedNames.contains(name) ) return true ;
		return false ;
	}
	
	/**
	 * Renames the files that were not selected for restore by swapping their
	 * extension, so that they are left out of the restore. The flag picks the
	 * direction of the swap. The returned count is always 0.
	 */
	public int moveUnselectedFiles (boolean forward) {
		
		String extension = forward? unnamed.G.L(""): unnamed.G.L("") ;
		String nextExtension = forward? unnamed.G.L(""): unnamed.G.L("") ;
		int count = 0;
		
		FileFilterRules filefilter = new FileFilterRules() ;
		filefilter.addInclude(extension) ;
		
		File[] toMove = directory.listFiles(filefilter) ;
		if (toMove == null) return count ;
		
		for (File file : toMove ) {
			if (! selectedNames.contains(file.getName())) {
				String newName = replaceExtension(file.getName(), nextExtension) ;
				File target = new File (this.directory, newName) ;
				if (! FileInfoTool.createDefault().renameTo(file, target))
					LoggingFW.log(40000, this, unnamed.G.L("") + file.getName() + unnamed.G.L("") + target.getName());
			}
		}
		
		return count ;
	}
	
	private String replaceExtension (String existing, String newExtension) {
		int pos = -1 ;
		if ( (pos = existing.lastIndexOf('.')) == -1) return existing ;
		return existing.substring(0, pos) + newExtension ;
	}
}
