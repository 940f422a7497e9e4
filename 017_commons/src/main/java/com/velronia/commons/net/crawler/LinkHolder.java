package com.velronia.commons.net.crawler;

/**
 * One link waiting in the crawler's queue: its URL, the page it was found on and how many links
 * away from a starting link it is.
 */
public class LinkHolder {
	private String url;
	private String referrer;
	private int depth;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}
}
