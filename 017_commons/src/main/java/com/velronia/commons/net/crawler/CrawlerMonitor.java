package com.velronia.commons.net.crawler;

import java.util.ArrayList;
import java.util.List;

/**
 * This class keeps track of all active crawlers
 * 
 */
public class CrawlerMonitor {

	private static CrawlerMonitor singleton = null;
	private List<WebCrawler> crawlerList = new ArrayList<WebCrawler>(10);
	
	private CrawlerMonitor() {
	}
	
	/**
	 * Add a new crawler to the list of active crawlers
	 * @param aCrawler the crawler to add
	 */
	public void addCrawler(WebCrawler aCrawler) {
		// Duplicates are ignored, as judged by WebCrawler's equals.
		if (crawlerList.contains(aCrawler)) {
			return;
		}
		crawlerList.add(aCrawler);
	}
	
	/**
	 * Return a list of active crawlers
	 * 
	 * @return list of active crawlers
	 */
	public List<WebCrawler> getActiveCrawlers() {
		// This returns the live list, not a copy, so later add and remove calls show through it.
		return crawlerList;
	}
	
	/**
	 * Return a reference to the singleton instance of this class 
	 * 
	 * @return singleton instance
	 */
	public static CrawlerMonitor getInstance() {
		// The instance is created lazily on first use. The check and the assignment are not
		// synchronized.
		if (singleton == null) {
			singleton = new CrawlerMonitor();
		}
		return singleton;
	}
	
	/**
	 * Remove a crawler from the list of active crawlers
	 * 
	 * @param aCrawler the crawler to remove
	 */
	public void removeCrawler(WebCrawler aCrawler) {
		crawlerList.remove(aCrawler);
	}
}
