package com.velronia.commons.synamerge;

import java.io.Serializable;

/**
 * Defines a rolling checksum
 */ 
public interface RollingChecksum 
extends Cloneable, Serializable {

    public Object clone();

    /**
     * Seeds the checksum
     * @param buffer 
     * @param offset 
     * @param length 
     */
    public void check(byte[] buffer, int offset, int length);

    /**
     * Calculates the checksum one byte a time
     * @param b - The byte to roll
     */
    public void roll(byte b);

    /**
     * Returns the value of the checksum
     * @return the checksum
     */
    public int getValue();

    /**
     * Resets the checksum
     */
    public void reset();

    /**
     * Trims any excessive memory used in the computation.
     */
    public void trim();

    /**
     * @see Object#equals
     */
    @Override
	public boolean equals(Object r);
}
