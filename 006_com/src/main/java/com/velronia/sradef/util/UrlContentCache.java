/*
 * Fetches the content of a URL, rewrites its relative links into absolute ones, stores the result
 * in a file under a cache folder inside the data folder and serves that file until it expires. The
 * in-memory cacheIndex maps each URL to its file name. The file name begins with the expiry time
 * in milliseconds, which getCachedContent parses back on each lookup. rewriteLinks finds links
 * with a regular expression and passes each one through resolveRelativeUrl. The private
 * constructor creates the cache folder and empties it.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexMatcher;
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
	 * Maps a URL to its cache file name. A URL is added only after a successful fetch and write.
	 */
	private Hashtable<String, String> cacheIndex = new Hashtable<String, String>(11);
	/**
	 * Computed once when the class loads, so later changes to the data folder setting are not
	 * picked up.
	 */
	private static final String cacheFolder = StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("");
	private static UrlContentCache instance = null;
	
	public static UrlContentCache getInstance() {
		if (instance == null)
			instance = new UrlContentCache();
		
		return instance;
	}
	
	// Replaces the relative links in the content with absolute links built from the protocol, host,
	// port and path of the given URL.
	private String rewriteLinks(String url, String content) {
		URL urlObj;
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return content;
		}
		
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + urlObj.getFile());
			LoggingFW.log(10000, this, StringDecoder.decode("") + urlObj.getHost());
			LoggingFW.log(10000, this, StringDecoder.decode("") + urlObj.getPath());
			LoggingFW.log(10000, this, StringDecoder.decode("") + urlObj.getQuery());
			LoggingFW.log(10000, this, StringDecoder.decode("") + urlObj.getProtocol());
			LoggingFW.log(10000, this, StringDecoder.decode("") + urlObj.getPort());
		}
		
		// The loop below copies the text between prev and each match start, so it relies on the
		// matches coming back in order of start without overlaps.
		List links = new ArrayList(10);
		int count = RegexMatcher.findAll(content, StringDecoder.decode(""), links);
		if (count == 0)
			return content;
			
		StringBuffer sb = new StringBuffer(content.length() + 1024);
		int prev = 0, i=0;
		while (i < links.size()) {
			sb.append(content.substring(prev, ((RegexMatch)links.get(i)).getStart()));
			String link = ((RegexMatch)links.get(i)).getText();
			// A link containing the marker at any index after 0 is copied unchanged. A marker at
			// index 0, or no marker, sends the link on to rewriting.
			if (link.indexOf(StringDecoder.decode("")) > 0) {
				sb.append(content.substring(((RegexMatch)links.get(i)).getStart(), ((RegexMatch)links.get(i)).getEnd()));
				prev = ((RegexMatch)links.get(i)).getEnd();
				i++;
				continue;
			}
			String baseUrl = FileUtils.findFirstMatch(StringDecoder.decode(""), link);
			String fullUrl = resolveRelativeUrl(urlObj, baseUrl);
			// The matched text may start with a prefix before the link itself; copy that prefix unchanged
			int delta = link.length() - baseUrl.length();
			// This treats the link as the end of the match. With a match of length 14 and a link
			// of length 8, delta is 6, so the first 6 matched characters are kept and the absolute
			// URL replaces the rest up to the match end.
			sb.append(content.substring(((RegexMatch)links.get(i)).getStart(), ((RegexMatch)links.get(i)).getStart() + delta));
			sb.append(fullUrl);
			prev = ((RegexMatch)links.get(i)).getEnd();
			i++;
		}
		// Appends the text after the last match; without this the content would end at the final
		// link.
		sb.append(content.substring(prev));
		return sb.toString();
	}
	
	/**
	 * Deletes the entries directly inside the cache folder. A non-empty subfolder is not removed,
	 * since File.delete removes only files and empty folders.
	 */
	private void clearCacheDir() {
		File dir = new File(cacheFolder);
		File[] files = dir.listFiles();
		int i = 0;
		while (i < files.length)
			files[i++].delete();
	}
	
	// Builds an absolute URL from the protocol, host and port of the given URL and the link.
	private String resolveRelativeUrl(URL urlObj, String baseUrl) {
		StringBuffer urlTemplate = new StringBuffer(512);
		urlTemplate.append(urlObj.getProtocol()).append(StringDecoder.decode(""));
		urlTemplate.append(urlObj.getHost());
		// getPort returns -1 when the URL names no port, so a port is added only when one was
		// written in the URL.
		if(urlObj.getPort() > 0) {
			urlTemplate.append(StringDecoder.decode("")).append(urlObj.getPort());
		}

		if (baseUrl.startsWith("")) {
			urlTemplate.append(baseUrl);
		} else {
			String path = urlObj.getPath();
			if (path != null && path.length() > 0) {
				// For the path /docs/page.html, index is 5 and the link is appended after /docs/,
				// while an empty link gives /docs. A path whose only slash is at index 0, such as
				// /page.html, takes the else branch. When the URL has no path, only protocol, host
				// and port are returned.
				int index = path.lastIndexOf('/');
				if (index > 0) {
					if (baseUrl.length() > 0) {
						// Keep the path up to and including the last '/' and append the link
						urlTemplate.append(path.substring(0, index + 1)).append(baseUrl);
					} else {
						urlTemplate.append(path.substring(0, index));
					}
				} else {
					urlTemplate.append("");
					urlTemplate.append(baseUrl);
				}
			}
		}
		
		return urlTemplate.toString();
	}
	
	/**
	 * Logs findFirstMatch results, the parts of a fixed URL and several resolveRelativeUrl
	 * results, then fetches through getCachedContent with a one-hour retention. The instance is
	 * built directly rather than through getInstance, so its constructor empties the cache folder
	 * again.
	 */
	public static void main(String[] args) {
		String rootDir = StringDecoder.decode("");
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + FileUtils.findFirstMatch(rootDir, StringDecoder.decode("")) + StringDecoder.decode(""));
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + FileUtils.findFirstMatch(rootDir, StringDecoder.decode("")) + StringDecoder.decode(""));
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + FileUtils.findFirstMatch(rootDir, StringDecoder.decode("")) + StringDecoder.decode(""));

		try {
			URL url = new URL(StringDecoder.decode(""));
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + url.getFile());
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + url.getHost());
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + url.getPath());
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + url.getQuery());
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + url.getProtocol());
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + url.getPort());
			UrlContentCache ucc = new UrlContentCache();
			LoggingFW.log(10000, StringDecoder.decode(""), ucc.resolveRelativeUrl(url, StringDecoder.decode("")));
			LoggingFW.log(10000, StringDecoder.decode(""), ucc.resolveRelativeUrl(url, StringDecoder.decode("")));
			LoggingFW.log(10000, StringDecoder.decode(""), ucc.resolveRelativeUrl(url, StringDecoder.decode("")));
			LoggingFW.log(10000, StringDecoder.decode(""), ucc.resolveRelativeUrl(url, ""));

			LoggingFW.log(20000, StringDecoder.decode(""), ucc.getCachedContent(StringDecoder.decode(""), 1));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A known URL whose file name parses to an expiry that has not yet passed is read from disk.
	 * An expired entry, a parse or read failure, or an unknown URL all lead to a new fetch, which
	 * writes a new file and replaces the index entry. A failed fetch returns a fixed prefix
	 * followed by the exception message and caches nothing.
	 */
	public String getCachedContent(String url, int retainDuration) {
		String fileName = cacheIndex.get(url);
		String data = null;
		if (fileName != null) {
			try {
				long expiry = FileUtils.parseLong(fileName);
				if (expiry >= System.currentTimeMillis()) {
					return FileUtils.readFile(cacheFolder + fileName);
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				data = null;
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				data = null;
			}
		}
		
		if (data == null) {
			try {
				String dataStr = FileUtils.readUrl(url);
				// 3600000 ms is one hour, so retainDuration counts hours: with 2, the expiry is
				// 7,200,000 ms after now. With zero, the entry stays valid only within the same
				// millisecond; with a negative value it has already expired.
				long expiryTime = System.currentTimeMillis() + 3600000L * retainDuration;
				fileName = expiryTime + StringDecoder.decode("");
				// Links are rewritten before writing, so the cached file and the returned text
				// both hold absolute links.
				dataStr = rewriteLinks(url, dataStr);
				FileUtils.writeFile(new File(cacheFolder + fileName), dataStr);
				cacheIndex.put(url, fileName);
				return dataStr;
			} catch (VelroniaException e) {
				return StringDecoder.decode("") + e.getMessage();
			}
		} else {
			return StringDecoder.decode("");
		}
	}

	/**
	 * The folder is created first, so clearCacheDir lists a directory that exists.
	 */
	private UrlContentCache() {
		File directory = new File(cacheFolder);
		if (!directory.exists())
			directory.mkdirs();
		
		// The expiry of cached content is kept in memory only, so after a restart there is no way to know
		// when the stored data expires. Therefore clear all cached files.
		clearCacheDir();
	}
}
