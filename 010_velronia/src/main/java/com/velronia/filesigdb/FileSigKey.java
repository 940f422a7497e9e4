/*
 * Keys the index by a file's signature text and its size in bytes, so files only match when both
 * agree, and reads that key back from the start of a stored line.
 */
package com.velronia.filesigdb;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class FileSigKey {
	protected static final String LOG_TAG = "FileSigKey";
	protected long	size;
	protected byte[] signature;

	/**
	 * Hash and equality both depend on signature and size together, keeping the two consistent for
	 * Hashtable use.
	 */
	public int hashCode() {
		String identifier = this.getSignatureText() + this.size;
		return identifier.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof FileSigKey) {
			FileSigKey recHash = (FileSigKey) obj;
			if (Arrays.equals(recHash.signature, signature) && recHash.size == size)
				return true;
			return false;
		}
		return false;
	}

	public FileSigKey( String signatureHash, long size ){
		signature = signatureHash.getBytes();
		this.size = size;
	}

    /**
     * Fields are filled by parseKey; when it fails they stay at their defaults, so a caller must
     * check parseKey's result itself, as load does.
     */
    public FileSigKey( String fileIdentifier ){
		parseKey(fileIdentifier);		
	}

    public String toKeyString() {
        return getSignatureText() + "" + size;
    }
	
	public String getSignatureText() {
	    try {
            return new String( signature, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            return new String( signature );
        }
	}

	public void setSignatureText(String signatureText) {
		this.signature = signatureText.getBytes();
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	public int parseKey( String line ){
		// The first 32 characters are the signature, character 32 is skipped, and the digits up to
		// the next ')' give the size; for a signature followed by one character and 1024), ix is
		// 37, size is 1024 and 38 is returned, the offset where entries begin.
		if( line == null || line.length() < 32 )
			return -1;
		
		try {
		    signature = line.substring( 0, 32 ).getBytes( "UTF-8" );
		    
	        int ix = line.indexOf(')', 32);		    
		    String str = line.substring(33, ix);
		    
		    size = Long.parseLong( str );
			
			return ix + 1 ;
		} catch ( java.lang.StringIndexOutOfBoundsException e ){
			LoggingFW.log( 10000, LOG_TAG, StringDecoder.decode( "" ) + line + StringDecoder.decode( "" ) + e.getMessage());
			return -1;
        } catch ( UnsupportedEncodingException e ){
            LoggingFW.log( 10000, LOG_TAG, StringDecoder.decode( "" ) + line + StringDecoder.decode( "" ) + e.getMessage());
            return -1;
		} catch ( Throwable t ){
			LoggingFW.log( 10000, LOG_TAG, StringDecoder.decode( "" ) + line + StringDecoder.decode( "" ) + t.getMessage());
			return -1;
		}
	}
	
}
