/*
 * Keeps ints in an ArrayList in insertion order, and nothing sorts them unless sort() is called.
 * Lookups first try a binary search, which finds values reliably only when the list is sorted. On
 * a miss they log the number and the list size, then fall back to a linear scan. The main method
 * fills the list with ascending even numbers so the binary-search path can be timed.
 */
package com.velronia.commons.store;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * List of integers, which supports:
 * 		1. Sorting
 * 		2. Retrieval by index
 * 		3. Search (binary search) 
 * 
 */
public class SortedIntList { 
	
	protected int cursor;
	protected List<Integer> values;
	public static final int SPILL_LIMIT = 20000; 
	protected File spillFile;
	protected RandomAccessFile spillAccess = null;
	
	/**
	 * Adds 0, 2, 4 and so on up to 3,999,998, so the list is sorted by construction; indexOf(20)
	 * gives 10, while indexOf(5) misses both searches and gives -1.
	 */
	public static void main( String [] args ) { 
		
		int runs = 2000000; 
		
		System.out.println( unnamed.I.C("") + FileUtil.getMemoryInfo() ) ;
		SortedIntList sortedIntList = new SortedIntList();
		long time = System.currentTimeMillis(); 
		
		for( int i=0; i < runs; i++ ) {  
			
			sortedIntList.add( i * 2 );
		}
		System.out.println( unnamed.I.C("") + ( System.currentTimeMillis() - time ) + unnamed.I.C("") );
		
		System.out.println( unnamed.I.C("") + FileUtil.getMemoryInfo() ) ;
		
		System.out.println( unnamed.I.C("") + sortedIntList.get( 0 ));
		System.out.println( unnamed.I.C("") + sortedIntList.get( runs - 1 ) );
		System.out.println( unnamed.I.C("") + sortedIntList.indexOf( 20 ));
		System.out.println( unnamed.I.C("") + sortedIntList.indexOf( 100 ));
		System.out.println( unnamed.I.C("") + sortedIntList.indexOf( 2000 ));
		System.out.println( unnamed.I.C("") + sortedIntList.indexOf( 20000 ));
		System.out.println( unnamed.I.C("") + sortedIntList.indexOf( 90000 ));
		
		System.out.println( unnamed.I.C("") + sortedIntList.indexOf( 5 ));
		
		sortedIntList.release();
	}
	
	public void init() {
	}
	
	/**
	 * Searches assuming the list is sorted.
	 */
	public int indexOf( int num ) { 
		return search( num, true ); 
	}

	public int get( int pos ) {
		
		return ((Integer) values.get( pos )).intValue(); 
	}
	
	public int search( int num, boolean assumeSorted ) { 
		
		if( assumeSorted ) {
			
			// toArray copies the whole list on each call and the Integers are compared by natural
			// order, so this costs linear time before the search even starts.
			int idx = Arrays.binarySearch( values.toArray(), new Integer( num )); 
			
			if( idx >= 0 ) {  
				return idx; 
			} 
			
			LoggingFW.log( 30000, this, unnamed.I.C("") + num + unnamed.I.C("") + values.size() );
		}
		
		// Falls back to a linear search
		long time = System.currentTimeMillis();
		// Returns the first index holding num, or -1; this also finds values that a binary search
		// can miss in an unsorted list.
		int idx = values.indexOf( new Integer( num ));
		LoggingFW.log( 10000, this, unnamed.I.C("") + ( System.currentTimeMillis() - time ) + unnamed.I.C("") );
		
		return idx;  
	}
	
	public SortedIntList() {
		
		cursor = 0; 
		values = new ArrayList<Integer>( 2000 );
	}
	
	public void release() { 
		
		
	}
	
	public void sort() { 
		
		Collections.sort( values );
	}

	public void set( int idx, int value ) { 
		
		values.set( idx, new Integer( value )); 
	}
	
	public void add( int value ) { 
		
		values.add( new Integer( value  ) ); 
	}
	
	public int size() { 
		
		return values.size(); 
	}
	
	public void clear() { 
		
		values = new ArrayList<Integer>( 2000 );
	}
}
