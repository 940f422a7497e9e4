package com.velronia.commons.util;

/**
 * Basic bitwise operations. <br>
 * 
 * 
 * Set a field to a particular value
 * 
 * flags |= 0x04;
 * 
 * Clear a field
 * 
 * flags = flags & 0xfffb;
 * 
 * Toggle a field
 * 
 * flags = flags ^ 0x04;
 * 
 * Test if a field is set (always test for equality to the bitfield you are
 * testing!)
 * 
 * if ((flags & 0x04) == 0x04) ... do something if not ((flags & 0x04) == 0) or if
 * ((flags & 0x04) != 0) then do something ...
 * 
 * First construct a integer representing the bit precisely, then do the
 * necessary binary operation to the flag bits.
 * 
 * And all the 0's
 * 
 * 1 1 1 1 1 1 1 1 (0xFF)
 * 
 * and
 * 
 * 1 1 1 1 1 0 1 1 (0xFB)
 * 
 * ---------------- 1 1 1 1 1 0 1 1 (0xfb) 0xff minus 0x04 is equal 0xfb
 * 
 * 
 * 0xff & ~0x04 = 0xfb NOT also a good trick to clear bits
 */

public class BitUtils {

    public static int setBits(int flags, int bits) {
        return flags |= bits;
    }

    public static long setBits(long flags, long bits) {
        return flags |= bits;
    }

    public static int clearBits(int flags, int bits) {
        return flags &= ~bits;
    }

    public static long clearBits(long flags, long bits) {
        return flags &= ~bits;
    }

    public static int complement(int flags) {
        return ~flags;
    }

    public static long complement(long flags) {
        return ~flags;
    }

    public static int toggleBits(int flags, int bits) {
        if (hasBits(flags, bits)) {
            return clearBits(flags, bits);
        } else {
            return setBits(flags, bits);
        }
    }

    public static long toggleBits(long flags, long bits) {
        if (hasBits(flags, bits)) {
            return clearBits(flags, bits);
        } else {
            return setBits(flags, bits);
        }
    }


    public static boolean hasBits(int flags, int bits) {

        if ((flags & bits) == bits) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasBits(long flags, long bits) {

        if ((flags & bits) == bits) {
            return true;
        } else {
            return false;
        }
    }

}
