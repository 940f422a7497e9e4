package com.velronia.syncrify.backup;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.users.DefaultUserManager;
import com.velronia.syncrify.util.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.G;

/**
 *  Directory substitution mechanism. The mappings read from a file in the config
 *  folder are used to convert logical paths provided by the client to real paths
 *  that point to the storage location.
 */
public class PathResolver {
	
	public static final int FLAG_NONE = 0;
	public static final int FLAG_ABSOLUTE = 1;
	public static final int FLAG_USER_CONFIG = 2;
	public static final int FLAG_CONFIG_DIR = 4;
	public static final int FLAG_USER_FILE = 8;
	public static final int FLAG_REMOTE = 16; 
	public static final int FLAG_LOG_DIR = 32;
	public static final int FLAG_PROGRAM = 64;
	public static final int FLAG_LOCAL_DIR = 128;
	public static final int FLAG_TEMP = 256;
	
	List<CommandLine> mappings;
	private long lastModified = 0;
	
	private static PathResolver instance = null;
	
	public static PathResolver getInstance(){
		if( instance == null){
			instance = new PathResolver();
		}
		
		return instance;
	}

	private PathResolver(){
		mappings = null;
	}
	
	private void reloadMappings(){
		File f1 = new File( StaticConfig.getInstance().getConfigFolder(), G.L(""));
		if( f1.lastModified() <= lastModified){
			return;
		}
		
		List<String> lst = new ArrayList<String>();
		lastModified = f1.lastModified();
		FileUtil.readLines(lst, f1);
		
		this.mappings = new ArrayList<CommandLine>();
		String tmp = null;
		CommandLine cl = null;
		for (int i = 0; i < lst.size(); i++) {
			tmp = lst.get(i);
			cl = new CommandLine(tmp, "");
			if(cl.getTokenCount() > 1){
				this.mappings.add(cl);
			}
		}
		
	}

	/**
	 * Translates a logical file path to real path. The returned path might be 
	 * absolute or relative depending on the actual value in the translation 
	 * table.
	 * 
	 * @param decodedPath - Logical path (aka user provided path)
	 * @param flags - Defines how path should be resolved
	 * @return the resolved path
	 */
	public String resolvePath(String decodedPath, int flags){
		 
		// Override the given flags if needed.
		if( (flags & FLAG_CONFIG_DIR) == FLAG_CONFIG_DIR ){
			return StaticConfig.getInstance().getConfigFolder() + FileUtil.FILE_SEPARATOR+ "";			
		} 
		
		if( (flags & FLAG_USER_FILE) == FLAG_USER_FILE){
			return DefaultUserManager.getInstance().getUserConfigFileName();
		}
		
		if( (flags & FLAG_LOG_DIR) == FLAG_LOG_DIR){
			return StaticConfig.getInstance().getConfigFolder() + FileUtil.FILE_SEPARATOR+ G.L("");
		}
		
		if( (flags & FLAG_PROGRAM) == FLAG_PROGRAM){
			return SettingsStore.getInstance().getConfigFile().getPath();
		}

		// It doesn't look like the caller needs a program-specific path, continue as usual.
		this.reloadMappings();
		
		if( this.mappings == null){
			return decodedPath;
		}
		
		// At this point, we KNOW that we have a list in which to search for a match. 
		String cmp = decodedPath.toLowerCase();
		String tmp = null;
		CommandLine cl = null;
		for (int i = 0; i < this.mappings.size(); i++) {
			cl = this.mappings.get(i);
			tmp = cl.getToken(0).trim().toLowerCase();
			if( cmp.startsWith(tmp)){
				// Replace the prefix
				return  this.mappings.get(i).getToken(1).trim() + decodedPath.substring(tmp.length());
			}
		}
		
		return decodedPath;
	}
	
	
}
