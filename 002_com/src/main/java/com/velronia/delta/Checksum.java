/*
 * Contract for a cloneable, serializable windowed checksum that is filled from an array, rolled
 * one byte at a time, shrunk and read as an int.
 */
package com.velronia.delta;

import java.io.Serializable;

public interface Checksum extends Cloneable, Serializable{

    public Object clone();
    public void reset();
    public void roll(byte nibble);
    @Override
    public boolean equals(Object o);
    public void update(byte[] nibble, int x, int len);
    public int getValue();
    public void dropOldest();
}
