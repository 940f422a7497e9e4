package com.velronia.filesigdb;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.callbacks.LogListener;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * File signature database
 */
public class FileSigDatabase implements FileSigStore
{
	/** File name
	 */
	protected String fileName = System.getProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );

	/** Keyed by file signature
	 */
	protected Hashtable<FileSigKey, List<FileSigEntry>> keyIndex = new Hashtable<FileSigKey, List<FileSigEntry>>(); 

	/** Keyed by file path
	 */
	protected Hashtable<FilePathKey, FileSigKey> pathIndex;
	
	/** Directory where all files are cataloged
	 */
	protected File rootDirectory;
	
	/**
	 * This indicates whether or not the database is dirty. 
	 * It becomes true every time a file is added.
	 * It is used to determine whether or not the database needs to be flushed to the disk
	 */
	protected boolean dirty ;


	/**
	 * Instantiates a new duplicate file database. Use "Clear" method to initialize
	 * and then append files to it. Then persist it using "save" method. Later retrieve
	 * it using "load" method
	 */
	public FileSigDatabase( ) {
		pathIndex = new Hashtable<FilePathKey, FileSigKey>();
	}
	
	private File getDbFile() {
		return new File( rootDirectory, fileName );
	}

	/**
	 * Saves the file signatures and file paths
	 * @throws VelroniaException 
	 */
	@Override
	public void save( ) throws VelroniaException
	{
		
		if ( rootDirectory == null ) {
			throw new VelroniaException( StringDecoder.decode( "" ) );
		}

		if ( rootDirectory.exists() == false && rootDirectory.mkdirs() == false) {
			throw new VelroniaException( StringDecoder.decode( "" ) );
		}
		File dbFile = getDbFile();
		
		// Take a backup of the existing one
		File bkupFile = new File( dbFile.getAbsolutePath() + StringDecoder.decode( "" ) );
		if ( bkupFile.exists() ) {
			bkupFile.delete();
		}
		dbFile.renameTo( bkupFile );	
		
		try
		{
			// Create a file
			BufferedWriter bs = new BufferedWriter(new OutputStreamWriter( new FileOutputStream( dbFile ), "" ) );
			StringBuffer sb = new StringBuffer();

			// Iterate through hash 
			for( Enumeration<FileSigKey> e = keyIndex.keys() ; e.hasMoreElements() ; )
			{

				// Find the record to write
				FileSigKey recHash = e.nextElement();
				List<FileSigEntry> records = keyIndex.get( recHash );
				
				// Reset the buffer
			    sb.setLength( 0 );
				for( Iterator<FileSigEntry> it = records.iterator() ; it.hasNext() ; )
				{

					FileSigEntry record = it.next();
					
					// Check to see if the file still exists and its size still matches
					File file = record.getFile();
					if ( !file.exists() || (file.length() != recHash.size ) ) 
						continue; // Do not write down a record whose file is deleted or its size has changed.
					
					sb.append(record.serialize());

				} // end of record iterator
				
				// Write it to the file
				if( sb.length() > 0 ){
					bs.write(recHash.toKeyString() + StringDecoder.decode( "" ) + sb.toString() );
					bs.newLine();
				}
			} // end of whole hash

			// Finished writing
			bs.close();
			
		} catch (IOException e) {
			throw new VelroniaException( StringDecoder.decode( "" ) + e.getMessage(), e );
		}
		
	} // method save


	/**
	 * Created a filename filter with desired excluded names and extensions
	 * 
	 * @return File name filter
	 */
	public static FilenameFilter createFilter() {

		Set<String> excludedNames = new HashSet<String>();
		excludedNames.add(StringDecoder.decode( "" ));
		excludedNames.add( StringDecoder.decode( "" ) );

		FilenameFilter fnf = new FilenameFilter() {

			Set<String> excluded = excludedNames;

			@Override
			public boolean accept(File dir, String name) {

				if (excluded.contains(name))
					return false; // Is is in the excluded list

				if (name.endsWith( StringDecoder.decode( "" ) ))
					return false;

				return true;
			}
		};
		return fnf;
	}

	/**
	 * Returns true if the database file exists on the storage
	 */
	@Override
	public boolean exists2() {
		return getDbFile().exists();
	}


	private boolean isExcludedPath( File path ) {
        return path.getAbsolutePath().startsWith( StringDecoder.decode( "" ) );
    }

	/**
	 * @param rootDir
	 * Specifies the root directory where all catalog information is saved
	 */
	@Override
	public void setRootDirectory(File rootDir ) {
		this.rootDirectory = rootDir;
	}

	/**
	 * Loads the stored database; true when none could be loaded, so that the caller clears it and builds it anew
	 */
	@Override
	public boolean needsReset() {
		if ( !exists2() ) {
			return true;
		}
		try {
			load();
			return false;
		} catch (VelroniaException e) {
			return true;
		}
	}

	/**
	 * Saves the database if files were added since it was loaded
	 */
	@Override
	public void close() throws VelroniaException {
		if ( dirty ) {
			save();
		}
	}


	/**
	 * Returns a list of files that have the same file signature. 
	 */
	@Override
	public List<DuplicateGroup> getDuplicateGroups() {
		List<DuplicateGroup> result = new ArrayList<DuplicateGroup>();

		// Locate all keys that point to more than one file
		for( Enumeration<FileSigKey> e = keyIndex.keys() ; e.hasMoreElements() ; ){
			FileSigKey key = e.nextElement();

			List<FileSigEntry> list = keyIndex.get( key );
			if ( list.size() > 1 ) {
				DuplicateGroup g = new DuplicateGroup( );
				for( Iterator<FileSigEntry> it = list.iterator() ; it.hasNext() ; ){
					FileSigEntry entry = it.next();
					File file = entry.getFile();
					g.getFiles().add(file);
				}
				// This is a group
				result.add( g );
			}
		}

		return result;
	}


	@Override
	public int scanDirectory( File dir, boolean deep, FilenameFilter f, LogListener callback, List<String> smallDirsToIgnore) throws VelroniaException
	{
		
	    if( isUnderExcludedDir( dir, smallDirsToIgnore ) ) {
	        return 0;
	    }
	    
	    File contents[];
        if (f == null) {
	        contents = dir.listFiles();
	    } else {
	        contents = dir.listFiles(f);
	    }
	    
		if (contents == null || contents.length == 0) {
			return 0;
		}

		int filesAddedCount = 0;
		
		for ( File file : contents )
		{
			if ( file.isDirectory() && deep ) {
				scanDirectory( file, deep, f, callback, smallDirsToIgnore );
			} else if ( file.isFile() ) {
                FileSigEntry path = new FileSigEntry(file);
				// Check to see whether or not the file signature has previously been calculated
				FileSigKey sigKey = pathIndex.get( path );
				if( sigKey != null ) {
					continue; // File was already added to the index
				}
				
				// Generate file signature and add it to the database 
				if( indexFile( file ) > 0 ) {
				    if ( callback != null ) {
						callback.log(1, file.getAbsolutePath(), 0);
					} // if callback is supplied
				    filesAddedCount++;
				} else if( callback!= null ) {
				    // Indexing this file failed; the file is still reported to the callback
				    callback.log( 1, StringDecoder.decode( "" ) + file.getAbsolutePath(), 0 );
				}
			} // if it is a file
		}

		return filesAddedCount;
		
	} // method scanDir

	@Override
	public int addFile( File file, String signature ) {
		if( isExcludedPath( file ) ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + file + StringDecoder.decode( "" ), new Throwable());
			return -1;
		}
		
		FileSigKey key = new FileSigKey( signature, file.length() );
		FileSigEntry path = new FileSigEntry(file);
		
		int rc = 2;	//Indicates that it was added
		List<FileSigEntry> list = keyIndex.get(key);
		if( list != null ) {
			// Examine the existing list and remove all entries whose file no longer exists
			for( int i = list.size() - 1; i >= 0; i-- ) {
				FileSigEntry record = list.get(i);

				File recFile = record.getFile();
				if( !recFile.exists() ) {
					list.remove( i );
					rc = 1; // A previous entry was replaced with this one
				}
			}
		} else {
			list = new ArrayList<FileSigEntry>();
		}

		list.add( path );
		keyIndex.put( key, list );
		FileSigKey keyOld = pathIndex.put( path.copy(), key );
		// Now remove the file path entry from the older list
		if ( keyOld != null ) {
			List<FileSigEntry> listOld = keyIndex.get( keyOld );
			for( int  i = listOld.size() - 1; i >= 0; i-- ) {
				FileSigEntry record2 = listOld.get(i);
				if (record2.equals(path)) {
					listOld.remove(i);			// Remove that signature entry
				}
			}
		}
		LoggingFW.log(10000, "", StringDecoder.decode( "" ) + keyIndex.size() + StringDecoder.decode( "" ) + pathIndex.size());
		dirty = true; // The database needs to be flushed
		return rc; // Success
	} // method addFile


	public List<FileSigEntry> parseEntries(String line) {
		List<FileSigEntry> list = new ArrayList<FileSigEntry>();
		FileSigEntry record;
		int ix;
		while( (ix = (record = new FileSigEntry( "" )).parse(line)) > 0 ) {
			list.add(record);
			line = line.substring(ix);
		}
		return list;
	}

	@Override
	public int load() throws VelroniaException
	{
		// Clean up existing entries
		File dbFile = getDbFile();
		keyIndex.clear();
		pathIndex.clear();
		
		try {
			LineNumberReader br = new LineNumberReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(dbFile)), "" ) );
			String line;
			while ((line = br.readLine()) != null) {
				
				int ix;

				// Parse FileSigKey from the string
				FileSigKey key = new FileSigKey((String) null);
				if( (ix = key.parseKey(line)) == -1 ) {
					LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + dbFile.getAbsolutePath() + StringDecoder.decode( "" ) + br.getLineNumber() );
					br.close();
					return -1;
				}
				
				line = line.substring(ix);
				List<FileSigEntry> list = parseEntries(line);
				keyIndex.put(key, list);

				// Save the list in the path index 
				Iterator<FileSigEntry> it = list.iterator();
				while( it.hasNext() ) {
					FileSigEntry p = it.next();
					pathIndex.put( p.copy(), key );
				}
			}
			br.close();
			
		} catch (IOException e) {
			throw new VelroniaException( StringDecoder.decode( "" ) + dbFile + StringDecoder.decode( "" ) + e.getMessage(), e);
		}
		return keyIndex.size();	
	}

	@Override
	public void clear( ) throws VelroniaException
	{
		File dbFile = getDbFile();
		dbFile.delete();
		pathIndex.clear();
		keyIndex.clear();
	}

	/**
	 * Returns true if this directory or one of its parent directories is on the list of directories to ignore
	 */
	private boolean isUnderExcludedDir(File dir, List<String> smallDirsToIgnore) {
		if( smallDirsToIgnore == null || smallDirsToIgnore.size() == 0 )
			return false; // If no excluded directories were specified, choose not to exclude anything.
		
		Iterator<String> it = smallDirsToIgnore.iterator();
		while( it.hasNext() ) {
			String path = it.next();
			if( dir.getAbsolutePath().startsWith( path) ) {
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	public String getSignature( File file ) {
		FileSigEntry path = new FileSigEntry(file);
		FileSigKey sigKey = pathIndex.get( path );
		if( sigKey != null ) {
			return sigKey.getSignatureText();
		}
		
		// Not in the index
		return null;
	}
	
	/**
	 * Returns every other file with the same signature. 
	 * If this file is not in the database, then returns files that match the signature
	 * The signature may be provided if the file entry is not already in the database.
	 * 
	 * @param file File for which the duplicates need to be checked
	 * @param signatureStr StringBuffer which receives the file signature. It may be null
	 * 						
	 * @return An list of duplicate files. An empty list is returned of there are no duplicates.
	 * @throws VelroniaException 
	 * 
	 */
	@Override
	public List<FileSigEntry> findOtherCopies( File file, StringBuffer signatureStr) throws VelroniaException 
	{
	    if( isExcludedPath( file ) ) {
            LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + file.getAbsolutePath(), new Throwable());
            return null;
        }
		    
	    FileSigEntry path = new FileSigEntry(file);
		
		if( signatureStr == null ) {
			signatureStr = new StringBuffer();
		}
		
		// Find the old signature
		FileSigKey sigKey = pathIndex.get( path );
		
		// Try to calculate it if it does not exist
		if ( sigKey == null ) { 
			// The file is not in the database
			if( !file.exists() ) {
				// The file does not exist in the file system and neither does it exist anywhere else
				return null;
			} else {
				// One last effort. Try to calculate it and see if there is a alternate file that exists on the file system
				if( signatureStr.length() == 0 ) {
					signatureStr.append( HashUtil.hashFileWithLog( file ) );
				}
				sigKey = new FileSigKey( signatureStr.toString(), file.length() );
			}
		}
		
		
		// Find the list of entries with the same signature and file size
		List<FileSigEntry> records = keyIndex.get( sigKey );
		
		List<FileSigEntry> records2 = new ArrayList<FileSigEntry>( );
		if( records != null ) {
			for( Iterator<FileSigEntry> it = records.iterator(); it.hasNext(); ) {
				FileSigEntry rec = it.next();
				if( !path.equals(rec) ) {
					records2.add( rec );
				}
			}
		}		

		if (records2.size() > 0 && isIgnoredPath( records2.get(0).getName() ) ) {
			LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + records2.size() );
			for( Iterator<FileSigEntry> it = records2.iterator(); it.hasNext(); ) {
				FileSigEntry rec = it.next();
				LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + rec.getName() );
			}
			LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + records2.size() );
			return records2;
		}
		return records2;
	}
	
	private boolean isIgnoredPath(String name) {
		return name.startsWith( StringDecoder.decode( "" ) );
	}

	@Override
	public int indexFile(File file) throws VelroniaException {
		return addFile( file, HashUtil.hashFileWithLog( file ) );
	}
	
	@Override
	public List<FileSigEntry> findBySignatureAndSize(String signature, long size) {
		FileSigKey key = new FileSigKey( signature, size );
		List<FileSigEntry> l = keyIndex.get( key );
		List<FileSigEntry> files = new ArrayList<FileSigEntry>();
		
		if( l == null ) {
			return files; // No entry with this signature and size
		}
		for( Iterator<FileSigEntry> it = l.iterator() ; it.hasNext() ;){
			FileSigEntry entry = it.next();
			File file = entry.getFile();
			if ( file.exists() ) {
				files.add( entry );
			}
		}
		return files;
	}
}
