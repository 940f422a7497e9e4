/*
 * Holds the connection details carried by an encoded authentication token, along with status flags
 * that callers set and read. parse is the only code here that fills fields from input. It
 * Base64-decodes the text, reads it as UTF-8, decrypts it with a fixed key, then splits it on "|".
 * The four parts become port, host, path and owner name in that order. Every other field keeps its
 * default until a caller sets it through its setter.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

public class AuthToken {
	/**
	 * parse never touches these flags, offset, timestamp or retries, so their values come only
	 * from callers.
	 */
	private boolean verified      = false ;
	private String  host          = null ;
	private int     port          = 0 ;
	private String  ownerName     = null ;
	private String  path          = null ;
	private long    timestamp     = 0 ;
	private int     offset        = 0 ;
	private boolean secure        = false ;
	private boolean readOnly      = false;
	private boolean compressed    = false;
	private boolean active        = false ;
	private boolean expired       = false ;
	private int     retries       = 0 ;
	
	
	public boolean isSecure(){
		return secure ;
	}
	
	public void setSecure( boolean b){
		secure = b ;
	}
	
	/**
	 * Parse the token and set the different fields if the token is successfully parsed. If not,
	 * is returns false.
	 */
	public boolean parse( String param){
		try {
			// A null param throws here on toCharArray, and the catch below turns that into a false
			// return.
			String decoded = new String( Base64Codec.decode( param.toCharArray()), "UTF-8");
			decoded = AesFileCipher.decryptString( decoded, "TOKEN_KEY_PLACEHOLDER");
			
			CommandLine cl = new CommandLine( decoded, "|") ;
			// If the count is wrong, the method returns false without changing any field, so
			// values from an earlier successful parse stay in place.
			if( cl.tokenCount() != 4)
				return false ;
			
			// The split order is fixed: token 0 is the port, 1 the host, 2 the path and 3 the
			// owner name.
			port      = FileUtil.parseInt( cl.token( 0), 0) ;
			host     = cl.token( 1) ;
			path     = cl.token( 2) ;
			ownerName = cl.token( 3) ;
		}catch( Throwable t){
			LoggingFW.log( 40000, this, unnamed.G.L( "") + param) ;
			// After a failure, port is -1 and the three strings are empty rather than null, so
			// callers can read them without null checks.
			port = -1 ;
			host = "" ;
			ownerName = "" ;
			path = "" ;
			return false ;
		}
		return true ;
	}
	   
	public String getPath(){
		return path;
	}
	
	public void setActive( boolean b) {
		this.active = b ;
	}
	
	
	public boolean isActive() {
		return this.active ;
	}
	

	public String getHost(){
		return host ;
	}
	
	
	public boolean isCompressed() {
		return compressed ;
	}
	
	public int getPort(){
		return port ;
	}

	public void setOffset( int i) {
		offset = i ;
	}
	
	public int getOffset() {
		return offset ;
	}
	
	public String getOwnerName(){
		return ownerName ;
	}
	
	public void setVerified( boolean b){
		verified = b ;
	}
	
	
	/**
	 * Returns true if authentication token is verified.
	 */
	public boolean isVerified(){
		return verified ;
	}
	
	public long getTimestamp(){
		return timestamp ;
	}
	
	public void setTimestamp( long ts){
		timestamp = ts ;
	}
	
	/**
	 * Returns true if the authentication token is for a read only access.
	 */
	public boolean isReadOnly() {
		return readOnly;
	}
	
	/**
	 * Sets whether the authentication token is for a read only access.
	 */
	public void setReadOnly( boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public int getRetries() {
		return retries;
	}

	public void setCompressed(boolean c) {
		compressed = c ;
		
	}
	
	public void setRetries( int retries) {
		this.retries = retries;
	}
	
	public boolean isExpired() {
		return this.expired ;
	}
	
	public void setExpired( boolean b) {
		this.expired = b ;
	}
} // End of class AuthToken.
