package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

/**
 * The offshoot of our regular disk hashtable. Unlike the regular implementation, the
 * same key can be added more than once, since keys are not checked for duplicates.
 */
public class DuplicateDiskHashtable<K, V> extends DiskHashtable<K, V>
{
	public DuplicateDiskHashtable( File root )
	{
		super( root );
	}
	
	/**
	 * Makes the first match current, so getNext can continue from it.
	 */
	public V get(K key)
		throws IOException
	{
		return super.get( key, false );
	}
	
	@SuppressWarnings("unchecked")
	public K getCurrentKey()
		throws IOException
	{
		if( current == null )
			return null;
		return (K) loadObject( new File( keyroot, current ) );
	}
	@SuppressWarnings("unchecked")
	public V getCurrentValue()
		throws IOException
	{
		if( current == null )
			return null;
		return (V) loadObject( new File( dataroot, current ) );
	}
	
	/**
	 * Returns the next entry at the same location whose key equals that of the last hit, or null
	 * when the chain ends.
	 */
	public V getNext()
		throws IOException
	{
		return super.get( null, true );
	}
	
	/**
	 * Every call adds a new entry.
	 */
	public V put(K key, V value)
		throws IOException
	{
		super.put( key, value, false );
		return null;
	}
	
	/**
	 * Removes every entry of the key.
	 */
	public V remove(K key)
		throws IOException
	{
		super.remove( key, false );
		return null;
	}
	
	/**
	 * Removes the current object from the table, and deletes its disk entry. Make sure
	 * there is a current object before calling this method (such as a previous call to getNext).
	 */
	@SuppressWarnings("unchecked")
	public V removeCurrent()
		throws IOException
	{
		if( current == null )
			return null;
		
		String loc = current;
		current = null;
		
		File keyfile = new File( keyroot, loc );
		if( !keyfile.exists() )
			return null;

		File datafile = new File( dataroot, loc );
		V oldobj = (V) loadObject( datafile );
		
		keyfile.delete();
		datafile.delete();;
		
		// While later entries shift down, the first with the same key becomes current at its new
		// position; otherwise current stays null.
		while( true )
		{
			loc = incName( loc, 1 );
			keyfile = new File( keyroot, loc );
			if( !keyfile.exists() )
			{
				break;
			}
			
			if( current == null )
			{
				Object obj = loadObject( keyfile );
				if( obj.equals( currkey ) )
				{
					current = incName( loc, -1 );
				}
			}
			
			keyfile.renameTo( new File( keyroot, incName( loc, -1 ) ) );
			datafile = new File( dataroot, loc );
			datafile.renameTo( new File( dataroot, incName( loc, -1 ) ) );
		}
		
		return oldobj;
	}
}
