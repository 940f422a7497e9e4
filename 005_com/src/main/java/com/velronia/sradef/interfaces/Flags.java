/*
 * Groups int bit flags that are combined with bitwise OR. For example FLAG_FLUSH and FLAG_SECURE
 * are both 0x04, and FLAG_APPEND and FLAG_READ are both 0x02, so a combined mask cannot tell those
 * pairs apart.
 */
package com.velronia.sradef.interfaces;

/**
 * 
 * <li><b>Purpose:</b> List of flags. Note that some flags share the same value.
 */
public interface Flags {
    public static final int FLAG_NONE       = 0x00;
    public static final int FLAG_DEFAULT    = 0x00;
    public static final int FLAG_BIT_32     = 0x20;
    public static final int FLAG_BIT_8      = 0x08;
                                                       
    /**
     * 0x200 is 512 and lies above every other bit here, so it never overlaps them.
     */
    public static final int FLAG_BUFFER_512 = 0x200;

	public static final int FLAG_ENABLED 	= 0x01;

	public static final int FLAG_FLUSH 		= 0x04;
	
	public static final int FLAG_APPEND 	= 0x02;

	public static final int FLAG_MASK_16 	= 0x10;

	public static final int FLAG_CACHE 		= 0x10;

    public static final int FLAG_SECURE     = 0x04;

    public static final int FLAG_READ       = 0x02;

    public static final int FLAG_HIDDEN     = 0x08;

    public static final int FLAG_WRITE     = 0x01;
}
