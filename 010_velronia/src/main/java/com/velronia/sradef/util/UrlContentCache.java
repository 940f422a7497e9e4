/*
 * Fetches web pages and keeps them for a chosen number of hours in files under the configured data
 * folder. fetchCached maps each URL to a file whose name starts with its expiry time in
 * milliseconds, serves that file until the time passes, then downloads again. Downloaded text
 * passes through rewriteUrls, which finds link matches with a regex and replaces each with an
 * absolute URL built by resolveUrl from the source page. Building the instance empties the data
 * folder, removing files left by earlier runs. main is a manual harness that logs URL parts and
 * sample results.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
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
	
	/**
	 * Maps each fetched URL to its saved file name; it lives only in memory and starts empty on
	 * each run.
	 */
	private Hashtable<String, String> cache = new Hashtable<String, String>(11);
	/**
	 * Computed once at class load from StaticConfig; file names are concatenated directly onto it.
	 */
	private static final String dataFolder = StaticConfig.getInstance().getDataFolder() +  StringDecoder.L(""); //$NON-NLS-1$
	private static UrlContentCache instance = null;
	
	/**
	 * Builds scheme and host, plus the port when the URL carries one explicitly (getPort is -1
	 * otherwise), then appends a path chosen from relativePath.
	 */
	private String resolveUrl(URL baseUrl, String relativePath  ){
		StringBuffer temp = new StringBuffer(512);
		temp.append(baseUrl.getProtocol()).append( StringDecoder.L("")); //$NON-NLS-1$
		temp.append(baseUrl.getHost());
		if( baseUrl.getPort() > 0)
			temp.append(StringDecoder.L("")) //$NON-NLS-1$
				.append(baseUrl.getPort());

		if( relativePath.startsWith(""))
			temp.append(relativePath);
		else{
			// Otherwise the path is taken relative to the base page's directory: for base path
			// /docs/a/page.html posSlash is 7, so img.png becomes /docs/a/img.png and an empty
			// relativePath gives /docs/a.
			String startingPage = baseUrl.getPath();
			if( startingPage != null && startingPage.length() > 0 ){
				int posSlash = startingPage.lastIndexOf('/');
				if( posSlash > 0 ){
					if( relativePath.length() > 0 )
						temp.append(startingPage.substring(0, posSlash+1)).append(relativePath);
					else
						temp.append(startingPage.substring(0, posSlash));
					}
				else {
					// posSlash 0 means the base page sits at the root, so the relative path
					// follows the fixed text appended here.
					temp.append(""); //$NON-NLS-1$
					temp.append(relativePath);
					}
				}
			}

		return temp.toString();
		}

	/**
	 * The folder is created first because clearFolder iterates the result of listFiles directly.
	 */
	private UrlContentCache(){
		File temp = null;
		temp = new File(dataFolder );
		if( temp.exists() == false )
			temp.mkdirs();
		// Deletes leftovers from earlier runs, since the in-memory map that pointed at them starts
		// empty.
		clearFolder();
		}

	/**
	 * Manual check: logs parts of a sample URL, resolveUrl results for several relative paths and
	 * a one-hour fetchCached result; it builds its own instance, so it clears the data folder too.
	 */
	public static void main(String[] args) {
		String testUrl =  StringDecoder.L(""); //$NON-NLS-1$
		LoggingFW.log( 10000, StringDecoder.L(""), StringDecoder.L("") + FileUtil.trimLeading(testUrl, StringDecoder.L("") ) + StringDecoder.L("") ); //$NON-NLS-1$ //$NON-NLS-2$
		LoggingFW.log( 10000, StringDecoder.L(""), StringDecoder.L("") + FileUtil.trimLeading(testUrl, StringDecoder.L("") ) +  StringDecoder.L("") ); //$NON-NLS-1$ //$NON-NLS-2$
		LoggingFW.log( 10000, StringDecoder.L(""), StringDecoder.L("") + FileUtil.trimLeading(testUrl, StringDecoder.L("") ) + StringDecoder.L("") ); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			URL url = new URL( StringDecoder.L("") );  //$NON-NLS-1$
			LoggingFW.log( 10000, StringDecoder.L(""),StringDecoder.L("")+url.getFile());  //$NON-NLS-1$//$NON-NLS-2$
			LoggingFW.log( 10000, StringDecoder.L(""),StringDecoder.L("")+url.getHost());  //$NON-NLS-1$//$NON-NLS-2$
			LoggingFW.log( 10000, StringDecoder.L(""),StringDecoder.L("")+url.getPath());  //$NON-NLS-1$//$NON-NLS-2$
			LoggingFW.log( 10000, StringDecoder.L(""),StringDecoder.L("")+url.getQuery());  //$NON-NLS-1$//$NON-NLS-2$
			LoggingFW.log( 10000, StringDecoder.L(""),StringDecoder.L("")+url.getProtocol());  //$NON-NLS-1$//$NON-NLS-2$
			LoggingFW.log( 10000, StringDecoder.L(""),StringDecoder.L("")+url.getPort());  //$NON-NLS-1$//$NON-NLS-2$
			
			UrlContentCache uc = new UrlContentCache();
			LoggingFW.log( 10000, StringDecoder.L(""),uc.resolveUrl(url, StringDecoder.L("")));  //$NON-NLS-1$
			LoggingFW.log( 10000, StringDecoder.L(""),uc.resolveUrl(url, StringDecoder.L(""))); //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log( 10000, StringDecoder.L(""),uc.resolveUrl(url, StringDecoder.L(""))); //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log( 10000, StringDecoder.L(""),uc.resolveUrl(url, ""));		 //$NON-NLS-1$
			
			String html = uc.fetchCached( StringDecoder.L(""), 1); //$NON-NLS-1$
			LoggingFW.log( 20000, StringDecoder.L(""), html); //$NON-NLS-1$
			} 
		catch (MalformedURLException e) { 	e.printStackTrace();	}
		}

	/**
	 * File.delete removes plain files and empty folders only, so a non-empty subfolder stays.
	 */
	private void clearFolder(){
		File folder = new File( dataFolder );
		File[] list = folder.listFiles(); // It is possible to filter the list of files & folders contained in the folder
		for ( int i = 0; i < list.length; i++){
			list[i].delete();
			}
		}

	/**
	 * Splices resolved URLs into the content; text between matches is copied verbatim, so output
	 * differs from input only at rewritten matches. Each copy starts where the previous match
	 * ended, so matches must come back in order and without overlap.
	 */
	private String rewriteUrls( final String sourceUrl, String content  ){
			URL url = null;
			try {
				url = new URL( sourceUrl );
			} catch (MalformedURLException e1) {
				// An unparsable source URL leaves the content untouched rather than failing the
				// fetch.
				LoggingFW.log(40000, this, e1.getMessage(),e1);
				return content;
				}
			if( LoggingFW.isDebugEnabled(this)){
				// Only if debugging is on...
				LoggingFW.log(10000, this,  StringDecoder.L("") + url.getFile()); //$NON-NLS-1$
				LoggingFW.log(10000, this,  StringDecoder.L("") + url.getHost());  //$NON-NLS-1$
				LoggingFW.log(10000, this,  StringDecoder.L("") + url.getPath());  //$NON-NLS-1$
				LoggingFW.log(10000, this,  StringDecoder.L("") + url.getQuery());  //$NON-NLS-1$
				LoggingFW.log(10000, this,  StringDecoder.L("") +  url.getProtocol());  //$NON-NLS-1$
				LoggingFW.log(10000, this,  StringDecoder.L("") + url.getPort());  //$NON-NLS-1$
				}
			String pattern = StringDecoder.L(""); //$NON-NLS-1$
			List<RegexMatch> resultsList = new ArrayList<RegexMatch>(10);
			int nFound = RegexUtils.findAll(content, pattern, resultsList);
			if( nFound == 0 )
				return content;
			// The extra 1024 characters of capacity leave room for links growing when made
			// absolute.
			StringBuffer newContent = new StringBuffer( content.length()+1024);
			int nCopySourceStart = 0;
			for( int i=0; i<resultsList.size(); i++ ){
				newContent.append(content.substring(nCopySourceStart,((RegexMatch)resultsList.get(i)).getStart()));				
				String href = ((RegexMatch)resultsList.get(i)).getText();
				if( href.indexOf(StringDecoder.L("")) > 0 ){ // copied unchanged
					newContent.append(content.substring(((RegexMatch)resultsList.get(i)).getStart(),((RegexMatch)resultsList.get(i)).getEnd()));
					nCopySourceStart = ((RegexMatch)resultsList.get(i)).getEnd();
					continue;
					}
				String trimmedHref = FileUtil.trimLeading( StringDecoder.L(""), href ); //$NON-NLS-1$
				String newHref = this.resolveUrl(url, trimmedHref );
				// The match minus its leading text is resolved; nAdjustment counts the removed
				// characters, which are copied from the original so that prefix survives. For a
				// 14-character match whose trimmed form has 6, the first 8 characters stay and the
				// resolved URL replaces the rest.
				int nAdjustment = href.length() - trimmedHref.length();
				String replacedPart = content.substring(((RegexMatch)resultsList.get(i)).getStart(), ((RegexMatch)resultsList.get(i)).getStart()+nAdjustment);
				newContent.append(replacedPart).append(newHref);
				nCopySourceStart = ((RegexMatch)resultsList.get(i)).getEnd();
				}
			// Copies the tail after the last match.
			newContent.append(content.substring(nCopySourceStart));
			return newContent.toString();		
	}

	
	/**
	 * Lazily creates the singleton; that first creation also clears the data folder.
	 */
	public static UrlContentCache getInstance(){
		if( instance == null )			instance = new UrlContentCache();
		return instance;
		}
	
	
	/**
	 * Returns saved content while its expiry has not passed; otherwise downloads, rewrites, saves
	 * and records it for nHours. A download failure returns a fixed prefix plus the exception
	 * message and is not recorded, so the next call tries again.
	 */
	public String fetchCached( final String urlToFetch, int nHours  ){
		String content = null;
		
		String contentFile = cache.get(urlToFetch);
		if( contentFile != null ){
			try {
				// The stored file name is parsed back into the expiry time; the name is the only
				// timing data the cache keeps.
				long lTime = FileUtil.parseLong(contentFile);
				if( lTime >= System.currentTimeMillis() ){
					content = FileUtil.readFile(dataFolder + contentFile);
					}
			} catch (VelroniaException e) { LoggingFW.log( 40000,  this, e.getMessage(), e ); content = null;
			} catch (IOException e) { LoggingFW.log( 40000,  this, e.getMessage(), e ); content = null; }
			}
		
		
		if( content == null ){
			try {
				content = FileUtil.readUrl(urlToFetch);
				// 60L forces long arithmetic so the product cannot overflow int: nHours 1 gives
				// now plus 3,600,000 ms, while nHours 0 makes the entry stale once the clock moves
				// on.
				long lTime = System.currentTimeMillis() + (nHours * 60L * 60 * 1000);
				String savedName = lTime +  StringDecoder.L(""); //$NON-NLS-1$
				content = this.rewriteUrls(urlToFetch, content);
				File out = new File( dataFolder + savedName );
				FileUtil.writeFile(out, content);
				// An exception before this put leaves any earlier mapping for the URL in place.
				cache.put(urlToFetch, savedName);
			} catch (VelroniaException e) {
				content = StringDecoder.L("") + e.getMessage(); //$NON-NLS-1$
			}
			}
		
		return content;
		}
	}
