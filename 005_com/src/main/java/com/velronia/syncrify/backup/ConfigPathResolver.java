/*
 * Turns a path request into a concrete path. Flag bits for the config folder, the user config
 * file, a file in the config folder and the data directory return fixed locations, tested in that
 * order, so the first matching bit wins. Any other request reloads the prefix mappings from a file
 * in the config folder if it has changed. It then replaces the first prefix that matches, ignoring
 * case. The cached mappings and their load time live in the lazily created singleton.
 */
package com.velronia.syncrify.backup;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TokenHolder;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.users.DefaultUserManager;
import com.velronia.syncrify.util.RepositoryExceptionStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 *	This method resolves a filename. The prefix mappings are read from a file
 *	in the configuration folder.
 *
 */
public class ConfigPathResolver {
	
	/**
	 * Bit values that can be combined with OR; resolvePath tests only CONFIG_FOLDER_FLAG,
	 * USER_CONFIG_FLAG, CONFIG_FOLDER_FILE_FLAG and DATA_DIR_FLAG, and any other bits fall through
	 * to prefix mapping.
	 */
	public final static int FLAG_NONE 		= 0;
	public final static int FLAG_PLAIN		= 1;
	public final static int FLAG_SECONDARY 	= 2;
	public final static int CONFIG_FOLDER_FLAG = 4;
	public final static int USER_CONFIG_FLAG = 8;
	public final static int FLAG_MAPPED		= 16;
	public final static int CONFIG_FOLDER_FILE_FLAG = 32;
	public final static int DATA_DIR_FLAG = 64;
	public final static int FLAG_RESERVED	= 128;
	public final static int FLAG_HIGH		= 256;
	
	/**
	 * Field 0 of each entry is the source prefix and field 1 its replacement; null until the
	 * mapping file is first read.
	 */
	List<TokenHolder> prefixMappings = null;
	/**
	 * File.lastModified gives 0 for a missing file, so with no mapping file nothing loads,
	 * prefixMappings stays null and paths come back unchanged.
	 */
	private long lastLoadTime=0;
	
	private static ConfigPathResolver instance = null;
	
	public static ConfigPathResolver getInstance() {
		if (instance == null) {
			instance = new ConfigPathResolver();
		}
		return instance;
	}
	
	public String resolvePath(final String rawP, int flags) {
		
		// Flags 68 (CONFIG_FOLDER_FLAG plus DATA_DIR_FLAG) return the config folder, because this
		// test comes first.
		if ((flags & CONFIG_FOLDER_FLAG) == CONFIG_FOLDER_FLAG) {
			// This is the configuration directory requested
			return StaticConfig.getInstance().getConfigFolder() + CommonUtil.FILE_SEPARATOR + "";
		}
		
		if ((flags & USER_CONFIG_FLAG) == USER_CONFIG_FLAG) {
			// This is the user configuration file requested
			return DefaultUserManager.getInstance().getUserConfigFileName();
		}
		
		if ((flags & CONFIG_FOLDER_FILE_FLAG) == CONFIG_FOLDER_FILE_FLAG) {
			// This is a file in the configuration directory requested
			return StaticConfig.getInstance().getConfigFolder() + CommonUtil.FILE_SEPARATOR + StringDecoder.decode("");
		}

		if ((flags & DATA_DIR_FLAG) == DATA_DIR_FLAG) {
			// This is the data directory requested
			return RepositoryExceptionStore.getInstance().getStoreFile().getPath();
		}
		
		loadMappings();
		
		if (prefixMappings == null) {
			return rawP;
		}
		
		// Only the comparison is lowercased; the rest of rawP keeps its case. Mapping "C:\Data" to
		// "/mnt/d" turns "c:\data\x.txt" into "/mnt/d\x.txt" (prefix length 7).
		String n = rawP.toLowerCase();
		// Matching stops at the first entry in file order, so a longer prefix must come before a
		// shorter one it starts with.
		for (int i = 0; i < prefixMappings.size(); i++) {
			String prefixFrom = prefixMappings.get(i).getField(0).trim().toLowerCase();
			if (n.startsWith(prefixFrom)) {
				String prefixTo = prefixMappings.get(i).getField(1).trim(); 
				return prefixTo + rawP.substring(prefixFrom.length());
			}
		}
		
		return rawP;
		
	}


	private ConfigPathResolver() {
		
	}

	// Reloads the prefix mappings when the mapping file has changed
	private void loadMappings() {
		File f = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if (f.lastModified() > lastLoadTime) {
			List<String> v = new ArrayList<String>(); 
			// The timestamp is stored before reading, so a failed read is not retried until the
			// file changes again. The previous mappings are replaced by whatever lines reached v,
			// possibly none.
			lastLoadTime = f.lastModified();
			try {
				CommonUtil.readLines(v, f);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
			prefixMappings = new ArrayList<TokenHolder>();
			for (int i = 0; i < v.size(); i++) {
				TokenHolder s = new TokenHolder(v.get(i), "");
				// Lines with fewer than two tokens, such as blank lines, are ignored.
				if (s.getTokenCount() > 1) {
					prefixMappings.add(s);
				}
			}		
		}
	}
	
	
}
