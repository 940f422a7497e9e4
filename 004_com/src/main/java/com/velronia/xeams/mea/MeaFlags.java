/*
 * Keeps a schedule's options as bits of one int and offers lookups, packing and a text description
 * of them. Bits 1 through 64 are the seven base flags, and bits 128 through 2048 extend the set to
 * twelve; mode picks which of the two ranges describeFlags reports. The static pack methods build
 * an int from booleans without touching any instance, while the instance methods read the flags
 * field, which the registry in the same package reads and writes directly when loading and saving
 * schedules. Index conventions differ: isFlagSet counts from 0, whereas flagForIndex and
 * isBaseFlagSet count from 1.
 */
package com.velronia.xeams.mea;

import unnamed.StringDecoder;

/**
 * Bit flags of a schedule. A new instance has the seven base flags set. 
 *
 */
public class MeaFlags {

	/**
	 * Each constant is a single bit, so any mix of them can be combined with | and tested with &.
	 */
	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_4 = 4;
	public static final int FLAG_8 = 8;
	public static final int FLAG_16 = 16;
	public static final int FLAG_32 = 32;
	public static final int FLAG_64 = 64;
	public static final int FLAG_128 = 128;
	public static final int FLAG_256 = 256;
	public static final int FLAG_512 = 512;
	public static final int FLAG_1024 = 1024;
	public static final int FLAG_2048 = 2048;
	
	/**
	 * These aliases hold the same values as the seven base flags, so either name tests the same
	 * bit.
	 */
	public static final int FLAG_1_ALT = FLAG_1;
	public static final int FLAG_2_ALT = FLAG_2;
	public static final int FLAG_4_ALT = FLAG_4;
	public static final int FLAG_8_ALT = FLAG_8;
	public static final int FLAG_16_ALT = FLAG_16;
	public static final int FLAG_32_ALT = FLAG_32;
	public static final int FLAG_64_ALT = FLAG_64;
	
	
	/**
	 * Bit set of the schedule, set to 127 by the constructor.
	 */
	int flags;
	/**
	 * Selects the description: 1 for the seven base flags, 2 for all twelve; only these two pass
	 * isValidMode.
	 */
	int mode=1;
	/**
	 * Package-private copies of the first two bit values, used by flagForIndex and isFlagSet.
	 */
	static final int FLAG_1_PKG = 1;
	static final int FLAG_2_PKG = 2;
	/**
	 * For the given Flag index (1 to 7), returns the Flag's value. For example, for index 1, return value is 1. Any other index returns 64.
	 */
	public static int flagForIndex( int i) {
		
		// Each branch returns 2 to the power of index minus one, e.g. index 4 gives 8; index 0 and
		// negative indexes also fall through to 64.
		if( i == 1 ) {
			return FLAG_1_PKG;
		}
		if( i == 2) {
			return FLAG_2_PKG;
		}
		
		if( i == 3 ) {
			return FLAG_4;
		}
		if( i == 4) {
			return FLAG_8;
		}
		
		if( i == 5 ) {
			return FLAG_16;
		}
		if( i == 6) {
			return FLAG_32;
		}
		return FLAG_64;
		
	}
	
	/**
	 * Index counts from 0 and tests bit 2 to the power of i, e.g. i=3 tests 8 and i=11 tests 2048;
	 * anything outside 0 to 11 returns false.
	 */
	public boolean isFlagSet( int i) {
		if( i==0) {
			if( (flags & FLAG_1_PKG) == FLAG_1_PKG ){
				return true;
			}
			return false;
		}
		if( i==1) {
			if((flags & FLAG_2_PKG)==FLAG_2_PKG ) {
				return true;
			}
			return false;
		}
		if( i==2){
			if((flags & 4 )==4 ) {
				return true;
			}
			return false;
		}
		if( i==3){
			if((flags & 8 )==8 ) {
				return true;
			}
			return false;
		}
		
		if( i==4){
			if((flags & 16 )==16 ) {
				return true;
			}
			return false;
		}
		if( i==5){
			if((flags & 32 )==32 ) {
				return true;
			}
			return false;
		}
		if( i==6){
			if((flags & 64 )==64 ) {
				return true;
			}
			return false;
		}
		if( i==7){
			if((flags & 128 )==128 ) {
				return true;
			}
			return false;
		}
		if( i==8){
			if((flags & 256 )==256 ) {
				return true;
			}
			return false;
		}
		if( i==9){
			if((flags & 512 )==512 ) {
				return true;
			}
			return false;
		}
		if( i==10){
			if((flags & 1024 )==1024 ) {
				return true;
			}
			return false;
		}
		if( i==11){
			if((flags & 2048 )==2048 ) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Returns flag description. Mode 1 describes the seven base flags, mode 2 all twelve flags. Any other mode returns an empty string. 
	 */
	public String describeFlags() {
		StringBuffer sb = new StringBuffer();
		
		// Mode 1 checks only the low seven bits, so bits 128 and above are left out of the text
		// even when set.
		if( mode == 1 ) {
			if( (flags & FLAG_1 ) == FLAG_1 ){
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_2 ) == FLAG_2 ){
				// The separator goes in only once a name is already present, so none comes before
				// the first name.
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_4 ) == FLAG_4 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_8 ) == FLAG_8 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_16 ) == FLAG_16 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_32 ) == FLAG_32 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_64 ) == FLAG_64 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			// The collected names are wrapped between a decoded prefix and a literal suffix; with
			// no bit set, only this wrapper is returned.
			return StringDecoder.decode("") + sb.toString() + "";
		}
		
		if( mode == 2 ) {
			if( (flags & FLAG_1 ) == FLAG_1 ){
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_2 ) == FLAG_2 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_4 ) == FLAG_4 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_8 ) == FLAG_8 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_16 ) == FLAG_16 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_32 ) == FLAG_32 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_64 ) == FLAG_64 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			// From here on the bits beyond the base seven are described, in rising order of value.
			if( (flags & FLAG_128 ) == FLAG_128 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_256 ) == FLAG_256 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_512 ) == FLAG_512 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_1024 ) == FLAG_1024 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			if( (flags & FLAG_2048 ) == FLAG_2048 ){
				if( sb.length() > 0 ) {
					sb.append(""); // add separator 
				}
				sb.append(StringDecoder.decode(""));
			}
			return StringDecoder.decode("") + sb.toString() + "";
		}
		
		
		// Covers mode 0 and every other value, the same cases isValidMode rejects.
		return "";
		
	}
	
	/**
	 * True exactly for the two modes describeFlags describes.
	 */
	public boolean isValidMode(){
		if( mode==1 || mode==2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Argument n sets bit 2 to the power of n minus one, e.g. f1 and f3 true with the rest false
	 * give 1 | 4 = 5; the result is not stored in any instance.
	 */
	public static int packFlags(boolean f1, boolean f2, boolean f3, boolean f4, boolean f5, boolean f6, boolean f7, boolean f8, boolean f9, boolean f10, boolean f11, boolean f12
					) {
	
		int result;
		
		result = 0;
		
		if( f1 ) {
			result = result | FLAG_1 ;
		}
		
		if( f2 ) {
			result = result | FLAG_2 ;
		}
		
		if( f3 ) {
			result = result | FLAG_4 ;
		}
		
		if( f4 ) {
			result = result | FLAG_8 ;
		}
		if( f5 ) {
			result = result | FLAG_16 ;
		}
		
		if( f6 ) {
			result = result | FLAG_32 ;
		}
		
		if( f7 ) {
			result = result | FLAG_64 ;
		}
		
		if( f8 ) {
			result = result | FLAG_128 ;
		}
		
		if( f9 ) {
			result = result | FLAG_256 ;
		}
		
		if( f10 ) {
			result = result | FLAG_512 ;
		}
		
		if( f11 ) {
			result = result | FLAG_1024 ;
		}
		
		if( f12 ) {
			result = result | FLAG_2048 ;
		}
		return result;
	}
	
	/**
	 * 127 is 1+2+4+8+16+32+64, the low seven bits, and mode keeps its default of 1.
	 */
	public MeaFlags() {
		
		// the seven base flags
		flags = 127;
	}
	
	/**
	 * Uses the same mapping as packFlags, limited to seven arguments; all true gives 127, the
	 * value a new instance starts with.
	 */
	public static int packBaseFlags( boolean f1, boolean f2, boolean f3, boolean f4, boolean f5, boolean f6, boolean f7
			) {
			
				int result;
				
				result = 0;
				
				if( f1 ) {
					result = result | FLAG_1 ;
				}
				
				if( f2 ) {
					result = result | FLAG_2 ;
				}
				
				if( f3 ) {
					result = result | FLAG_4 ;
				}
				
				if( f4 ) {
					result = result | FLAG_8 ;
				}
				if( f5 ) {
					result = result | FLAG_16 ;
				}
				
				if( f6 ) {
					result = result | FLAG_32 ;
				}
				
				if( f7 ) {
					result = result | FLAG_64 ;
				}
				
				return result;
		
	}

	/**
	 * Index counts from 1, one higher than isFlagSet, e.g. index 1 tests bit 1 and index 7 tests
	 * 64; 0 and anything above 7 return false, even when higher bits are set.
	 */
	public boolean isBaseFlagSet(int i) {
		if( i==1) {
			if( (flags & FLAG_1 ) == FLAG_1 ){
				return true;
			}
			return false;
		}
		if( i==2) {
			if( (flags & FLAG_2 ) == FLAG_2 ){
				return true;
			}
			return false;
		}
		
		if( i==3) {
			if( (flags & FLAG_4 ) == FLAG_4 ){
				return true;
			}
			return false;
		}
		
		if( i==4) {
			if( (flags & FLAG_8 ) == FLAG_8 ){
				return true;
			}
			return false;
		}
		
		if( i==5) {
			if( (flags & FLAG_16 ) == FLAG_16 ){
				return true;
			}
			return false;
		}
		
		if( i==6) {
			if( (flags & FLAG_32 ) == FLAG_32 ){
				return true;
			}
			return false;
		}
		
		if( i==7) {
			if( (flags & FLAG_64 ) == FLAG_64 ){
				return true;
			}
			return false;
		}
		return false;
	}
	
}
