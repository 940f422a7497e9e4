package com.velronia.commons.util;

import static unnamed.StringDecoder.decode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps folder statistics for a list of named root folders
 *
 */
public class FolderStats2 {

	
	 static class RootEntry{
		String name;
		File   folder;
	};
	Hashtable<File, FolderSummary> detailsByFolder = new Hashtable<File, FolderSummary>();
	List<RootEntry> roots = new ArrayList<RootEntry>();
	

	public List<String[]>  getDetailRows (  int rootOrdinal, String folderName ) {
		RootEntry rollOver = roots.get(rootOrdinal);
		FolderSummary details = detailsByFolder.get(rollOver.folder);
		List<String[]> l = new ArrayList<String[]>();
		if ( details.folderDetails == null ) {
			return l;
		}
		Iterator<File> iterator = details.folderDetails.keySet().iterator();
		while ( iterator.hasNext() ) {
			File dir = iterator.next();
			FolderSummary d2 = details.folderDetails.get( dir );
			l.add( d2.toStringArray( dir ) );			
		}
		// Sorts the rows by the number in column 4, largest first
		Collections.sort ( l, new Comparator<String[]>() {
			@Override
			public int compare(String[] o1, String[] o2 ) {
				long l1 = Long.parseLong( o1[4] );
				long l2 = Long.parseLong( o2[4] );
				return Long.compare(l2, l1);
			}
		}  );
		return l;
	}
	

	/**
	 * @return the number of roots we are connected to 
	 */
	public int  getRootCount () {
		return roots.size();
	}

	
	/**
	 * Iterates through the folder, keeping statistics
	 * 
	 * @param folder
	 */
	protected void scan( File folder ) {
		FolderSummary folderStats =  FileUtils.computeStats( folder, null, true );
		detailsByFolder.put(folder, folderStats );
	}	

	
	
	public File getRootFolder(int rootOrdinal ) {
		return roots.get(rootOrdinal).folder;
	}
	/**
	 * @return the size of the given {@link File} as text
	 */
	public String getSizeText ( File folder ) {
		FolderSummary fs = findDetails ( folder );
		if ( fs == null ) {
			return decode("");
		}
		return FileUtil.formatSize( fs.getTotalBytes() ); 
	}	
	
	/**
	 * @return the number of files at the given location; 0 if unknown
	 */
	public int  getFileCount ( File folder ) {
		FolderSummary fs = findDetails ( folder );
		if ( fs == null ) {
			return 0;
		}
		return fs.totalFiles;
	}
	
	public FolderSummary findDetails( File folder ) {
		Iterator<RootEntry> it = roots.iterator();
		while ( it.hasNext() ) {
			RootEntry rollOver = it.next();
			if (	rollOver.folder.equals(folder) || 
					(folder.getAbsolutePath().startsWith( rollOver.folder.getAbsolutePath() ) ) ) {
				return detailsByFolder.get( rollOver.folder );
			}
		}
		return null;
	}
	
	/**
	 * @return the name of the root at the given position
	 */
	public String   getRootName ( int ordinalPosition ) {
		return roots.get(ordinalPosition).name;
	}

	/**
	 * Scans all roots in a background thread
	 */
	public void scanAll () {

		Runnable task = new Runnable() {

			@Override
			public void run () {
				Iterator<RootEntry> it = roots.iterator();
				while ( it.hasNext() ) {
					RootEntry rollOver = it.next();
					scan( rollOver.folder );
				}
			}
		};
		new Thread( task ).start();
	}


	
	/**
	 * Returns a {@link List} of folder names of the specified root
	 * 
	 * @param rootOrdinal
	 * @return a {@link List} of folder names of the specified root
	 */
	public List<String> getFolderNames (  int rootOrdinal ) {
		RootEntry rollOver = roots.get(rootOrdinal);
		FolderSummary details = detailsByFolder.get(rollOver.folder);
		return  listNames ( details ) ;
	}	
	
	public void addRoot ( String rootName, File root ) {
		roots.add( new RootEntry() {{
			this.name = rootName;
			this.folder = root;
		}}) ;
	}
	
	/**
	 * @return the number of folders at the given location; 0 if unknown
	 */
	public int  getFolderCount ( File folder ) {
		FolderSummary fs = findDetails ( folder );
		if ( fs == null ) {
			return 0;
		}
		return fs.totalFolders;

	
	}
	
	
	/**
	 * Returns the sorted names of the folders in the specified {@link FolderSummary}
	 * 
	 * @return the sorted names of the folders in the specified {@link FolderSummary}
	 */
	private List<String> listNames ( FolderSummary stats ) {

		List<String> l = new ArrayList<String>();
		Iterator <File>it = stats.folderDetails.keySet().iterator();
		while ( it.hasNext() ) {
			File f = it.next();
			l.add( f.getName() );
		}
		Collections.sort( l );
		return l;
	}
}
