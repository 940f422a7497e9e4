package com.velronia.sradef.menu;

import com.velronia.sradef.config.StaticConfig;

import unnamed.StringDecoder;

public class SiteUrls extends SiteBase {

	protected String suffix;
	protected String prefix = "";
	protected String indexName;
	protected String pageName;

	public String buildFullPath() {
		StringBuilder s = new StringBuilder(
				StringDecoder.decode(""));
		s.append(path);
		s.append(StringDecoder.decode(""));
		s.append(prefix);
		s.append(StringDecoder.decode(""));
		s.append(path);
		s.append(StringDecoder.decode(""));
		return s.toString();
	}

	public void setPageName(String pagename) {
		this.pageName = pagename;
	}
	
	public String buildControllerUrl() {
		StringBuilder s = new StringBuilder (StaticConfig.getInstance().getControllerPath());
		s.append (StringDecoder.decode(""));
		s.append(path);
		s.append(StringDecoder.decode(""));
		s.append(StringDecoder.decode(""));
		return (s.toString());
	}

	public String getSuffix() {
		return this.suffix;
	}

	public void setPrefix(String newPrefix) {
		this.prefix = newPrefix;
	}

	/**
	 * Build a url for this domain that is based on the root controller
	 */
	public String buildBaseUrl() {
		StringBuilder s = new StringBuilder (StaticConfig.getInstance().getControllerPath());
		s.append(StringDecoder.decode(""));
		s.append(path);
		s.append(StringDecoder.decode(""));
		s.append(path);
		s.append(StringDecoder.decode(""));
		return(s.toString());
	}

	/**
	 * Set the index name
	 * 
	 * @param name
	 *            the name to be set
	 */
	public void setIndexName(String name) {
		this.indexName = name;
	}

	public String getPageName() {
		return this.pageName;
	}


	/**
	 * Build a url for this domain that is based on the root controller
	 */
	public String buildHostUrl() {
		StringBuilder s = new StringBuilder (StaticConfig.getInstance().getControllerPath());
		s.append(StringDecoder.decode(""));
		s.append(path);
		s.append(StringDecoder.decode(""));
		s.append(path);
		s.append(StringDecoder.decode(""));
		return(s.toString());
	}

	
	/**
	 * Build a url for this domain that is based on the root controller
	 */
	public String buildPageUrl() {
		StringBuilder s = new StringBuilder (StaticConfig.getInstance().getControllerPath());
		s.append(StringDecoder.decode(""));
		s.append(path);
		s.append(StringDecoder.decode(""));
		return(s.toString());
	}


	public void setSuffix(String string) {
		this.suffix = string;
	}

	public String getIndexName() {
		return this.indexName;
	}


}
