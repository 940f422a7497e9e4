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
	
}
