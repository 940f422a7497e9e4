package com.velronia.commons.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface StorableItem {

	public void readFrom(RandomAccessFile raf) throws IOException;	
	public void writeTo(RandomAccessFile raf) throws IOException;
	public void setDeleted (boolean isDeleted);
	public int getId();
	public int getLength();
	public boolean matches (StorableItem si, int criteria);
	public boolean isDeleted();
	/** The number of the file the item stands for, -1 if it stands for none. */
	default int getFileNumber() { return -1; }
	
}
