/*
 * Keeps named byte records in one append-only data file, plus a text index that maps each key to
 * start and end offsets and a status. put appends the bytes and a separator line carrying the key,
 * then appends one index line; readRecord seeks to the stored offsets and reads them back.
 * Deleting only sets an entry's status to 1, and compact later copies status-0 records into a new
 * file, rebuilds the map and rewrites the whole index. The entries Hashtable, filled from the
 * index at construction, is the state every method reads, while rebuildIndex regenerates index
 * text by scanning the data file for separator lines.
 */
package com.velronia.commons.util.store;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class RecordStore {
		
	private static final String emptyPrefix = "";
	
	protected String fileName;
	
	private static final String emptySuffix = "";
	
	/**
	 * Keyed by record name; status 0 means active and 1 means deleted, as lookupStatus,
	 * countDeleted and markDeleted read it.
	 */
	protected Hashtable<String,CacheEntry> entries;
	
	protected File directory;
	
	protected long totalBytes;
	
	protected long writeOffset;
	
	private static final String emptyTag = "";
	
	/**
	 * Set to false in initialize; writeIndex refuses to run when it is true.
	 */
	protected boolean readOnly;

	/**
	 * Counts entries with status 1, which markDeleted sets; these stay in the map, and so in this
	 * count, until compact drops them.
	 */
	public int countDeleted() {
		int count = 0;
		Iterator<CacheEntry> i = entries.values().iterator();  
		while(i.hasNext()) {
			CacheEntry entry = i.next();
			if( entry.getStatus() == 1) {
				count++;
			}			
		}
		return count;
	}
	
	/**
	 * Returns null for an unknown key; status is not checked, so deleted entries stay readable
	 * until compact. The length is end minus start, e.g. offsets 1000 and 1250 give a 250-byte
	 * buffer, which excludes the separator written after the data.
	 */
	public synchronized byte[] readRecord(String key) throws IOException {
		
		CacheEntry entry = entries.get(key);
		if( entry == null ) {
			
			return null;
		}else {
			
			long start = entry.getStartOffset();
			
			int len = (int) (entry.getEndOffset() - start); 			
			byte[] ret = new byte[len];
			
			RandomAccessFile raf = openDataFile();
			raf.seek(entry.getStartOffset());
			
			// One read call may return fewer bytes than asked; that is only logged and the partly
			// filled buffer is still returned.
			int readlen = raf.read(ret);
			if( readlen != len ) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));//$NON-NLS-1$
			}
			raf.close();
			return ret;
		}
	}
	
	/**
	 * Counts every entry, deleted ones included.
	 */
	public int size() {
		return entries.size();
		
	}
	
	/**
	 * Self-check: stores three files, rewrites the index, then reads the second back by its file
	 * name and compares it byte by byte with the file on disk, printing each differing position.
	 */
	public static void main(String[] args) {
		
		try {
			
			RecordStore rs = new RecordStore(new File(StringDecoder.decode("")),StringDecoder.decode(""));//$NON-NLS-1$//$NON-NLS-2$
			
			File f1 = new File( StringDecoder.decode(""));//$NON-NLS-1$
			File f2 = new File( StringDecoder.decode(""));//$NON-NLS-1$
			File f3 = new File( StringDecoder.decode(""));//$NON-NLS-1$
			
			rs.addFile( f1);
			rs.addFile( f2);
			rs.addFile( f3);
			
			rs.writeIndex();
			
			byte[] fileBytes = TGlob.readFileToBytes(f2);
			byte[] bytes = rs.readRecord( f2.getName());
			
			if( bytes.length != fileBytes.length ) {
				
				System.out.println(StringDecoder.decode(""));//$NON-NLS-1$
				return;
			}
			
			for( int i=0; i<bytes.length; i++) {
				
				if( bytes[i] != fileBytes[i] ) {
					
					System.out.println( new StringBuilder(StringDecoder.decode("")).append(i).toString());//$NON-NLS-1$
				}
			}
			
		}catch( Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Maps the key to 0 when absent, 1 when the entry is active (status 0) and 2 for any other
	 * status.
	 */
	public int lookupStatus( String key) {
		
		CacheEntry entry = entries.get(key);
		if( entry == null ) {
			
			return 0;
		}else if( entry.getStatus() == 0 ) {
			
			return 1;
		}else {
			return 2;
		}
	}
	
	/**
	 * Unlike dataFile, this path is joined from the directory path, emptySuffix and fileName
	 * without TGlob.FILE_SEP.
	 */
	private File indexFile() {
		
		return new File( new StringBuilder( directory.getAbsolutePath()).append( emptySuffix).append( fileName).append( emptySuffix).toString());
	}
	
	public boolean isReadOnly() {
		
		return readOnly;
	}
	
	private RandomAccessFile openDataFile() {
		try {
			
			return new RandomAccessFile( dataFile(), StringDecoder.decode(""));//$NON-NLS-1$
		}catch( FileNotFoundException fne ) {
			
			return null;
		}
	}
	
	/**
	 * Changes only the in-memory status; no file is written here, so the flag persists only once
	 * writeIndex or compact rewrites the index from the map. Returns false for an unknown key.
	 */
	public synchronized boolean markDeleted( String key) {
		
		CacheEntry entry = entries.get(key);
		if( entry != null ) {
			entry.setStatus( 1);
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Lines that are not separators are collected into entryText with CRLF restored; each
	 * separator line closes one record and yields one index line. For a first record read back as
	 * "abc" plus CRLF, entryText is 5 characters, recordEnd is 5, and the header gets start 0 and
	 * end 3, which drops the CRLF that writeRecord puts before the separator.
	 */
	public boolean rebuildIndex() {
		
		try {
			
			BufferedReader br = new BufferedReader( new FileReader( dataFile()));
			String line = null;
			StringBuffer entryText = new StringBuffer( 513);
			String emptyName = "";//$NON-NLS-1$
			String prefix = emptyName;
			
			int fileCounter = 0;
			int filePosition = 0;
			StringBuffer indexText = new StringBuffer( 512);
			
			while( (line = br.readLine()) != null ) {
				
				// 47+2 is 49, the pad width writeRecord uses for its separator, so this test
				// matches those lines.
				if( line.startsWith( TGlob.padString( emptyName, 47+2, '^'))) {
					// This is a separator line holding the record key
					prefix = line.substring( line.indexOf( emptyName)+1);
					int recordEnd = filePosition == 0 ? entryText.toString().length() : filePosition + entryText.toString().length();
					
					// Based on the record length and the offsets update the index
					// Write an index entry
					if( filePosition == 0 ) { 
						indexText.append( buildRecordHeader( prefix, String.valueOf( filePosition), String.valueOf( recordEnd - 2)));
						filePosition = recordEnd + prefix.length() + 49 + 3;
					}else {
						indexText.append( buildRecordHeader( prefix, String.valueOf( filePosition + 2), String.valueOf( recordEnd)));
						filePosition = recordEnd + prefix.length() + 49 + 3 + 2;
					}
					
					indexText.append( "\r\n");//$NON-NLS-1$
					
					entryText.setLength( 0);
					continue;
				}
				
				entryText.append( line);
				// Not a separator line: keep the record text
				entryText.append( "\r\n");				
			}
			
			// We have read through the entire data file. The index is held in memory. Write it...
			br.close();
			
			// The index is saved only after the whole scan succeeds; an IOException during the
			// scan returns false without writing it.
			TGlob.saveToFile( indexFile(), indexText.toString());
			return true;
		}catch( IOException ioe ) {
			
			LoggingFW.log( 40000, this, new StringBuilder(StringDecoder.decode("")).append( ioe.getMessage()).toString(),ioe);//$NON-NLS-1$
			return false;
		}		
	}
	
	/**
	 * Only active names; a null filter accepts every entry.
	 */
	public List<String> listNames() {
		
		return listNamesMatching( null);
	}
	
	/**
	 * loadIndex always runs, since readOnly was set to false just before it; 5987 is only the
	 * Hashtable's initial capacity.
	 */
	private void initialize( File dir, String prefix) {
		
		readOnly = false;
		directory = dir;
		fileName = prefix;
				
		entries = new Hashtable<String,CacheEntry>(5987);
		
		if( ! readOnly ) {
			loadIndex( entries);
			LoggingFW.log( 10000, this, new StringBuilder(StringDecoder.decode("")).append( entries.size()).toString());//$NON-NLS-1$
		}
	}
	
	/**
	 * Returns false, leaving the temp file in place, when the old data file cannot be deleted;
	 * otherwise it returns the rename result.
	 */
	private boolean replaceDataFile( File tempFile) {
		
		File datafile = dataFile();
		if( datafile.delete() ) {
			
			return tempFile.renameTo( datafile);
		}else {
			
			return false;
		}
	}
	
	/**
	 * Starts with the name length padded to three characters with '0', then the name, start offset
	 * and end offset.
	 */
	private String buildRecordHeader( String filename, String fileStart, String fileEnd) {
		
		StringBuffer retVal = new StringBuffer( 512);
		retVal.append( TGlob.padStringR( (new StringBuilder()).append( filename.length()).toString(), 3, '0'));
		retVal.append( new String( filename)).append( "").append( fileStart).append( "").append( fileEnd).append( "").append( "").append( "").append( "");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		
		return retVal.toString();
	}
	
	/**
	 * An existing entry for the key is reused, so the map keeps one entry per key, but the old
	 * bytes stay in the data file and a second index line is appended. When loadIndex reads them
	 * back, the later line wins because Hashtable.put replaces. With a 1000-byte data file and 250
	 * new bytes, the entry gets offsets 1000 to 1250.
	 */
	public synchronized CacheEntry put( String key, byte[] data) throws IOException {
		
		long totalFileLength = data.length;
		
		CacheEntry newEntry = entries.get(key);
		if( newEntry == null ) {
			newEntry = new CacheEntry();
		}
		
		// Write the data to the output file
		RandomAccessFile out = openDataFile();
		long totalLength = out.length();
		out.seek( out.length());

		writeRecord( key, data, totalFileLength, newEntry, out, totalLength);

		// Keyed by the name that writeRecord just stored in the entry.
		entries.put( newEntry.getName(), newEntry);
		out.close();
				
		// The index is appended to rather than rewritten, so each put costs one index line;
		// writeIndex or compact later replace it with one line per entry.
		RandomAccessFile raf = new RandomAccessFile( indexFile(), StringDecoder.decode(""));//$NON-NLS-1$
		raf.seek( raf.length());
		raf.write( new StringBuilder( "").append( newEntry.toIndexLine()).append( "\r\n").toString().getBytes());//$NON-NLS-1$//$NON-NLS-2$

		raf.close();
		
		return newEntry;
	}
	
	/**
	 * Truncates the index and writes one line per map entry, deleted ones included, in Hashtable
	 * iteration order.
	 */
	public synchronized void writeIndex() throws IOException {
		
		if( readOnly ) {
			
			throw new RuntimeException(StringDecoder.decode(""));//$NON-NLS-1$
		}
		
		Iterator<CacheEntry> it = entries.values().iterator();
		OutputStream os = new BufferedOutputStream( new FileOutputStream( indexFile()));
		
		while( it.hasNext() ) {
			
			CacheEntry entry = (CacheEntry) it.next();
			os.write( new StringBuilder( "").append( entry.toIndexLine()).append( "\r\n").toString().getBytes());//$NON-NLS-1$//$NON-NLS-2$
		}
		os.flush();
		os.close();
		return;
	}
	
	/**
	 * Active records are copied in CacheEntry's natural order; each kept entry gets new offsets in
	 * the new file, and the index and data file are then replaced.
	 */
	public synchronized void compact() {
		
		long timeStart = System.currentTimeMillis();

		// Drop all deleted entries from the in-memory data structure and append all valid entries to the new file
		ArrayList<CacheEntry> alEntries = new ArrayList<CacheEntry>( entries.values());
		
		Collections.sort( alEntries);
		
		try {
			
			RandomAccessFile currentRafFile = openDataFile();
			
			File compactedDataFile = new File( new StringBuilder( directory.getAbsolutePath()).append( TGlob.FILE_SEP).append( fileName).append( "").toString());//$NON-NLS-1$
			if( compactedDataFile.exists()) {
				
				compactedDataFile.delete();
			}
			
			RandomAccessFile rafCompacted = new RandomAccessFile( compactedDataFile, "");//$NON-NLS-1$
			LoggingFW.log( 10000, this, new StringBuilder( StringDecoder.decode("")).append( entries.size()).append( StringDecoder.decode("")).append( currentRafFile.length()).toString());//$NON-NLS-1$//$NON-NLS-2$
			
			// Clear the entries
			entries.clear();
		
			int total = alEntries.size();
			
			for( int i=0; i<alEntries.size(); i++ ) {
				
				CacheEntry entry = (CacheEntry) alEntries.get(i);
				if( entry.getStatus() != 0 ) {
					// Skip the entries that are not active
					continue;
				}
				
				// This is an active entry - read the data from data file, write it to the
				// new data file
				long start = entry.getStartOffset();
				
				int len = (int) (entry.getEndOffset() - start);
				byte[] data = new byte[len];
				
				currentRafFile.seek( start);
				int readlen = currentRafFile.read( data);
				
				if( readlen != len ) {
					LoggingFW.log( 30000, this, new StringBuilder( StringDecoder.decode("")).append( len).append( StringDecoder.decode("")).append( readlen).toString());//$NON-NLS-1$//$NON-NLS-2$
					// A short read marks the entry deleted, and since it is not put back, it
					// leaves the store.
					entry.setStatus( 1);
					continue;
				}
				
				// The entry's offsets are rewritten relative to the new file: a first kept record
				// of 250 bytes gets 0 to 250, and the next starts after that record's separator.
				long offset = rafCompacted.getFilePointer();
				writeRecord( entry.getName(), data, data.length, entry, rafCompacted, offset);
				
				entries.put( entry.getName(), entry);
							
				if( alEntries.size() != total ) {
					LoggingFW.log( 40000, this, StringDecoder.decode(""));//$NON-NLS-1$
				}
				
			}
			rafCompacted.close();
			// The index is rewritten from the rebuilt map before the data files are swapped.
			writeIndex();
			
			long oldLength = currentRafFile.length();
			currentRafFile.close();
			
			boolean rename = replaceDataFile( compactedDataFile);
			
			if( ! rename ) {
				LoggingFW.log( 40000, this, StringDecoder.decode(""));//$NON-NLS-1$
			}
			LoggingFW.log( 10000, this, new StringBuilder( StringDecoder.decode("")).append( entries.size()).append( StringDecoder.decode("")).append( oldLength).append( StringDecoder.decode("")).append(System.currentTimeMillis() - timeStart).append( StringDecoder.decode("")).toString());//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$

		}catch( IOException ioe ) {
			
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode("")).append( ioe.getMessage()).toString(), ioe);//$NON-NLS-1$
		}
	}
	
	/**
	 * A missing index leaves the map empty. Lines that fail to parse are logged and skipped, and a
	 * later line for the same name replaces an earlier one.
	 */
	private void loadIndex( java.util.Hashtable<String,CacheEntry> entries) {
		
		File indexFile = indexFile();
		if( ! indexFile.exists()) {
			return;
		}
		
		try {
			
			LineNumberReader lnr = new LineNumberReader( new FileReader(indexFile));
			String line = null;
			while( (line = lnr.readLine()) != null ) {
				
				CacheEntry entry = new CacheEntry();
				try {
					
					entry.parse( line);
					entries.put( entry.getName(), entry);
				}catch( InvalidInputException iie ) {
					
					LoggingFW.log( 30000, this, new StringBuilder( StringDecoder.decode("")).append( iie.getMessage()).toString());//$NON-NLS-1$
					continue;
				}
			}
			lnr.close();
		}catch( IOException ioe ) {
			
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode("")).append( ioe.getMessage()).toString(), ioe);//$NON-NLS-1$
		}
	}
	
	/**
	 * Records are keyed by the file's simple name, so files with the same name from different
	 * directories overwrite one another. A null or missing file is logged and yields null.
	 */
	public synchronized CacheEntry addFile(File file) throws IOException {
		
		if( file == null || ! file.exists()) {
			
			LoggingFW.log( 30000, this, new StringBuilder( StringDecoder.decode("")).append( file == null ? "null" : file.getAbsolutePath()).append( StringDecoder.decode("")).toString());//$NON-NLS-1$//$NON-NLS-2$
			return null;
			
		}

		return put( file.getName(), TGlob.readFileToBytes( file));
	}
	
	/**
	 * The filter gets a File joined from the directory path and the entry name, plus the name
	 * itself; only accepted entries with status 0 are returned.
	 */
	public List<String> listNamesMatching( FilenameFilter ff) {
		
		Iterator<CacheEntry> it = entries.values().iterator();
		List<String> retVal = new ArrayList<String>( entries.size());
		
		while( it.hasNext() ) {
			
			CacheEntry entry = (CacheEntry)it.next();
			if( ff == null ) {
				
				if( entry.getStatus() == 0 ) {
					
					retVal.add( entry.getName());
				}
				continue;
			}else if( ff.accept( new File( new StringBuilder( directory.getAbsolutePath()).append( "").append( entry.getName()).toString()), entry.getName()) ) {//$NON-NLS-1$
				
				// Accepted. Check if this is active and add to the list
				if( entry.getStatus() == 0 ) {
					
					retVal.add( entry.getName());
				}				
			}
		}
		return retVal;
	}
	
	private File dataFile() {

		return new File( new StringBuilder( directory.getAbsolutePath()).append( TGlob.FILE_SEP).append( fileName).append( "").toString());//$NON-NLS-1$
	}
		
	/**
	 * The parent directory becomes the store directory and the name minus its last four characters
	 * the base name, e.g. "abc.wxyz" gives "abc"; a null or missing file throws first.
	 */
	public RecordStore(File recordStoreFile) throws VelroniaException {
	
		if( recordStoreFile == null ) {
			throw new VelroniaException(StringDecoder.decode(""));//$NON-NLS-1$
		}
		
		if( ! recordStoreFile.exists() ) {
			throw new VelroniaException(StringDecoder.decode(""));//$NON-NLS-1$
		}
		
		if( ! recordStoreFile.getName().endsWith("") && ! recordStoreFile.getName().endsWith("") ) {//$NON-NLS-1$//$NON-NLS-2$
			throw new VelroniaException(StringDecoder.decode(""));//$NON-NLS-1$
		}
		
		initialize( recordStoreFile.getParentFile(), recordStoreFile.getName().substring( 0, recordStoreFile.getName().length()-4));
	}
	
	/**
	 * Sets the entry to the key with offsets totalLength to totalLength plus the data length and
	 * status 0, then writes the data followed by a separator: CRLF, 49 carets, the key length, the
	 * key and CRLF. The separator lies past the end offset, so reads never include it.
	 */
	private void writeRecord( String key, byte[] data, long totalFileLength, CacheEntry newEntry, RandomAccessFile out, long totalLength) throws IOException {
		
		newEntry.set( key, totalLength, totalLength + totalFileLength, 0, false);
		out.write( data);
		
		// Write the separator line holding the key in the data file
		String prefix = new StringBuilder( "\r\n").append( TGlob.padString( "", 49, '^')).append( key.length()).append( "").append( key).append( "\r\n").toString();//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		out.write( prefix.getBytes());
	}
	
	/**
	 * Requires a non-null directory and name and an existing directory; otherwise it throws before
	 * any index is loaded.
	 */
	public RecordStore(File directory, String fileName) throws VelroniaException {
		
		if( directory == null || fileName == null ) {
			throw new VelroniaException(StringDecoder.decode(""));//$NON-NLS-1$
		}
		
		if( ! directory.isDirectory() || ! directory.exists()) {
			throw new VelroniaException( new StringBuilder( directory.getAbsolutePath()).append( StringDecoder.decode("")).toString());//$NON-NLS-1$
		}
		initialize( directory, fileName);
	}
}
