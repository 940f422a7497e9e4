package com.velronia.wefmanager.auth;

import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.FileUtils;
import com.velronia.util.html.HtmlRewriter;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.branding.BrandingSettings;
import com.velronia.wefmanager.branding.LicenseLimits;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Singleton that keeps a local cache of the HTML fetched from the configured
 * template URL and returns parts of it.
 */
public class LicenseDataCache {

	private String content;
	private String rawText = null;

	private static LicenseDataCache instance = null;

	private static final String endMarker = StringDecoder.decrypt("").toLowerCase();
	private String lowerText = null;

	/**
	 * Returns true if the license level allows it and the cached file has data
	 */
	public boolean hasData() {
		if (LicenseLimits.getInstance().getLevel() >= 3) {
			if (rawText != null && rawText.length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the local cache file where we store the fetched HTML.
	 */
	private File getCacheFile() {
		return new File(BrandingSettings.getInstance().getDataDirectory(),
				StringDecoder.decrypt(""));
	}

	public String getEntry() {
		if (rawText == null || rawText.length() == 0) {
			return "";
		}
		
		int startPos = lowerText.indexOf(StringDecoder.decrypt(""));
		if (startPos == -1) {
			startPos = lowerText.indexOf(StringDecoder.decrypt(""));
		}
		if (startPos == -1) {
			startPos = lowerText.indexOf(StringDecoder.decrypt(""));
		}
		if (startPos == -1) {
			startPos = lowerText.indexOf(StringDecoder.decrypt(""));
		}
		int endPos = lowerText.indexOf(endMarker);
		if (startPos >= 0 && endPos > startPos + StringDecoder.decrypt("").length()) {
			return rawText.substring(startPos + 5, endPos);
		} else {
			LoggingFW.log(30000, this,
					new StringBuilder(StringDecoder.decrypt(""))
							.append(startPos).append(StringDecoder.decrypt("")).append(endPos).toString());
			return "";
		}
	}

	public String getSuffix() {
		if (rawText == null || rawText.length() == 0) {
			return "";
		}
		
		int endPos = lowerText.indexOf(endMarker);
		if (endPos >= 0) {
			return rawText.substring(endPos + endMarker.length());
		} else {
			return "";
		}
	}

	public void refresh() {
		getCacheFile().delete();
		rawText = null;
		lowerText = null;		
		StringBuffer log;
		loadText(log = new StringBuffer());
		if (log.length() > 0) {
			content = log.toString();
		} else {
			content = null;
		}
	}

	/**
	 * This method checks if the specified HTML text contains all the markers
	 * we need, including the end marker.
	 */
	private boolean hasRequiredMarkers(String text) {
		boolean ok = true;
		text = text.toLowerCase();
		
		final int anchor1 = text.indexOf(StringDecoder.decrypt(""));
		if (anchor1 == -1) {
			LoggingFW.log(40000, this, StringDecoder.decrypt(""));
				ok = false;
		}
		final int anchor2 = text.indexOf(StringDecoder.decrypt(""));
		if (anchor2 == -1) {
			LoggingFW.log(40000, this, StringDecoder.decrypt(""));
			ok = false;
		}
		final int anchor3 = text.indexOf(StringDecoder.decrypt(""));
		if (anchor3 == -1) {
			LoggingFW.log(40000, this, StringDecoder.decrypt(""));
			ok = false;
		}
		final int anchor4 = text.indexOf(endMarker);
		if (anchor4 == -1) {
			LoggingFW.log(40000, this, StringDecoder.decrypt(""));
			ok = false;
		}
		return ok;
	}

	/**
	 * Constructor marked as private as we do not want to instantiate this
	 * object. Intent is to use the singleton concept instead.
	 */
	private LicenseDataCache() {
		content = null;
		StringBuffer log;
		loadText(log = new StringBuffer(512));
		if (log.length() > 0) {
			content = log.toString();
		} else {
			content = null;
		}
	}

	private boolean download(String siteUrl, StringBuffer err) {
		boolean doCacheCheck = true;
		try {
			if (siteUrl.endsWith(StringDecoder.decrypt(""))) {
				siteUrl = siteUrl.substring(0, siteUrl.length()
						- StringDecoder.decrypt("").length());
				doCacheCheck = false;
			}

			URL url = new URL(siteUrl);			
			String content = new com.velronia.http.client.HttpClient(30000).getText(siteUrl);
			if (content != null && content.length() > 0) {
				if (doCacheCheck && !hasRequiredMarkers(content)) {
					if (err != null) {
						err.append(StringDecoder.decrypt(""));
					}
					return false;
				} else {
					String rewrittenContent = new HtmlRewriter().rewriteLinks(
							url, siteUrl, content);
					FileUtils.writeFile(getCacheFile(), rewrittenContent);
					return true;
				}
			} else {
				if (err != null) {
					err.append(new StringBuilder(StringDecoder.decrypt(""))
							.append(siteUrl).append(StringDecoder.decrypt("")).toString());
				}
				return false;
			}
		} catch (ErrorCodeException ex) {
			LoggingFW.log(40000, this,
				new StringBuilder(StringDecoder.decrypt("")).append(siteUrl).append(StringDecoder.decrypt("")).append(
							ex.getMessage()).toString());
			if (err != null) {
				err.append(new StringBuilder(StringDecoder.decrypt("")).append(siteUrl)
						.append(StringDecoder.decrypt("")).toString());
			}
		} catch (MalformedURLException ex) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decrypt("")).append(siteUrl).toString());
			if (err != null) {
				err.append(new StringBuilder(StringDecoder.decrypt("")).append(siteUrl)
						.append(StringDecoder.decrypt("")).append(ex).toString());
			}
		}
		return false;
	}

	public String getRange() {
		if (rawText == null || rawText.length() == 0) {
			return "";
		}
		
		final int startPos = lowerText.indexOf(StringDecoder.decrypt(""));
		int endPos = lowerText.indexOf(StringDecoder.decrypt(""));
		if (endPos == -1) {
			endPos = lowerText.indexOf(StringDecoder.decrypt(""));
		}		
		if (endPos == -1) {
			endPos = lowerText.indexOf(StringDecoder.decrypt(""));
		}
		if (endPos == -1) {
			endPos = lowerText.indexOf(StringDecoder.decrypt(""));
		}
		if (startPos == -1 || endPos <= startPos) {
			LoggingFW.log(40000, this,
					StringDecoder.decrypt(""));
			return "";
		} else {
			return rawText.substring(startPos, endPos);
		}
	}

	private void loadText(StringBuffer log) {

		String siteUrl;

		// Requires license level 2 or higher
		if (LicenseLimits.getInstance().getLevel() < 2) {
			return;
		}

		// Get the URL
		siteUrl = BrandingSettings.getInstance().getCustomTemplateUrl();

		// If the URL has not been defined then do not continue.
		if (siteUrl.trim().length() == 0) {
			return;
		}

		File cacheFile = getCacheFile();

		boolean reload = SettingsRegistry.getInstance().getBoolean("");

		long oldFileThreshold = (long) (1000 * 60 * 60 * 24 * 1);

		// If the cache is older than a day and the setting instructs us to
		// refresh the cache, refresh it now.
		if (reload
				&& cacheFile.exists()
				&& cacheFile.lastModified() < System.currentTimeMillis()
						- oldFileThreshold) {
			reload = true;
		} else {
			reload = false;
		}

		// If the file does not exist or we must refresh, download it again
		if (!cacheFile.exists() || reload) {
			if (siteUrl.length() > 0) {
				download(siteUrl, log);
			}
		}

		// If the file exists, read it now
		if (cacheFile.exists()) {
			try {
				rawText = FileUtils.readText(getCacheFile());
				lowerText = rawText.toLowerCase();
			} catch (IOException ex) {
				LoggingFW.log(40000, this,
						new StringBuilder(StringDecoder.decrypt("")).append(
								ex.getMessage()).toString());
			}
		}
	}

	/**
	 * Reads a file below the data directory and wraps its text
	 */
	public String readLocalCopy() {
		File dataDir = BrandingSettings.getInstance().getDataDirectory();
		File f;
		f = new File(new StringBuilder(String.valueOf(dataDir.getAbsolutePath()))
            .append(FileUtils.SEPARATOR).append(StringDecoder.decrypt("")).toString(),
                StringDecoder.decrypt("") );

		if (f.exists()) {
			try {
				String backupText = FileUtils.readText(f);
				return new StringBuilder(StringDecoder.decrypt("")).append(backupText)
						.append(StringDecoder.decrypt("")).toString();
			} catch (IOException e) {
				// We do nothing and return the empty string
			}
		}
		return "";
	}

	public static LicenseDataCache getInstance() {
		if (instance == null) {
			instance = new LicenseDataCache();
		}
		return instance;
	}

	public String getContent() {
		return content;
	}

	public String getPrefix() {
		if (rawText == null || rawText.length() == 0) {
			return "";
		}
		
		int endPos = lowerText.indexOf(StringDecoder.decrypt(""));
		if (endPos > 0) {
			return rawText.substring(0, endPos);
		} else {
			return "";
		}
	}
}
