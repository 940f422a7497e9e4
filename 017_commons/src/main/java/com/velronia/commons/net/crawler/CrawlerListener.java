package com.velronia.commons.net.crawler;

import java.net.URL;

/**
 * This is the interface used to communicate the findings of the crawler to calling code 
 */
public interface CrawlerListener {
	
	/**
	 * This method is invoked just before a fetch method is invoked
	 * @param anURL the url to be fetched
	 * @param parentUrl the url where this item was found (i.e. the parent url)
	 * @param forDepth the depth at which we are
	 */
	void aboutToFetch(String anURL, String parentUrl, int forDepth);
	
	/**
	 * Used to communicate crawling status 
	 * @param activeThreads Number of active threads
	 * @param hits Number of qualifying links encountered
	 * @param pages Number of links processed
	 */
	void crawlingStatus(int activeThreads, int hits, int pages);
	
	/**
	 * Indicates that crawling has completed
	 */
	void crawlingCompleted();
	
	/**
	 * Errors during crawling is communicated to the user
	 * @param userMessage A user friendly message that is suitable to be shown in a UI interface
	 * @param debugMessage A technical, debugging message. This may include more information and may not be necessarily suitable
	 * to be shown in a UI
	 * @param urlsActive a unique identification to which this particular error pertains
     * @param depth depth of the url that resulted in this error
	 */
	public void handleErrors(String userMessage, String debugMessage, int urlsActive, int depth);
	
	/**
	 * When a URL, along with its content is found, it is sent to the implementation of this interface.
	 * 
	 * @param url the URL that we are working on
	 * @param source the source of the URL
	 * @param contents the contents associated with this URL
	 * @param contentType the MIME type of the data
	 * @param depth the depth of the URL being handled
	 * @param totalBytes the total bytes retrieved thus far by the main crawling thread
	 */
	void handleLink(String url, String source, byte[] contents, String contentType, int depth, int totalBytes);
	
	/**
	 * Used to filter the URLs during parsing
	 * @param anURL the URL to verify its validness for crawling
	 * @return true if the URL, as specified above, should be accepted 
	 */
	boolean isAcceptable(URL anURL);
	
	/**
	 * Lets the caller know what a thread completing its task
	 * @param aThreadId name of the thread completing its task
	 * @param activeCount the number of threads that are still active
	 */
	void threadCompleted(String aThreadId, int activeCount);
}
