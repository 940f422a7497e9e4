package com.velronia.wefmanager.util;

import com.velronia.commons.util.ExtensionFilter;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
	

	/**
	 * Takes an extension off the list, as the settings page's remove action asks (it reports the removal and
	 * reloads the list), and keeps the list in its file; false when the extension was not on it.
	 */
	public boolean isBlocked(String extension) {
		boolean removed = extension != null && extensions.remove(extension.trim().toLowerCase());
		if (removed)
			save();
		return removed;
	}

	/** Puts an extension on the list, written to its file when save is true. */
	public void add(String extension, boolean save) {
		extensions.add(extension.trim().toLowerCase());
		if (save)
			save();
	}

	/** Reads the list from its file again. */
	public void reload() {
		init();
	}

	public List<String> getBlockedTypes() {
		return new ArrayList<String>(extensions);
	}

	public boolean isAcceptedFile( File file) {
        if ( file == null) return false;
        
        String name = file.getName();
        
        int index = name.lastIndexOf('.');
        
        if ( index == -1) {
        	// the name does not have an extension
        	return false;
        }
        
	    String extension = name.substring(index).toLowerCase();

	    boolean ret = isExtensionAllowed(extension);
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
