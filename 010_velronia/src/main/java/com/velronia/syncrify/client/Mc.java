/*
 * A FileStore that holds nothing: every query reports absent, unreadable or disconnected, read
 * returns null, lastModified returns -1, and writes do nothing.
 */
package com.velronia.syncrify.client;

public class Mc implements FileStore {

	public Mc() {}
	
	public boolean canRead(String fileName) 	{ return false; }
	public void    delete(String fileName)      {      		}
	public boolean isConnected() 				{ return false; }
	public String  read(String fileName) 		{ return null;	}
	public long    lastModified(String fileName) 	{ return -1;	}
	public boolean exists(String fileName)		{ return false;	}
	public void	   create(String fileName)		{ }
	public void	   mkdirs(String fileName)		{ }
}
