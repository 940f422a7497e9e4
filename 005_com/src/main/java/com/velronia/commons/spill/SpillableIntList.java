package com.velronia.commons.spill;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import unnamed.StringDecoder;

/**
 * A list of integers that is capable of spilling over to disk. Once the in-memory buffer is full,
 * its contents and all further values are written to a temporary file.
 */
public class SpillableIntList {
	
	public static final int MEMORY_LIMIT = 20000;
	protected int buffer[] = null;
	protected RandomAccessFile spillFile = null;
	protected int size = 0;
	
	protected File tempFile;
	
	public SpillableIntList() {
		
		buffer = new int[MEMORY_LIMIT];
	}
	/**
	 * Writes the contents of the memory buffer to the file
	 */
	public void spillToDisk(){
		try {
			tempFile = File.createTempFile(StringDecoder.xorDecode(""), null) ;
			spillFile = new RandomAccessFile(tempFile, StringDecoder.xorDecode(""));
			int x= 0;
			for( int i = 0; i < MEMORY_LIMIT; i++){				
				
				spillFile.writeInt(buffer[x++]);
			}
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
	}
	public int size(){
		return size;
	}
	public void add(int value){
		
		
		if( size < MEMORY_LIMIT){
			
			buffer[size] = value;
		}else{
			// Start spilling to disk
			try {
				
				if( spillFile == null) spillToDisk();
				spillFile.writeInt(value);
			}catch( Exception e) {
				LoggingFW.log( 40000, this, e.getMessage(), e);
			}
		}
		
		size++;
	}
	public void set(int index, int value){
		
		if( size <= MEMORY_LIMIT){
			buffer[index] = value;
		}else{
			try {
				spillFile.seek(index * 4);
				spillFile.writeInt(value);
				spillFile.seek( spillFile.length());  // Return it to the end so that add keeps appending
			}catch( IOException e) {
				LoggingFW.log( 40000, this, e.getMessage(), e);
			}
		}
	}
	
	public int get( int index){
		
		if( size <= MEMORY_LIMIT){
			return buffer[index];
		}else{
			try{
				spillFile.seek( index * 4);
				index = spillFile.readInt();
				spillFile.seek( spillFile.length());  // Return it to the original location
			}catch ( IOException e)
			{
				LoggingFW.log( 40000, this, e.getMessage(), e);
				return -1;
			}
		}
		return index;
	}
	public int indexOf(int value){
		return find( value, true);
	}
	public void close(){
		
		if( spillFile != null)
		{
			try{
				spillFile.close();
				tempFile.delete();
			}catch ( IOException e){
				LoggingFW.log( 40000, this, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * A main method used for unit testing
	 */
	public static void main(String args[]){
		
		System.out.println( StringDecoder.xorDecode("") + CommonUtil.getUsedMemory());
		SpillableIntList list = new SpillableIntList();
		
		int count = 20;
		long t1 = System.currentTimeMillis();
		for( int i = 0; i < count; i++){
			
			list.add( 2 * i);
		}
		System.out.println( StringDecoder.xorDecode("") + ( System.currentTimeMillis()- t1  ) +StringDecoder.xorDecode(""));
		System.out.println( StringDecoder.xorDecode("") + CommonUtil.getUsedMemory());

		System.out.println( StringDecoder.xorDecode("") + list.get(0));
		System.out.println( StringDecoder.xorDecode("") + list.get(count-1));
		
		for( int i = 0; i < count; i++){
			System.out.println( StringDecoder.xorDecode("") + (2 * i) + StringDecoder.xorDecode("") + list.indexOf(2*i));
			
		}
		System.out.println( StringDecoder.xorDecode("") +list.indexOf(5));
		list.close();
	}
	
	
	
	/** 
	 * Looks for the parameter within this object. This method can assume that
	 * the list is ordered or it can do a simple sequential lookup.
	 */
	public int find( int keyValue, boolean useBinarySearch){
		
		if( useBinarySearch == true){
			int inMemory = Math.min( size(), MEMORY_LIMIT);
			int[] x = new int[inMemory];
			System.arraycopy( this.buffer, 0, x, 0, inMemory);  // copies the values to an array
			int returnValue = Arrays.binarySearch( x, keyValue);
			if( returnValue >= 0) return returnValue; 
			LoggingFW.log( 30000, this, StringDecoder.xorDecode(""));
			
		}
		
		for( int i = 0; i < size(); i++){
			if( get(i) == keyValue) return i;
		}
		return -1;
	}
}
