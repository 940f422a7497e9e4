package com.velronia.ajaxfe.client;

import unnamed.StringDecoder;

public class Base64 {
    
	public static byte[] decode( char[] data )
 	{
 	    /* Create the byte array to hold the data */
 	    int tempLen = data.length;
 	    for( int ix=0; ix<data.length; ix++ )
 	    {
 	        if( data[ix] > 0xff || decodeTable[data[ix]] < 0 )
 	            --tempLen; //ignore non-valid chars and padding
 	    }
 	    
 	    /* Calculate how many bytes our data will be */
 	    int len = (tempLen / 4) * 3 + ( (tempLen % 4) == 3 ?2 : 0) + ((tempLen % 4) == 2 ? 1 : 0);
 	    byte[] out = new byte[ len ];
 	    
 	    /* Now decode */
 	    int shift = 0;  //# of excess bits stored in accum
 	    int accum = 0; //excess bits
 	    int index = 0;
 	    for( int ix=0; ix<data.length; ix++ )
 	    {
 	        int value = (data[ix] > 0xff) ? -1 : decodeTable[data[ix]];
 	        if ( value >= 0 ) //skip over non-code
 	        {
 	            accum <<=6; // bits shift up by 6 each time thru
 	            shift += 6; // loop, with new bits being put in
 	            accum |= value; // at the bottom
 	            if ( shift >= 8 ) // whenever there are 8 or more shifted in,
 	            {
 	                shift -= 8; // write them out (from the top, leaving any
 	                out[index++] = // excess at the bottom for next iteration.
 	                    (byte) ((accum >> shift) & 0xff); // byte-cast to ensure & mask
 	            }
 	        }
 	        //we will also have skipped processing a padding null byte ('=') here;
 	        //these are used ONLY for padding to an even length and do not legally
 	        //occur as encoded data. for this reason we can ignore the fact that
 	        //no index++ operation occurs in that special case: the out[] array is
 	        //initialized to all-zero bytes to start with and that works to our
 	        //advantage in this combination.
 	    }
 	    //if there is STILL something wrong we just have to throw up now!
 	    if( index != out.length)
 	    {
 	        throw new Error(StringDecoder.decode("")+index + StringDecoder.decode("") + out.length +StringDecoder.decode("") );
 	    }
 	     
 	    return out;
 	}
 	
 	public static char[] encode( byte[] data )
 	{
 	    char[] out = new char[((data.length + 2) / 3) * 4];
 	    
 	    //
 	    // 3 bytes encode to 4 chars.  Output is always an even
 	    // multiple of 4 characters.
 	    //
 	    for ( int i=0, index=0; i<data.length; i+=3, index+=4 )
 	    {
 	        boolean quad = false;
 	        boolean trip = false;
 	    
 	        int val = (0xFF & (int) data[i]);
 	        val <<= 8;
 	        if( (i+1) < data.length )
 	        {
 	            val |= (0xFF & (int) data[i+1]);
 	            trip = true;
 	        }
 	        val <<= 8;
 	        if ( (i + 2) < data.length )
 	        {
 	            val |= (0xFF & (int) data[i+2]);
 	            quad = true;
 	        }
 	        out[index+3] = alphabet[(quad? (val & 0x3F): 64)];
 	        val >>= 6;
 	        out[index+2] = alphabet[(trip? (val & 0x3F): 64)];
 	        val >>= 6;
 	        out[index+1] = alphabet[val & 0x3F];
 	        val >>= 6;
 	        out[index+0] = alphabet[val & 0x3F];
 	    }
 	    return out;
 	}
 	    
 	private static byte[] decodeTable = new byte[ 256 ];

 	
 	static
 	{
 	    int i;
 	    for( i=0; i<256; i++ )  
 	    	decodeTable[i] = -1;
 	    for( i='A'; i<='Z'; i++ ) 
 	    	decodeTable[i] = (byte)(i - 'A');
 	    for( i='a'; i<='z'; i++ ) 
 	    	decodeTable[i] = (byte)(26 + i - 'a');
 	    for( i='0'; i<='9'; i++ ) 
 	    	decodeTable[i] = (byte)(52 + i - '0');
 	    decodeTable['+'] = 62; 
 	    decodeTable['/'] = 63;
 	}
 	
 	private static char[] alphabet = StringDecoder.decode("").toCharArray();
}
