/*
 * Adds a link title, URL, prefix and suffix to the site context, and builds several link strings
 * from decoded pieces, the folder and, for most of them, the latest version from the ServerConfig
 * singleton. Each build method asks the singleton again on every call, so the version in a result
 * can differ between calls.
 */
package com.velronia.sradef.site;

import com.velronia.sradef.settings.ServerConfig;

import strings.StringDecoder;

/*
 * This class stores link information; i.e., URL, Title, etc.
 */
public class SiteLinks extends SiteContext {
	protected String title;
	protected String url;
	/**
	 * Starts as an empty string so buildSuffixedUrl works before setSuffix is called; title, url
	 * and prefix start null.
	 */
	protected String suffix = "";
	protected String prefix;

	public String getTitle() {
		return title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String buildFullUrl() {
		return new StringBuilder().append(StringDecoder.decode("")).append(ServerConfig.getInstance().getLastVersion()).append(StringDecoder.decode("")).append(folder).append(StringDecoder.decode("")).append(StringDecoder.decode("")).toString();
	}

	public String buildShortUrl() {
		return new StringBuilder().append(StringDecoder.decode("")).append(ServerConfig.getInstance().getLastVersion()).append(StringDecoder.decode("")).append(folder).append(StringDecoder.decode("")).toString();
	}

	public String buildRepeatedUrl() {
		return new StringBuilder().append(StringDecoder.decode("")).append(ServerConfig.getInstance().getLastVersion()).append(StringDecoder.decode("")).append(folder).append(StringDecoder.decode("")).append(folder).append(StringDecoder.decode("")).toString();
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getUrl() {
		return url;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String buildSuffixedUrl() {
		// Unlike the other builders this one does not use the server version; it places the suffix
		// between two copies of the folder.
		return new StringBuilder().append(StringDecoder.decode("")).append(folder).append(StringDecoder.decode("")).append(suffix).append(StringDecoder.decode("")).append(folder).append(StringDecoder.decode("")).toString();
	}
	
	public String buildPrefixedUrl() {
		return new StringBuilder().append(StringDecoder.decode("")).append(ServerConfig.getInstance().getLastVersion()).append(StringDecoder.decode("")).append(folder).append(StringDecoder.decode("")).append(folder).append(StringDecoder.decode("")).toString();
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
