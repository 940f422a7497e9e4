/*
 * Holds a named list of ProductInfo2 entries with a capacity, and registers itself with
 * TaskRegistry as a CacheEntry. The constructor calls flush, which logs, stores the current stack
 * trace for getPath and adds the buffer to the registry. release removes it again. getData renders
 * the entries one per line.
 */
package com.velronia.util;

import com.velronia.task.CacheEntry;
import com.velronia.crypto.AppCheckedException;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class LogBuffer implements CacheEntry {

	private BoundedList<ProductInfo2> entries;

	private static final int DEFAULT_CAPACITY=200;
	
	private int capacity = DEFAULT_CAPACITY;

	private String name;

	private String creationTrace;

	/**
	 * Discards all entries by replacing the list with a new empty one of the same capacity, and
	 * always returns true; if creation fails, the old list is kept.
	 */
	@Override
	public boolean isDirty() {
		try {
			entries=new BoundedList<ProductInfo2>(capacity);
		} catch (AppCheckedException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}		
		return true;
	}

	@Override
	public String getPath() {
		if (creationTrace==null){
			return "";
		}
		return creationTrace;
	}

	@Override
	public String getKey() {
		return name;
	}

	@Override
	public void release() {
		TaskRegistry.getInstance().removeTask(this);
	}

	@Override
	public int getSize() {
		return entries.size();
	}

	/**
	 * When name of the log buffer is not know, then use the time of creation
	 * @throws AppCheckedException 
	 * 
	 */
	public LogBuffer() throws AppCheckedException {
		// Uses the current time in milliseconds as the name.
		this(System.currentTimeMillis()+"",DEFAULT_CAPACITY);
	}

	public LogBuffer(String s, int maxSize) throws AppCheckedException {
		entries= new BoundedList<ProductInfo2>(maxSize);
		this.capacity=maxSize;
		this.name=s;
		
		// Called last so the name is set before it is logged and the registry receives a fully
		// initialised buffer.
		flush();
	}

	@Override
	public String getData() {
		int size=entries.size();
		StringBuffer sb = new StringBuffer(4096);
		for (int i=0; i<size;i++){
			sb.append(entries.get(i).toString()).append(FileUtils.NEWLINE);;
		}
		return sb.toString();
	}
	public void addEntry(ProductInfo2 pi) {
		entries.add(pi);
	}

	public ProductInfo2 findEntry(String name) {
		ProductInfo2 d;
		int size= entries.size();
		for (int i=0; i<size; i++){
			d=entries.get(i);
			// Linear scan that returns the first entry with an equal name, or null if none
			// matches.
			if (d.getName().equals(name) ){
				return d;
			}
		}
		return null;
	}

	@Override
	public boolean isExpired() {
		return true;
	}

	@Override
	public void flush() {
		LoggingFW.log(20000, this, StringDecoder.decode("")+getKey()+StringDecoder.decode("")); 	
		// Each flush overwrites the stored trace with the stack of its caller.
		creationTrace = FileUtils.stackTrace(new Throwable());
		TaskRegistry.getInstance().addTask(this);		
	}

	@Override
	public String getChecksum() {
		return StringDecoder.decode("")+entries.size()+StringDecoder.decode("")+name;
	}

	@Override
	public void touch() {
		// Touching empties the entries through isDirty.
		isDirty();
	}
}
