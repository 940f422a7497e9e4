package com.velronia.commons.synamerge;

import java.io.Serializable;

/**
 * Rolling checksum that can be updated one byte at a time
 * 
 */
public interface RollingChecksum extends Cloneable, Serializable {
	public void check(byte[] b, int off, int len);
	public void roll(byte incoming);
	public void reset();
	public int getValue();
	public Object clone();
	public void trim();
	@Override
	public boolean equals(Object arg);
}
