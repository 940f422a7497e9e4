package com.velronia.commons.synamerge;

import java.io.Serializable;

/**
 * 
 * RollingChecksum 
 * 
 *  A checksum that can be computed over a block and then rolled forward
 *  one byte at a time.
 *
 */
public interface RollingChecksum extends Cloneable,Serializable {

	public Object clone();
	public int getValue();
	public void trim();
	public void reset();
	public boolean equals(Object obj);
	
	public void check(byte[] b, int offset, int length);

	public void roll(byte b);
}
