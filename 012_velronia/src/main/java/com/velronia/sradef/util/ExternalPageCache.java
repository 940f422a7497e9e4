package com.velronia.sradef.util;

import com.velronia.commons.ant.NetworkUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>This class keeps a local cache of URLs that are fetched from a remote server. The cached pages are stored in
 * files; a hash-table maps each URL to its cache file.
 */
public final class ExternalPageCache  {

	private static ExternalPageCache instance = null;
	/**
	 * The data folder is joined without a separator, so it must end with one.
	 */
	private static final String cacheDir = StaticConfig.getInstance().getDataFolder() + "ExternalWebCache/";
	private Hashtable cachedFiles = new Hashtable(11);

	private ExternalPageCache() {
		// cache folder
        File f = new File(cacheDir);
        if (!f.exists())
            f.mkdirs();

        // The URL map always starts empty, so files left by an earlier run can never be found and
        // are deleted.
        clearCacheFolder();
	}

	/**
	 * Fetch a remote page; cache it and pass it back to the client.
	 * @param urlStr URL to fetch
	 * @param cacheTime cache the page for this number of hours
	 * @return the content of the requested URL.
	 */
	public String getPage(String urlStr, int cacheTime) {

		// If the file has already been cached, grab it from cache.
		String cacheFile = (String) cachedFiles.get(urlStr);

		// check the validity of the cache to determine if the cache may be used.
		if (cacheFile != null) {
			try {
				// The file name is the expiry time in milliseconds plus ".html", and this reads
				// that number back.
				long cacheLife = TGlob.extractLong(cacheFile);
				long now = System.currentTimeMillis();
				
				// The cache is valid
				if (cacheLife >= now) {
					String s = TGlob.getFileContents(cacheDir + cacheFile);
					return s;
				}

				//  This cache is stale 
				cacheFile = null;				
			} catch (VelroniaException se) {
				// A read error counts as a miss, so the page is fetched again.
				cacheFile = null;				
				LoggingFW.log(40000, this, se.getMessage(), se);
			} catch (IOException ie) {
				cacheFile = null;				
				LoggingFW.log(40000, this, ie.getMessage(), ie);
			}
		}

		if (cacheFile == null) {
			try {
				// Read data from the URL
				String str = TGlob.fetchUrl(urlStr);
				// The long literal keeps the hours-to-milliseconds product from overflowing int,
				// which would happen above 596 hours. Example: 2 hours gives now + 7,200,000 ms.
				long cacheLife = System.currentTimeMillis() + 3600000l * cacheTime;
				cacheFile = cacheLife + ".html";

				// Write to cache
				str = rewriteLinks(urlStr, str);
				File f = new File(cacheDir + cacheFile);
				TGlob.saveToFile(f, str);

				// Keep the reference
				cachedFiles.put(urlStr, cacheFile);
				return str;
				
			} catch (VelroniaException se) {
				// Fetch errors come back as text starting "Error: " and are not cached.
				return "Error: " + se.getMessage();
			}

		}
		return "Error: Could not fetch data from the target server. ";
	}

	/**
	 * Finds all "src" and "href" attributes and turns relative links into absolute ones based on the given URL.
	 **/
	private String rewriteLinks(String url, String html) {
		
		URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return html;
		}
		
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, "File: " + u.getFile());
			LoggingFW.log(10000, this, "Host: " + u.getHost());
			LoggingFW.log(10000, this, "Path: " + u.getPath());
			LoggingFW.log(10000, this, "Query: " + u.getQuery());
			LoggingFW.log(10000, this, "Protocol: " + u.getProtocol());
			LoggingFW.log(10000, this, "Port: " + u.getPort());
		}
		
		List matches = new ArrayList(10);
		int count = NetworkUtils.findAllMatches(html, "(\\bhref[\\s]*=[\\s]*['\"]?[^>'\" ]*)|(\\bsrc[\\s]*=[\\s]*['\"]?[^>'\" ]*)", matches);
		if (count == 0)
			return html;
		
		StringBuffer sb = new StringBuffer(html.length() + 1024);
		URL anURL = u;
		int last = 0;
		
		for (int i = 0; i < matches.size(); i++) {
			// Copies the text between the previous match and this one unchanged.
			sb.append(html.substring(last, ((RegexMatch) matches.get(i)).getStart()));

			String aMatch = ((RegexMatch) matches.get(i)).getText();

			// Check to see if aMatch is a fully qualified URL
			if (aMatch.indexOf("://") > 0) {
				sb.append(html.substring(((RegexMatch) matches.get(i)).getStart(), ((RegexMatch) matches.get(i)).getEnd()));
				last = ((RegexMatch) matches.get(i)).getEnd();
			} else {
				String url1 = RegexUtil.stripPattern(aMatch, "(src[\\s]*=[\\s]*['\"]?)|(href[\\s]*=[\\s]*['\"]?)");

				String url2 = url1;				
				URL base = anURL;
				StringBuffer sb2 = new StringBuffer(512);
				sb2.append(base.getProtocol()).append("://");
				sb2.append(base.getHost());
				// getPort() is -1 when the URL has no explicit port, so a port is added only when
				// one was given.
				if (base.getPort() > 0)
					sb2.append(":").append(base.getPort());

				// A value starting with "/" resolves against the host. Anything else resolves
				// against the base path's folder: "/a/b.html" with "c.png" gives "/a/c.png", and
				// with an empty value gives "/a". A path like "/x.html" gives "/" plus the value.
				// With an empty path only the scheme and host remain.
				if (url2.startsWith("/")) {
					sb2.append(url2);
				} else {
					String path = base.getPath();
					if (path != null && path.length() > 0) {
						int j = path.lastIndexOf('/');

						if (j > 0) {
							if (url2.length() > 0)
								sb2.append(path.substring(0, j + 1)).append(url2);
							else
								sb2.append(path.substring(0, j));
						} else {
							sb2.append("/");
							sb2.append(url2);
						}
					}
				}

				String url3 = sb2.toString();
				// keep the attribute prefix and append the absolute URL
                int j = aMatch.length() - url1.length();
                sb.append(html.substring(((RegexMatch) matches.get(i)).getStart(), ((RegexMatch) matches.get(i)).getStart() + j));
                sb.append(url3);
                last = ((RegexMatch) matches.get(i)).getEnd();
			}
		}
		
		sb.append(html.substring(last));
		return sb.toString();
	}

	/**
	 * See if the instance already exists, return it. If not, create it and return it.
	 * @return the singleton instance of this class.
	 */
	public static ExternalPageCache getInstance() {
		if (instance == null)
			instance = new ExternalPageCache();

		return instance;
	}

    private static void clearCacheFolder() {
        File inDirectory = new File(cacheDir);
        File aFiles[] = inDirectory.listFiles();
        for (int i = 0; i < aFiles.length; i++)
            aFiles[i].delete();
    }

}
