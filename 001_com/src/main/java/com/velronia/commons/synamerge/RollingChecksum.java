/*
 * Interface for a rolling checksum: check hashes a buffer range, roll feeds one byte, and getValue
 * reads the result.
 */
package com.velronia.commons.synamerge;

import java.io.Serializable;

public interface RollingChecksum extends Cloneable, Serializable{

	public void check(byte[] buf, int off, int len);
	public void roll(byte b);
	public void trim();
	public boolean equals( Object obj );
	public Object clone();
	public int getValue();
	public void reset();
}
