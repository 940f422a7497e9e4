/*
 * Filters files by extension through a single shared instance whose constructor calls the
 * inherited init(). loadExtensions adds seven default entries, and getExtensionsFile names a file
 * in the static config folder. isAcceptedFile checks the file's lowercased suffix with
 * isExtensionAllowed, and it inverts that answer when a system property equals a configured value,
 * which turns the list into a block list.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.ExtensionFilter;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

public class ConfigFileFilter extends ExtensionFilter {

   

    @Override
	protected void loadExtensions() {
  	  // default extension list
	  extensions.add(unnamed.I.d(""));
	  extensions.add(unnamed.I.d(""));
  	  extensions.add(unnamed.I.d(""));
  	  extensions.add(unnamed.I.d(""));
  	  extensions.add(unnamed.I.d(""));
	  extensions.add(unnamed.I.d(""));
	  extensions.add(unnamed.I.d(""));
    }

	
    private static ConfigFileFilter instance = null;
	
	public static ConfigFileFilter getInstance() {
		if ( instance == null) {
			instance = new ConfigFileFilter();
		}
		
		return instance;
	}
	
	private ConfigFileFilter() {
		init();
	}
	
	
	@Override
	public File getExtensionsFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), unnamed.I.d(""));
	}
	

	public boolean isAcceptedFile( File file) {
        if ( file == null) return false;
        
        String name = file.getName();
        
        int index = name.lastIndexOf('.');
        
        // A name without a dot is rejected before the inversion is applied, so the inversion never
        // accepts a file that has no extension.
        if ( index == -1) {
        	// the name does not have an extension
        	return false;
        }
        
	    // The suffix keeps its dot and is lowercased, so "Report.XML" is checked as ".xml".
	    String extension = name.substring(index).toLowerCase();

	    boolean ret = isExtensionAllowed(extension);
	    // The default argument means propVal is never null, so the equalsIgnoreCase call below is
	    // always reached.
	    String propVal = System.getProperty("", "");
	    if ( propVal.equalsIgnoreCase(unnamed.I.d(""))) {
	    	if ( ret ) {
	    		return false;
	    	} else {
	    		return true;
	    	}
	    } else {
	    	return ret;
	    }
	}

}
