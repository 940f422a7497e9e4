package com.velronia.sradef.deploy;

import com.velronia.sradef.config.StaticConfig;

import unnamed.StringDecoder;

/**
 * A named link to a site
 */
public class SiteLink {

	private int index;
	private Site site;
	private String name;
	
	/*
	 * Builds the link from the controller path, this entry's name and the site's key and title
	 */
	public String buildUrl() {
		
		return new StringBuilder(StringDecoder.decode(""))
					.append(StaticConfig.getInstance().getControllerPath()).append(StringDecoder.decode("")).append(name)
						.append(StringDecoder.decode("")).append(site.getKey()).append(StringDecoder.decode("")).append(site.getTitle())
							.append(StringDecoder.decode(""))
					.toString();
	}
	
	public void setSite(Site a) {
		site = a;
	}
	
	public void setName(String a) {
		name = a;
	}
	
	public String getName() {
		return name;
	}
	
	public Site getSite() {
		return site;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int a) {
		index = a;
	}
}
