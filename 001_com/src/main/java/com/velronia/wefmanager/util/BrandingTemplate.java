/*
 * Loads a custom branding HTML template from a URL configured in Brander, caches it as a file in
 * the branding folder, and splits it into a prefix, a header, a footer and a tail by searching for
 * marker strings. The single instance is created on first request, and its constructor runs the
 * load; reload deletes the cache file and loads again. Searches run on lowerContent, and the
 * indexes found there are used to cut content, so the two fields are always set and cleared
 * together. Problems from downloading are gathered in a buffer and returned by getLoadErrors.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.html.HtmlRewriter;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.bean.LicBean;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import unnamed.StringDecoder;

public class BrandingTemplate {

	/**
	 * Lowercased because every search runs on lowerContent; getFooterSection, getTail and
	 * hasRequiredMarkers all use it.
	 */
	private final static String endMarker = StringDecoder.decode("").toLowerCase();
	
	private String content = null;
	
	private String lowerContent = null;
	
	private static BrandingTemplate instance = null;
	
	/**
	 * Null when the last load reported nothing.
	 */
	private String loadErrors = null;
	
	/**
	 * Not synchronized; the first call builds the instance, which loads and may download the
	 * template.
	 */
	public static BrandingTemplate getInstance() {
		if (instance== null)
			instance =  new BrandingTemplate();
		return instance;
	}
	
	private BrandingTemplate() {
		StringBuffer errors = new StringBuffer(512);
		loadContent(errors);
		if (errors.length() > 0) {
			loadErrors = errors.toString();
		}
		else
			loadErrors = null;
	}
	
	public void reload() {
		// Deleting the cache file makes loadContent download again, because it only downloads when
		// the file is missing or expired; if that fails, content stays null and every getter
		// returns "".
		getCacheFile().delete();
		content = null;
		lowerContent = null;
		StringBuffer errors = new StringBuffer();
		loadContent(errors);
		if (errors.length() > 0) {
			loadErrors = errors.toString();
		}
		else
			loadErrors = null;
	}
	
	public boolean isEnabled() {
		// A license type of 2 still loads content in loadContent, but the template is not reported
		// as enabled below type 3.
		if (LicBean.getInstance().getLicType() < 3)
			return false;
		if (content == null || content.length() == 0)
			return false;
		return true;
	}
	
	public String getPrefix() {
		if (content == null || content.length() == 0)
			return "";
		int begin = lowerContent.indexOf(StringDecoder.decode(""));
		// The test is > 0, so a marker at position 0 or no marker at all both give an empty
		// prefix.
		if (begin > 0)
			return content.substring(0, begin);
		return "";
	}
	
	public String getHeaderSection() {
		if (content == null || content.length() == 0)
			return "";
		
		int headBegin = lowerContent.indexOf(StringDecoder.decode(""));
		// Up to four end markers are tried in order, and the first one found wins.
		int headEnd = lowerContent.indexOf(StringDecoder.decode(""));
		if (headEnd == -1)
			headEnd = lowerContent.indexOf(StringDecoder.decode(""));
		if (headEnd == -1)
			headEnd = lowerContent.indexOf(StringDecoder.decode(""));
		if (headEnd == -1)
			headEnd = lowerContent.indexOf(StringDecoder.decode(""));
		
		// The returned header includes the start marker and stops just before the end marker.
		if (headBegin >=0 && headEnd > headBegin)
			return content.substring(headBegin, headEnd);
		LoggingFW.log(40000, this, StringDecoder.decode(""));
		return "";
	}
	
	public String getFooterSection() {
		if (content == null || content.length() == 0)
			return "";
		
		// The start is the first of four alternative markers that is found.
		int fileSectionBeings = lowerContent.indexOf(StringDecoder.decode(""));
		if (fileSectionBeings == -1)
			fileSectionBeings = lowerContent.indexOf(StringDecoder.decode(""));
		if (fileSectionBeings == -1)
			fileSectionBeings = lowerContent.indexOf(StringDecoder.decode(""));
		if (fileSectionBeings == -1)
			fileSectionBeings = lowerContent.indexOf(StringDecoder.decode(""));
		
		int fileSectionEnds = lowerContent.indexOf(endMarker);
		
		// The returned text starts 5 characters after the found start marker and ends just before
		// endMarker.
		if (fileSectionBeings >=0 && fileSectionEnds > fileSectionBeings + StringDecoder.decode("").length())
			return content.substring(fileSectionBeings+5, fileSectionEnds);
		LoggingFW.log(30000, this, StringDecoder.decode("") + fileSectionBeings+ StringDecoder.decode("") + fileSectionEnds);
		
		return "";
	}
	
	public String getTail() {
		if (content == null || content.length() == 0)
			return "";
		int index = lowerContent.indexOf(endMarker);
		// The tail is everything after endMarker, or "" if endMarker is absent.
		if (index >=0)
			return content.substring(index + endMarker.length());
		return "";
	}
	
	private void loadContent(StringBuffer errors) {
		
		// Below type 2, content stays null, so every getter returns "".
		if (LicBean.getInstance().getLicType() < 2)
			return;
		
		
		String url = Brander.getInstance().getCustomTemplateUrl();
		if (url.trim().length() == 0)
			return;
		
		File cacheFile = getCacheFile();
		// A new download happens when there is no cache file, or when the config flag is on, the
		// file exists and its lastModified value is below 86,400,000 (1000*60*60*24).
		boolean expired = AppConfig.getInstance().getBooleanValue("")
				&& cacheFile.exists()
				&& cacheFile.lastModified() < (1000 * 60 * 60 * 24);
		
		if (cacheFile.exists() == false || expired) {
			if (url.length() > 0)
				downloadTemplate(url, errors);
		}
		
		// A failed download writes nothing, so an existing older cache file is still read here.
		if (cacheFile.exists())
			try {
				content = FileUtil.readFile(getCacheFile());
				lowerContent = content.toLowerCase();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")
						+ e.getMessage());
			}
	}
	
	/**
	 * Returns true only when the fetched text is non-empty, passes the marker check unless it was
	 * skipped, and has been written to the cache with its URLs rewritten.
	 */
	private boolean downloadTemplate(String url, StringBuffer loadErrors) {
		boolean checkContent = true;
		
		try {
			// A decoded suffix on the URL is removed, and it turns off the marker check.
			if (url.endsWith(StringDecoder.decode(""))) {
				url = url.substring(0, url.length() - StringDecoder.decode("").length());
				checkContent = false;
			}
			
			// The URL is parsed before the fetch, so a malformed URL fails with
			// MalformedURLException before any content is requested.
			URL obUrl = new URL(url);
			
			String content = FileUtil.fetchContent(url);
			
			if (content == null || content.length() == 0) {
				if (loadErrors != null)
					loadErrors.append(StringDecoder.decode("") + url +  StringDecoder.decode(""));
				return false;
			}
			
			if (checkContent && hasRequiredMarkers(content) == false) {
				if (loadErrors != null)
					loadErrors.append(StringDecoder.decode(""));
				return false;
			}
			
			HtmlRewriter rewriter = new HtmlRewriter();
			String updatedContent = rewriter.rewriteUrls(obUrl, url, content);
			
			FileUtil.writeFile(getCacheFile(), updatedContent);
			
			return true;
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + url + StringDecoder.decode("") + e.getMessage());
			if (loadErrors != null)
				loadErrors.append(StringDecoder.decode("") + url +  StringDecoder.decode(""));
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + url);
			if (loadErrors != null)
				loadErrors.append(StringDecoder.decode("") + url +  StringDecoder.decode("") + e);
		}
		return false;
	}
	
	
	/**
	 * All four markers are checked without stopping early, so each missing one gets its own log
	 * entry.
	 */
	private boolean hasRequiredMarkers(String content) {
		content = content.toLowerCase();
		boolean b = true;
		
		int index = -1;
		index = content.indexOf(StringDecoder.decode(""));
		if (index == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			b = false;
		}
		index = content.indexOf(StringDecoder.decode(""));
		if (index == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			b = false;
		}
		
		index = content.indexOf(StringDecoder.decode(""));
		if (index == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			b = false;
		}		
		index = content.indexOf(endMarker);
		if (index == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			b = false;
		}
		
		return b;
	}
	
	public String getLoadErrors() {
		return loadErrors;
	}
	
	/**
	 * The cache path is worked out again on each call from Brander's current branding folder.
	 */
	private File getCacheFile() {
		return new File(Brander.getInstance().getBrandingFolder(), StringDecoder.decode(""));
	}
	
	public String readBrandingFile() {
		// The file sits in a subfolder of the branding folder; its text is wrapped between two
		// decoded strings, and "" is returned if the file is missing or cannot be read.
		File f = new File(Brander.getInstance().getBrandingFolder().getAbsolutePath()
				+ FileUtil.FILE_SEPARATOR + StringDecoder.decode(""), StringDecoder.decode(""));
		if (f.exists() == false)
			return "";
		
		try {
			String content = FileUtil.readFile(f);
			return StringDecoder.decode("") + content + StringDecoder.decode("") ;			
		} catch (IOException e) {
			return ""; // Error in reading content
		}
	}
}
