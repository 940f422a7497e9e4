package com.velronia.commons.util.collection;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;

/**
 * A hashtable that keeps its entries on disk. Every key and every value is serialized
 * into a file of its own, below the folders "Key" and "Data" of the root folder. The
 * path of an entry is built from the hash code of its key: the last digits of the
 * hash give the nested directories and the leading digits give the file name. Keys
 * with the same location are stored in files with consecutive numbers.
 */
public class DiskHashtable<K,V> 
{
	static final int DEPTH = 4;
    static final int NOTSET = -1;
	private static final int DELETE_FILES=0, DELETE_ALL = 1, COUNT = 2;
	static final int KEYS = 0, ELEMENTS=1;
	private static final String KEY = "Key", DATA="Data";
	private static final int MOD = 1000000001;
	
	// A general routine for enumerating through the table
	private class Enumerator<E> implements Enumeration<E>
	{
		/**
		 * Walks the tree depth first. lists[i] holds the listing of the directory open at level i,
		 * and levelcnt[i] holds the position in it; NOTSET means the level must be listed again.
		 */
		int type;
		File lists[][] = new File[DEPTH][];
		int levelcnt[] = new int[DEPTH];
		
		Enumerator(int type)
		{
			this.type = type;
			for( int i=0; i<DEPTH; i++ )
				levelcnt[i] = NOTSET;
			checkDirs();
		}
		
		public boolean hasMoreElements()
		{
			// Peeks without moving past a file, so repeated calls give the same answer. An I/O
			// error counts as the end.
			try 
			{
				File f = sequenceThroughFiles( type==KEYS? keyroot:dataroot, 0, true );
				if( f != null )
					return true;
			} 
			catch (IOException ioe) { }
			return false;
		}
		
		@SuppressWarnings("unchecked")
		public E nextElement()
		{
			// Returns null, not an exception, at the end or on an I/O error.
			try 
			{
				File f = sequenceThroughFiles( type==KEYS? keyroot:dataroot, 0, false );
				if( f == null )
					return null;
				return (E) loadObject( f );
			} 
			catch (IOException ioe) { }
			return null;
		}
		
		private File sequenceThroughFiles(File dir, int level, boolean hasmore) throws IOException
		{
			// A level is listed on its first visit and again after it is exhausted, so files added
			// or removed between passes are seen.
			if( levelcnt[level] == NOTSET )
			{
				lists[level] = dir.listFiles();
				levelcnt[level] = 0;
			}
			// An empty directory ends this level at once.
			if( levelcnt[level] == lists[level].length )
			{
				levelcnt[level] = NOTSET;
				return null;
			}
			
			File f = lists[level][levelcnt[level]];
			
			if( f.isDirectory() )
			{
				File returned = null;
				while( true )
				{
					// A subdirectory that yields nothing moves this level on to its next entry.
					if( (returned = sequenceThroughFiles(f, level+1, hasmore)) == null )
					{
						levelcnt[level]++;
						if( levelcnt[level] == lists[level].length )
						{
							levelcnt[level] = NOTSET;
							return null;
						}
						f = lists[level][levelcnt[level]];
						continue;
					}
					else
						return returned;
				}
			}
			else
			{
				// Only nextElement moves past a file; hasMoreElements leaves the cursor on it.
				if( !hasmore )
					levelcnt[level]++;
			}
			return f;
		}
	}

	private static final DecimalFormat df = new DecimalFormat( "000000000" );
	
	protected File root, keyroot, dataroot;
	protected String current;
	protected K currkey;
	private boolean ready;
	
	/**
	 * mkdir creates only the last folder, so the parent must already exist. Returns whether the
	 * folder was already there.
	 */
	private static boolean checkExists( File dir )
	{
		if( !dir.exists() )
		{
			dir.mkdir();
			return false;
		}
		return true;
	}

	public DiskHashtable( File root )
	{
		this.root = root;
		ready = false;
		checkDirs();
	}

	protected void checkDirs()
	{
		// After deleteTable clears ready, the next call creates the folders again.
		if( ready )
			return;
		
		checkExists( root );
		keyroot = new File( root, KEY );
		checkExists( keyroot );
		dataroot = new File( root, DATA );
		checkExists( dataroot );
		ready = true;
	}

	/**
	 * Clears this hashtable so that it contains no keys.
	 */
	synchronized 
	public void clear()
	{
		if( !ready )
			return;
		
		// Only files are deleted; the hashed folders stay behind, empty.
		goThroughFiles( keyroot, DELETE_FILES );
		goThroughFiles( dataroot, DELETE_FILES );
	}

	/**
	 * Tests if the specified object is a key in this hashtable.
	 * 
	 * @param key - possible key.
	 * @return true if the specified  object is a key in this hashtable, false
	 * otherwise.
	 */
	public boolean containsKey( K key )
		throws IOException
	{
		// A found key also becomes current, with currkey set to it.
		if( get( key ) == null )
			return false;
		return true;
	}
	
	/**
	 * Deletes all the files and folders of this table, including its root folder.
	 */
	synchronized 
	public void deleteTable()
	{
		if( !ready )
			return;

		goThroughFiles( keyroot, DELETE_ALL );
		goThroughFiles( dataroot, DELETE_ALL );
		// This succeeds only when root holds nothing but the Key and Data folders.
		root.delete();
		ready = false;
	}

	/**
	 * Returns an enumeration of the values in this hashtable.
	 */
	public Enumeration<V> elements()
	{
		// Values come from a separate walk of the Data tree. listFiles gives no order, so the n-th
		// value need not belong to the n-th key.
		return new Enumerator<V>( ELEMENTS );
	}

	/**
	 * Returns the value to which the specified <code>key</code> is mapped in this hashtable.
	 * 
	 * @param key - a key in the hashtable.
	 * @return the value to which the key is mapped in this hashtable; null if the 
	 *         key is not mapped to any value in this hashtable.
     */
	public V get(K key)
		throws IOException
	{
		return get( key, false );
	}
	
	@SuppressWarnings("unchecked")
	protected V get(K key, boolean getnext)
		throws IOException
	{
		checkDirs();

		String loc = null;
		if( !getnext )
		{
			loc = getLocation(key);
			// A missing hashed folder means nothing is stored at this location; reads never create
			// folders.
			if( noDirectories( loc, false ) )
				return null;
		}
		else
		{
			if( current == null )
				return null;
			loc = incName( current, 1 );
			key = currkey;
		}

		File keyfile = null;
		
		while( true )
		{
			keyfile = new File( keyroot, loc );
			if( !keyfile.exists() )
			{
				current = null;
				currkey = null;
				return null;
			}
			Object obj = loadObject( keyfile );
			if( key.equals( obj ) )
			{
				current = loc;
				currkey = key;
				return (V) loadObject( new File( dataroot, loc ) );
			}
			loc = incName( loc, 1 );
		}
	}
	
	protected String getLocation( K key )
	{
		// The sign bit is masked so the remainder is never negative. Example: 123456789 formats as
		// "123456789" and gives 89/67/45/0123 (separator shown as /). The leading 0 is the
		// collision counter and 123 the leading digits: 13 characters, the buffer's capacity.
		int idx = (key.hashCode() & 0x7FFFFFFF) % MOD;
		String whole = df.format( idx );
		StringBuffer sb = new StringBuffer( DEPTH * 3 + 1);
		sb.append( whole.substring(7) ).append( File.separator );
		sb.append( whole.substring(5,7) ).append( File.separator );
		sb.append( whole.substring(3,5) ).append( File.separator ).append(0);
		sb.append( whole.substring(0,3) );
		return sb.toString();
	}
	
	private int goThroughFiles( File dir, int action )
	{
		File files[] = dir.listFiles();
		int len = files.length;
		int count=0;

		for( int i=0; i<len; i++ )
		{
			File f = files[i];
			if( f.isDirectory() )
				count += goThroughFiles( f, action );
			else
			{
				if( action == COUNT )
					count++;
				else
					f.delete();
			}
		}
		// Directories are removed after their contents.
		if( action == DELETE_ALL )
			dir.delete();
		
		return count;
	}
	
	/**
	 * A file name is a counter followed by three fixed digits, and only the counter changes.
	 * Example: 89/67/45/0123 with inc 1 gives 89/67/45/1123, and counter 9 plus 1 gives 10123.
	 */
	protected String incName( String name, int inc )
	{
		int idx = name.lastIndexOf( File.separatorChar ) + 1;
		int len = name.length();
		int nextnum = Integer.parseInt( name.substring( idx, len-3 ) ) + inc;
		return name.substring( 0, idx ) + nextnum + name.substring( len-3 );
	}
	
	public boolean isEmpty()
	{
		if( !ready )
			return true;
		Enumeration<K> e = keys();
		return !e.hasMoreElements();
	}

	public Enumeration<K> keys()
	{
		return new Enumerator<K>( KEYS );
	}
	
	/**
	 * A missing class is reported as an IOException, so callers handle one exception type.
	 */
	protected Object loadObject( File src ) throws IOException 
	{
		ObjectInputStream ois = new ObjectInputStream( new FileInputStream( src ) );
		Object obj = null;
		try
		{
			obj = ois.readObject();
		}
		catch( ClassNotFoundException cnf )
		{
			throw new IOException( "Class not found" );
		}
		finally
		{
			ois.close();
		}
		return obj;	
	}
		
	private boolean noDirectories(String loc, boolean createdata)
	{		
		// i takes 2, 5 and 8, cutting the prefixes 89, 89/67 and 89/67/45 from the location, so
		// each hashed folder is checked from the top down.
		for( int i=DEPTH-2; i<DEPTH*3-1; i+=3 )
		{
			String name = loc.substring( 0, i );
			File dir = new File( keyroot, name );
			if( !dir.exists() )
			{
				if( !createdata )
					return true;
				// The Data tree mirrors the Key tree, so each folder is created in both.
				dir.mkdir();
				File datadir = new File( dataroot, name );
				datadir.mkdir();
			}
		}
		return false;
	}
	
	public V put(K key, V value)
		throws IOException
	{
		return put( key, value, true );
	}
		
	@SuppressWarnings("unchecked")
	protected V put(K key, V value, boolean noduplicates)
		throws IOException
	{
		checkDirs();
		// A null value is rejected before anything is written; a null key fails on hashCode.
		if( value == null )
			throw new NullPointerException();

		String loc = getLocation(key);
		noDirectories( loc, true );
		File keyfile = null;
				
		while( true )
		{
			keyfile = new File( keyroot, loc );
			if( !keyfile.exists() )
			{
				// The key file is written first; its existence is what marks a number as taken.
				saveObject( keyfile, key );
				saveObject( new File( dataroot, loc ), value );
				current = loc;
				currkey = key;
				return null;
			}
			// Without noduplicates, stored keys are not read and the entry goes to the end of the
			// chain.
			if( noduplicates )
			{
				Object obj = loadObject( keyfile );
				if( key.equals( obj ) )
				{
					File datafile = new File( dataroot, loc );
					V olddata = (V) loadObject( datafile );
					saveObject( datafile, value );
					current = loc;
					currkey = key;
					return olddata;
				}
			}
			loc = incName( loc, 1 );
		}
	}
	
	/**
	 * Removes the key (and its corresponding value) from this hashtable.
	 * 
	 * @param key - the key that needs to be removed.
	 * @return the value to which the key had been mapped in this hashtable, or null if
	 *         the key did not have a mapping.
	 */
	public V remove(K key)
		throws IOException
	{
		return remove( key, true );
	}
	
	@SuppressWarnings("unchecked")
	protected V remove( K key, boolean noduplicates )
		throws IOException
	{
		checkDirs();

		String loc = getLocation(key);
		
		if( noDirectories( loc, false ) )
			return null;
			
		File keyfile = null;

		search:
		while( true )
		{
			keyfile = new File( keyroot, loc );
			if( !keyfile.exists() )
				return null;
			Object obj = loadObject( keyfile );
			if( key.equals( obj ) )
			{
				File datafile = new File( dataroot, loc );
				V oldobj = (V) loadObject( datafile );
				
				// Later entries move down by one so the chain stays gapless, since lookups stop at
				// the first missing number.
				keyfile.delete();
				datafile.delete();;
				// Move the following entries of this location down by one
				String nxt = loc;
				while( true )
				{
					nxt = incName( nxt, 1 );
					keyfile = new File( keyroot, nxt );
					if( !keyfile.exists() )
					{
						// With duplicates allowed, the search goes on at loc itself, because the
						// next entry has just moved into it. The method then ends by returning
						// null.
						if( noduplicates )
							return oldobj;
						// Look for further entries of the same key at this location
						continue search;
					}
					keyfile.renameTo( new File( keyroot, incName( nxt, -1 ) ) );
					datafile = new File( dataroot, nxt );
					datafile.renameTo( new File( dataroot, incName( nxt, -1 ) ) );
				}
			}
			loc = incName( loc, 1 );
		}
	}
	
	protected void saveObject( File dest, Object obj ) throws IOException
	{
		ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream( dest ) );
		oos.writeObject( obj );
		oos.close();
	}	

	/**
	 * Counts key files only.
	 */
	public int size()
	{
		if( !ready )
			return 0;
		return goThroughFiles( keyroot, COUNT );
	}
	
	public static void main(String[] arg)
	{
		// Stores each file of a folder under its absolute path, reads every entry back and
		// compares, then deletes the table once Enter is pressed.
		DiskHashtable<String, File> hashedData = new DiskHashtable<String, File>( new File("c:/temp/HashDisk") );
		
		// We will write all the files in c:/temp/ForEncrypt
		File rawData[] = (new File("c:/temp/ForEncrypt")).listFiles(); 
		
		// Start putting them now:
		try
		{
			for(int i=0; i<rawData.length; i++ )
			{
				hashedData.put( rawData[i].getAbsolutePath(), rawData[i] );
			}
			
			// Read them all and make sure everything is fine
			boolean allIsWell = true;
			for(int i=0; i<rawData.length; i++ )
			{
				File candidate = hashedData.get(rawData[i].getAbsolutePath());
				if( !candidate.equals( rawData[i] ))
				{
					System.out.println("Oops");
					allIsWell = false;
				}
			}
			
			if( allIsWell )
				System.out.println("All is well.");
		}
		catch(IOException e) { e.printStackTrace(); }
		
		TGlob.prompt("Press Enter to continue", "");
		hashedData.deleteTable();
	}
}
