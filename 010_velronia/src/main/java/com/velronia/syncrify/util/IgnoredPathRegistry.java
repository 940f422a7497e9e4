package com.velronia.syncrify.util;

import com.velronia.commons.util.FileBackedList;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;

import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A singleton, file backed list of ignored paths.
 *
 */
public class IgnoredPathRegistry extends FileBackedList{
	/** Instance variable */
	private static IgnoredPathRegistry instance=null;
	/** Prefixes to be ignored */
	private List<String> prefixes;

	/**
	 * Private constructor
	 */
	private IgnoredPathRegistry(){
		super(false, true, false);
		
	}
	/**
	 * Factory method
	 * @return
	 */
	public static IgnoredPathRegistry getInstance(){
		if (instance ==null){
			instance = new IgnoredPathRegistry();
		}
		
		return instance;
	}
	
	@Override
	protected File getFile(){
		File configDir;
		
		configDir = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("")); 
		
		return configDir;
	}

	/**
	 * Reloads the items from file. Items with the checked suffix are also
	 * stored as prefixes, stripped by 2 characters
	 */
	@Override
	protected void reload() {
		String path;
		
		super.reload();
		
		prefixes = new ArrayList<String>();
		for (String item : items) {
			if (item.endsWith(StringDecoder.decode(""))){
				path = FileUtil.stripLeading(item, 2);
				prefixes.add(path);
			}
		}
		
	}
	
	/**
	 * Is the parameter ignored? Checks both items and 
	 * prefixes list. 
	 * @param path
	 * @return
	 */
	public boolean isIgnored(String path){
		return items.contains(path)?true:matchesPrefix(path);
	}
	
	/**
	 * Checks the start of the parameter against the items in prefixes list 
	 * @param path
	 * @return
	 */
	boolean matchesPrefix(String path){
		if (prefixes ==null){
			return false;
		}
		
		for (String prefix : prefixes) {
			if (path.startsWith(prefix)){
				return true;
			}
		}
		return false;
	}
	
}
