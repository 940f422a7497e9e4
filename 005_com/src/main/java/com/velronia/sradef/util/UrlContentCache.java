/*
 * Fetches the content of a URL, rewrites the relative references in it to absolute ones, and keeps
 * the result as a file in a data folder for a number of hours that the caller chooses. One shared
 * instance maps each URL to a file name that begins with its expiry time in milliseconds. Creating
 * the instance deletes the files already in the folder, so files from an earlier run are not
 * reused. getCachedContent reads the file while it is unexpired. Otherwise it fetches again,
 * rewrites the text through expandIncludes and resolveUrl, writes a new file and updates the map.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class UrlContentCache {
	
	private static UrlContentCache instance = null;
	/**
	 * An expired entry is overwritten by the next fetch of the same URL, not removed.
	 */
	private Hashtable<String, String> cache = new Hashtable<String, String>(11);
	private static final String dataDirectory = StaticConfig.getInstance().getDataFolder() + StringDecoder.xorDecode("");
	
	/**
	 * Returns the buffer unchanged when url is malformed or the pattern finds no match. Otherwise
	 * it copies the text between matches as it is. A match that contains the marker string after
	 * its first character is kept whole; for any other match, the stripped prefix is kept and the
	 * rest is replaced by the absolute form from resolveUrl.
	 */
	private String expandIncludes( String url, String buffer ) {
		URL realUrl;
		try {
			realUrl = new URL( url );
		} catch (MalformedURLException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return buffer;
		}
		if(LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + realUrl.getFile() );
			LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + realUrl.getHost() );
			LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + realUrl.getPath() );
			LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + realUrl.getQuery() );
			LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + realUrl.getProtocol() );
			LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + realUrl.getPort() );
		}
		List<RegexMatch> list = new ArrayList<RegexMatch>( 10 );
		int n = RegexUtil.findAll( buffer, StringDecoder.xorDecode(""), list );
		if( n == 0 ) return buffer;
		// The extra 1024 characters of capacity leave room for resolved URLs, which replace
		// shorter relative ones.
		StringBuffer sb = new StringBuffer( buffer.length() + 1024 );
		int start = 0;
		String curl;
		String relativeUrl;
		String fullUrl;
		int diff;		
		for ( int i = 0; i < list.size(); i++ ) {
			sb.append( buffer.substring( start, list.get(i).getStart() ) );
			curl = list.get(i).getText();
			if( curl.indexOf(StringDecoder.xorDecode("")) > 0 ) {
				// It is already full URL, so just use it
				sb.append( buffer.substring( list.get(i).getStart(), list.get(i).getEnd() ) );
				start = list.get(i).getEnd();
			}
			else {
				relativeUrl = CommonUtil.removeMatchingPrefix( StringDecoder.xorDecode(""), curl );
				fullUrl = resolveUrl( realUrl, relativeUrl );
				// diff is the length of the stripped prefix. For example, a 12-character match
				// whose relative part is 8 characters keeps its first 4 characters, followed by
				// the resolved URL.
				diff = curl.length() - relativeUrl.length();
				sb.append( buffer.substring( list.get(i).getStart(), list.get(i).getStart()+diff ) );
				sb.append( fullUrl );
				start = list.get(i).getEnd();
			}
		}
		// Appends the text after the last match, or the whole buffer when start is still 0.
		sb.append( buffer.substring(start) );
		return sb.toString();
	}
	
	/**
	 * Logs the results of removeMatchingPrefix, the parts of a URL, resolveUrl and a one-hour
	 * getCachedContent. Its own instance also empties the data folder.
	 */
	public static void main(String[] args) {
		String test = StringDecoder.xorDecode("");
		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + CommonUtil.removeMatchingPrefix( test, StringDecoder.xorDecode("") ) + StringDecoder.xorDecode("") );
		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + CommonUtil.removeMatchingPrefix( test, StringDecoder.xorDecode("") ) + StringDecoder.xorDecode("") );
		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + CommonUtil.removeMatchingPrefix( test, StringDecoder.xorDecode("") ) + StringDecoder.xorDecode("") );
		try {
			URL url = new URL( StringDecoder.xorDecode("") );
			LoggingFW.log( 10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + url.getFile() );
			LoggingFW.log( 10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + url.getHost() );
			LoggingFW.log( 10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + url.getPath() );
			LoggingFW.log( 10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + url.getQuery() );
			LoggingFW.log( 10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + url.getProtocol() );
			LoggingFW.log( 10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + url.getPort() );
			UrlContentCache urlCache = new UrlContentCache();
			LoggingFW.log( 10000, StringDecoder.xorDecode(""), urlCache.resolveUrl( url, StringDecoder.xorDecode("") ) );
			LoggingFW.log( 10000, StringDecoder.xorDecode(""), urlCache.resolveUrl( url, StringDecoder.xorDecode("") ) );
			LoggingFW.log( 10000, StringDecoder.xorDecode(""), urlCache.resolveUrl( url, StringDecoder.xorDecode("") ) );
			LoggingFW.log( 10000, StringDecoder.xorDecode(""), urlCache.resolveUrl( url, "" ) );
			LoggingFW.log( 20000, StringDecoder.xorDecode(""), urlCache.getCachedContent(StringDecoder.xorDecode(""), 1) );
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	private UrlContentCache() {
		File dir = new File( dataDirectory );
		// Creates the folder first, so clearCache gets a listing of an existing directory.
		if( ! dir.exists() ) dir.mkdirs();
		clearCache();
	}
	
	/**
	 * Builds the protocol and host, plus the port only when the URL names one, since getPort
	 * returns -1 otherwise. A target that passes the leading check is appended directly; otherwise
	 * it is resolved against the directory of the URL's path.
	 */
	private String resolveUrl( URL url, String target ) {
		StringBuffer buf = new StringBuffer( 512 );
		buf.append( url.getProtocol() ).append( StringDecoder.xorDecode("") );
		buf.append( url.getHost() );
		if( url.getPort() > 0 ) {
			buf.append( StringDecoder.xorDecode("") ).append( url.getPort() );
		}
		if( target.startsWith("") ) {
			buf.append( target );
			return buf.toString();
		}
		String path = url.getPath();
		if( path != null  && path.length() > 0 ) {
			// With path /a/b/page.html, pos is 4: target img.png gives /a/b/img.png, and an empty
			// target gives /a/b with no trailing slash. A last slash at index 0, or none at all,
			// makes the target follow the host without any path directory.
			int pos = path.lastIndexOf( '/' );
			if( pos > 0 ) {
				if( target.length() > 0 ) {
					buf.append( path.substring( 0,pos+1) ).append( target );
				}
				else {
					buf.append( path.substring( 0,pos ) );
				}
			}
			else {
				buf.append( "" );
				buf.append( target );
			}
		}
		return buf.toString();
	}
	
	private void clearCache() {
		File dir = new File(dataDirectory);
		File files[] = dir.listFiles();
		for ( int i = 0; i < files.length; i++ ) {
			files[i].delete();
		}
	}
	
	/**
	 * The expiry time comes from the leading digits of the stored file name. An expired entry, an
	 * unparsable name or a read failure clears fileName, so the content is fetched again.
	 */
	public String getCachedContent( String url, int lifeInHours ) { 
		String fileName = cache.get( url ); 
		long expiryStamp;
		if( fileName != null ) {
			try {
				expiryStamp = CommonUtil.parseLeadingLong( fileName );
				if( expiryStamp >= System.currentTimeMillis() ) {
					return CommonUtil.readFile( new File( dataDirectory + fileName ) );
				}
				else {
					fileName = null;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(	40000, this, e.getMessage(), e );
				fileName = null;
			} catch (IOException e) {
				LoggingFW.log(	40000, this, e.getMessage(), e );
				fileName = null;
			}
		}
		if( fileName == null ) {
			try {
				String buffer = CommonUtil.fetchUrl(url); 
				// For example, lifeInHours 2 adds 7,200,000 ms. A value of 0 makes the file expire
				// at once, so the next call fetches again.
				expiryStamp = System.currentTimeMillis() + 3600000L * lifeInHours;
				// Name the file after its expiry timestamp
				fileName = expiryStamp + StringDecoder.xorDecode("");
				// Replace relative URLs with full URLs
				buffer = expandIncludes( url, buffer );
				CommonUtil.writeText( new File( dataDirectory + fileName), buffer );
				cache.put( url, fileName );
				return buffer;
			} catch (VelroniaException e) {
				// A fetch failure returns a message built from the exception text instead of
				// throwing, and nothing is cached for that URL.
				return StringDecoder.xorDecode("") + e.getMessage(); 
			}
		}
		return StringDecoder.xorDecode("");
	}

	public static UrlContentCache getInstance() {
		if( instance == null ) {
			instance = new UrlContentCache();
		}
		return instance;
	}
}
