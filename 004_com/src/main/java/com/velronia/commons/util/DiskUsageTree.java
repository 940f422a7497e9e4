/*
 * Tracks named top-level folders and the recursive stats that FileUtil computes for each one.
 * Callers add roots with addTopLevelFolder, then call processAll, which scans every root on one
 * background thread and stores each result in infoByFolder. Until a root's scan finishes, it has
 * no entry there. Index-based getters read roots by list position. Folder-based getters resolve
 * the folder to a root through getDirectoryInfo and return 0 or a fixed string when nothing
 * matches.
 */
package com.velronia.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class DiskUsageTree {

	List<RootEntry> roots;
	/**
	 * Hashtable is synchronized, so the scan thread can write entries while callers read them.
	 */
	Hashtable<File, DirectoryStats> infoByFolder = new Hashtable<File, DirectoryStats>();

	public List<String[]> getDiskUsageForDeeper ( int ridx, String s ) {

		RootEntry root = roots.get( ridx );
		DirectoryStats entry = infoByFolder.get( root.folder );
		List<String[]> rows = new ArrayList<String[]>();

		if ( entry.children == null ) {
			return rows;
		}
		for ( File f : entry.children.keySet() ) {

			DirectoryStats child = entry.children.get( f );

			rows.add( child.getStatsRow( f ) );
		}

		Collections.sort( rows, new Comparator<String[]>() {

			@Override
			public int compare ( String[] arg0, String[] arg1 ) {
				// Parses column 4 as a long and compares arg1 to arg0, so rows sort largest first:
				// 500 comes before 20.
				return Long.compare( Long.parseLong( arg1[4] ), Long.parseLong( arg0[4] ) );
			}
		} );

		return rows;
	}

	public String getTotalDiskUsage ( File folder ) {
		DirectoryStats e = getDirectoryInfo( folder );
		if ( e == null ) {
			// A folder under no known root gives a fixed string instead of a size.
			return unnamed.h.k("");
		}
		return TGlob.formatFileSize( e.getSize() );
	}

	public int getTotalTlf () {
		return roots.size();
	}

	public List<String> getChildrenFiles ( int ridx ) {
		RootEntry root = roots.get( ridx );
		return childNames( infoByFolder.get( root.folder ) );
	}

	public File getStartingFolder ( int ridx ) {
		return roots.get( ridx ).folder;
	}

	public String getFriendlyName ( int ridx ) {
		return roots.get( ridx ).name;
	}

	protected void processTLF ( File folder ) {
		DirectoryStats e = FileUtil.getFileStatsRecursive( folder, null, true );
		infoByFolder.put( folder, e );
	}

	private List<String> childNames ( DirectoryStats directoryStats ) {
		List<String> rval = new ArrayList<String>();
		for ( File f : directoryStats.children.keySet() ) {
			rval.add( f.getName() );
		}
		// Names sort alphabetically, unlike getDiskUsageForDeeper, which orders by size.
		Collections.sort( rval );
		return rval;
	}

	public int getTotalFolderCount ( File folder ) {
		DirectoryStats entry = getDirectoryInfo( folder );
		if ( entry == null ) {
			return 0;
		}
		return entry.dirCount;
	}

	public void addTopLevelFolder ( String friendlyName, File f ) {
		// The new root is not scanned until processAll runs.
		roots.add( new RootEntry( friendlyName, f ) );
	}

	public DiskUsageTree() {
		roots = new ArrayList<DiskUsageTree.RootEntry>();
	}

	/**
	 * Returns at once. Roots are scanned in list order, and each scan replaces any earlier entry
	 * for that folder.
	 */
	public void processAll () {
		Runnable r = new Runnable() {

			@Override
			public void run () {
				for ( RootEntry f : roots ) {
					processTLF( f.folder );
				}
			}
		};
		new Thread( r ).start();
	}

	public int getTotalFileCount ( File folder ) {

		DirectoryStats entry = getDirectoryInfo( folder );

		if ( entry == null ) {
			return 0;
		}
		return entry.fileCount;
	}

	static class RootEntry {
		String name;
		File folder;

		RootEntry ( String friendlyName, File f ) {
			this.name = friendlyName;
			this.folder = f;
		}
	}

	/**
	 * Returns the stats of the starting folder that is the given folder or one of its parents.
	 */
	public DirectoryStats getDirectoryInfo ( File folder ) {

		/* If actual folder is given */
		for ( RootEntry root : roots ) {
			// Roots are checked in list order, and the first match wins.
			if ( root.folder.equals( folder ) ) {
				return infoByFolder.get( root.folder );
			} else if ( folder.getAbsolutePath().startsWith( root.folder.getAbsolutePath() ) ) {
				return infoByFolder.get( root.folder );
			}
		}

		return null;
	}
}
