/*
 * Stores an append-only sequence of ints and keeps the first 20000 in an in-memory array. When add
 * reaches that limit, spillToDisk copies the array into a temporary file as 4-byte ints, and later
 * values are appended there. Once size exceeds the limit, get and set address the file at index
 * times 4. close must be called to close and delete the temp file.
 */
package com.velronia.commons.store;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class SpillIntArray {
	
	protected int data[];  
	public static final int SPILL_LIMIT = 20000; 
	protected File spillFile;
	protected RandomAccessFile spill = null;
	protected int size = 0; 

	public static void main( String [] args ) { 
		
		int runs = 20; 
		
		System.out.println( unnamed.I.C("") + FileUtil.getMemoryInfo() ) ;
		SpillIntArray sortedIntList = new SpillIntArray();
		long time = System.currentTimeMillis(); 
		
		for( int i=0; i < runs; i++ ) {  
			
			sortedIntList.add( i * 2 );
		}
		System.out.println( unnamed.I.C("") + ( System.currentTimeMillis() - time ) + unnamed.I.C("") );
		
		System.out.println( unnamed.I.C("") + FileUtil.getMemoryInfo() ) ;
		
		System.out.println( unnamed.I.C("") + sortedIntList.get( 0 ));
		System.out.println( unnamed.I.C("") + sortedIntList.get( runs - 1 ) );
		
		for( int i=0; i < runs; i++ ) {  
			
			System.out.println( unnamed.I.C("") + (i * 2) + unnamed.I.C("") + sortedIntList.indexOf( i * 2 ));
		}
		
		System.out.println( unnamed.I.C("") + sortedIntList.indexOf( 5 ));
		
		sortedIntList.close();
	}
	
	public int get( int pos ) {
		
		if( size > SPILL_LIMIT ) { 
			
			try {
			
				// Value n sits at byte offset n*4, so pos 25000 reads from offset 100000; seeking
				// back to the end afterwards keeps the next add appending rather than overwriting.
				spill.seek( pos * 4 );
				int val = spill.readInt();
				spill.seek( spill.length() ); // Get back to the last location
				
				return val;
				
			} catch( IOException ioe ) { 
				
				LoggingFW.log( 40000, this, ioe.getMessage(), ioe ); 
			}
			
			// Reached only after an IOException, so a failed read returns -1.
			return -1; 
		
		} else { 
			
			return data[ pos ];
		}
	}
	
	public void add( int num ) {
		
		if( size < SPILL_LIMIT ) { 
		
			 data[ size ] = num;
		} else {
			
			try {
				
				// The first add at size 20000 creates the file; the file pointer then rests after
				// the 80000 copied bytes, so this write lands at index 20000.
				if( spill == null ) { 
					
					spillToDisk(); 
				}
				
				spill.writeInt( num ); 
				
			} catch( Exception e ) {
				
				LoggingFW.log( 40000, this, e.getMessage(), e ); 
			}
		}
		 
		// size grows even if the write failed.
		size++; 
	}
	
	/**
	 * Searches assuming the values are sorted; falls back to a linear search.
	 */
	public int indexOf( int num ) { 
		
		return search( num, true ); 
	}
	
	public int search( int num, boolean assumeSorted ) { 
		
		if( assumeSorted ) {
			
			// Copies only the first size() values, so the binary search ignores the unused tail of
			// the array, whose zeros would break the sorted order.
			int copy[] = new int[ size() ];
			System.arraycopy( data, 0, copy, 0, size() );
			int idx = Arrays.binarySearch( copy, num ); 
			
			if( idx >= 0 ) {  
				return idx; 
			} 
			
			LoggingFW.log( 30000, this, unnamed.I.C("") );
		}
		
		// The linear fallback returns the first matching index, which also finds values the binary
		// search misses when the data is unsorted.
		for( int i=0; i < size(); i++ ) { 
			
			if( get( i ) == num ) { 
				
				return i; 
			}
		}
		
		
		
		return -1;
	}

	public void set( int idx, int value ) { 
		
		if( size <= SPILL_LIMIT ) {
			
			data[ idx ] = value; 
		} else { 
			
			try {
				
				spill.seek( idx * 4 );
				spill.writeInt( value ); 
				
			} catch( IOException ioe ) { 
				
				LoggingFW.log( 40000, this, ioe.getMessage(), ioe ); 
			}
		}
	}
	
	public int size() { 
		
		return size; 
	}

	public SpillIntArray() {
		
		data = new int[ SPILL_LIMIT ]; 
	}
	
	public void close() { 
		
		if( spill != null ) {
			
			try { 
				
				spill.close();
				spillFile.delete(); 
				
			} catch( IOException ioe ) {
				
				LoggingFW.log( 40000, this, ioe.getMessage(), ioe );
			}
		}
	}
	
	public void spillToDisk() { 
		
		try {
			
			spillFile = File.createTempFile( unnamed.I.C(""), null );
			spill = new RandomAccessFile( spillFile, unnamed.I.C("") ); 
			
			for( int i=0; i < SPILL_LIMIT; i++ ) { 
				
				spill.writeInt( data[ i ]);
			}
			
		} catch( IOException ioe ) {
			
			LoggingFW.log( 40000, this, ioe.getMessage(), ioe ); 
		}
	}
}
