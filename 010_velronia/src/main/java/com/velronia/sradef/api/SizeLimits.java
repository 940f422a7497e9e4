/*
 * Holds shared int constants written in hex, so 0x200 is 512, 0x20 is 32 and 0x10 is 16. Some
 * names share a value: SMALL_COUNT and MEDIUM_COUNT are both 4, and ZERO_VALUE and NONE_VALUE are
 * both 0.
 */
package com.velronia.sradef.api;

/**
 * Shared numeric constants.
 */
public interface SizeLimits {

	public static final int SMALL_COUNT		= 0x0004;
	public static final int MEDIUM_COUNT	= 0x0004;
	
	public static final int BUFFER_BYTES		= 0x200; 	
	public static final int HEADER_BYTES	= 0x20;  	
	public static final int CHUNK_SIZE		= 0x010;   	
	public static final int BLOCK_COUNT			= 0x008;    
	
	public static final int FLAG_ON		= 0x001;
	public static final int FLAG_ALT	= 0x002;
	public static final int SLOT_COUNT	= 0x008;
	
	public static final int PAIR_COUNT	= 0x002;
	public static final int FLAG_BASE	= 0x001;
	
	public static final int ZERO_VALUE	= 0x000;
	public static final int NONE_VALUE	= 0x000;
	
	public static final int RETRY_LIMIT = 0x10;

}
