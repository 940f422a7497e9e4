/*
 * Decides whether a path is listed in a file kept in the config folder, either as a whole entry or
 * under a prefix. readFile loads the inherited data from that file and derives prefixes from the
 * entries that end in a marker. isListed tries an exact match first and then the prefixes.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileBackedList;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PathPrefixFilter extends FileBackedList {

	private static PathPrefixFilter instance = null;

	/**
	 * Prefixes taken from entries with a trailing marker
	 */
	
	private List<String>prefixes;

	public static PathPrefixFilter getInstance() {
		if ( instance == null ) {
			instance = new PathPrefixFilter();
		}
		return instance;
	}

	public boolean isListed(String filePath) {
		if ( data.contains( filePath ) ) { 
			return true;
		}		
		
		return startsWithPrefix( filePath );
	}
	
	private PathPrefixFilter() {
		super(false, true, false);
	}
	
	boolean startsWithPrefix( String path ) {
		// Until readFile has run, the prefix list is null, so only exact matches can succeed.
		if ( prefixes == null ) {
			return false;
		}
		
		for ( String prefix : prefixes ) {
			if ( path.startsWith( prefix ) ) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected File getFile() {
		return new File( StaticConfig.getInstance().getConfigFolder(), unnamed.F.c("") );
	}
	
	@Override
	protected void readFile() {
		super.readFile();
		
		// Build the list of prefixes
		prefixes = new ArrayList<String>();
		// Rebuilt on every read, so the prefixes match the current file content; entries without
		// the marker remain exact-match only.
		for (String entry : data ) {
			if ( entry.endsWith(unnamed.F.c("")) ) {
				// Remove the trailing marker
				String temp = CommonUtil.chopEnd(entry, 2);
				prefixes.add( temp );
			}
		}
	}
}
