package com.velronia.delta;

import java.io.Serializable;

/**
 * This Adler32 checksum is similar to java.util.zip.Adler32 except that it 
 * can roll. In other words, if you have a window of 4 bytes, while the first
 * byte 1 is removed, the 5th byte 5 is added. The rolled Adler32 checksum is
 * the same as the checksum of the updated bytes.
 */
public class RollingChecksum implements Checksum, Cloneable, Serializable {

    /**
     * Value added to every byte. It is not cleared by reset().
     */
    protected int offset;

    protected int sum1;

    protected int sum2;

    /**
     * Index in the circular window where the next byte is written
     */
    protected int position;

    protected int spare;

    protected byte[] window;

    protected byte[] snapshot;

    /**
     * Current number of bytes in the window
     */
    protected int windowLength;

    public RollingChecksum() {
        this(0);
    }

    public RollingChecksum(RollingChecksum src) {
        offset = src.offset;
        sum1 = src.sum1;
        position = src.position;
        windowLength = src.windowLength;
        sum2 = src.sum2;
        window = (src.window == null) ? null : (byte[]) src.window.clone();
        spare = src.spare;
        snapshot = (src.snapshot == null) ? null : (byte[]) src.snapshot.clone();
    }
    
    @Override
    public boolean equals(Object obj) {
        if ((((RollingChecksum) obj).sum1 == sum1) && (((RollingChecksum) obj).sum2 == sum2)) {
            return true;
        }
        return false;
    }
    
    @Override
    public int getValue() {
        return ((sum2 << 16) | (sum1 & (0xffff)));
    }
    
    @Override
    public void reset() {
        sum1 = 0;
        sum2 = 0;
        position = 0;
        windowLength = 0;
    }

    /**
     * Update the checksum given array of bytes. This is an alternative to 
     * roll(byte) method, which operates on one byte at a time. The given bytes
     * replace the current window.
     * 
     * @param b byte array
     * @param off offset
     * @param len number of bytes to be updated
     */
    @Override
    public void update(byte[] b, int off, int len) {
        window = new byte[len];
        System.arraycopy(b, off, window, 0, len);
        reset();
        int i = 0;
        windowLength = window.length;
        for (i = 0; i < window.length - 4; i += 4) {
            sum2 += 4 * (sum1 + (int) (window[i]))
            + 3 * ((int) (window[i + 1]))
            + 2 * ((int) (window[i + 2]))
            + ((int) (window[i + 3]))
            + 10 * offset;
            sum1 += (int) (window[i]) + (int) (window[i + 1]) + ((int) (window[i + 2]) + (int) (window[i + 3])) + 4 * offset;
        }
        for (i = i; i < window.length; i++) {
            sum1 += (int) (window[i]) + offset;
            sum2 += sum1;
        }
    }

    /**
     * Creates a checksum that adds the given offset to every byte.
     * 
     * @param offset value added to every byte
     */
    public RollingChecksum(int offset) {
        this.offset = offset;
        sum1 = 0;
        sum2 = 0;
        position = 0;
    }

    /**
     * Rolls the checksum by one place. This is equivalent to removing the first 
     * byte of the window and adding a byte to the end of it.
     * 
     * @param bNew The byte to be added to the end
     */
    @Override
    public void roll(byte bNew) {

        sum1 -= ((int) window[position] + offset);

        sum2 -= (windowLength * ((int) window[position] + offset));
        sum1 += ((int) (bNew) + offset);
        sum2 += sum1;
        window[position] = bNew;
        if (++position == windowLength) {
            position = 0;
        }
    }

    @Override
    public void dropOldest(){
        sum1 -= ((int) window[position%window.length] + offset);

        sum2 -= (windowLength * ((int) window[position%window.length] + offset));
        
        position++;
        windowLength--;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(); // this should never happen since we are Cloneable
        }
    }
}
