package com.velronia.commons.net.crawler;

import com.velronia.commons.net.httpclient.HttpAgent;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * WebCrawler is a multi-threaded web spider that fetches, parses and records the links found. 
 * It works on multiple elements list of URLs provided in the constructor. You need to define a 
 * class that implements the CrawlerListener interface and add it to WebCrawler through 
 * addListener method. The class that implements CrawlerListener will take care of processing 
 * each link fetched. Note that you can add multiple listeners per WebCrawler.
 * 
 * @see com.velronia.commons.net.crawler.CrawlerListener
 * @see #addListener(CrawlerListener)
 */


public class WebCrawler implements Runnable {

	private int activeThreadCount;
	private List<Thread> activeThreads;
	private String crawlerName;
	private long crawlingStartTime = -1;

	/**
	 * String literals are interned, so every WebCrawler in the JVM locks this same object.
	 * Listener calls are therefore serialized across all crawlers, not only within one.
	 */
	private String listenerMutex = "ListenerMutex";

	private List<CrawlerListener> listeners;
	private LinkManager manager;
	private int maxDepth;
	private int maxDepthSoFar = 0;
	private int maxResourceSizeInMB = 10;
	private int maxUrlsToFetch = 1000;
	private List<String> startingLinks;
	private boolean stopped = false;
	private int thinkTime = 0;
	/**
	 * Interned like listenerMutex, so all instances share this thread count lock.
	 */
	private String threadCountMutex = "ThreadCountMutex";
	private int timeout = 0;
	private int totalLinkCount = 0;
	private int totalThread = 0;
	
	/**
	 * Constructor of WebCrawler class. While providing the maxDepth the following things should be
	 * kept in mind.
	 * 
	 * A high impact of maxDepth setting is on memory usage. The higher it is, the larger number of
	 * links are stored in queue and hence the higher the memory consumption.
	 * 
	 * In general higher the maxDepth the lower the percentage of documents fetched are relevant.
	 * This is because the more we go down into the web the farther we depart from the original 
	 * theme / interest area.
	 * 
	 * @param threadCount	Number of concurrent threads
	 * @param links			List of String (URL links).
	 * @param maxDepth		Crawling stops after meeting this depth.
	 * @param timeout		Timeout to pass to Connection
	 */
	public WebCrawler(int threadCount, List<String> links, int maxDepth, int timeout) {
		totalThread = threadCount;
		// The list is kept by reference and read only when beginWorking runs.
		startingLinks = links;
	
		activeThreads = new ArrayList<>(threadCount);

		this.maxDepth = maxDepth;
		listeners = new ArrayList<>(5);
		this.timeout = timeout;
	}
	
	/**
	 * Sample use of WebCrawler
	 * @param arg
	 */
	public static void main(String[] arg) {
		List<String> urlList = new ArrayList<>();
		urlList.add("http://www.sample-store.example");
		
		WebCrawler crawler = new WebCrawler(1, urlList, 40, 5000);
		crawler.beginWorking(false);
	}
	
	public void addListener(CrawlerListener aListener) {
		listeners.add(aListener);
	}
	
	/**
	 * Start the crawling. This method starts crawling in current thread (if there is only one thread)
	 * or launches "threadCount" number of new threads to share the workload. In either case, the 
	 * threads keep getting newer links (added by each Link Processor Thread), fetches it and process
	 * it.
	 */
	public void beginWorking(boolean linksAreCaseSensitive) {
		CrawlerMonitor.getInstance().addCrawler(this);
		// Starts at 1 for the calling thread, so the count cannot reach zero while starting links
		// are processed or workers are being launched. This share is released by the decrement at
		// the end of this method.
		activeThreadCount = 1; // atleast 1 to get started
		stopped = false;

		manager = new LinkManager(linksAreCaseSensitive);
		totalLinkCount = 0;
		maxDepthSoFar = 0;
		crawlingStartTime = System.currentTimeMillis();
		HttpAgent client = new HttpAgent(timeout);

		LinkHolder aHolder;
		int counter=0;

		// Process each starting link that the link manager does not already contain
		for (int i=0; i<startingLinks.size(); i++) {
			aHolder = new LinkHolder();
			aHolder.setDepth(0);
			aHolder.setUrl(startingLinks.get(i));
			aHolder.setReferrer(""); // there is no referrer
			// A starting link that the link manager already contains is skipped.
			if (!manager.contains(aHolder.getUrl())) {
				processOneUrlLink(aHolder, client);
				counter++;
			}
		}
		// Starting links are reported as one threadCompleted call under the calling thread's name,
		// before any worker starts.
		notifyListenersAboutThreadCompletion(counter);

		// If stopWorking was called while starting links were processed, no worker is started.
		if (stopped) {
			return;
		}
	
		// With one thread, run() executes in the calling thread and this method returns only when
		// crawling is done. Otherwise it returns right after starting the workers.
		if (totalThread != 1) {
			for (int i=0; i<totalThread; i++) {
				Thread oneThread = new Thread(this);
				oneThread.setName("Processor" + (i+1));
				activeThreads.add(oneThread);
				// Counted before start(), so a worker that finishes at once cannot bring the count
				// to zero while others are still being launched.
				incrementThreadCount();
				oneThread.start();
			}
		} else {
			try {
				run();
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		decrementThreadCount();
	}
	
	/**
	 * This is where each URL is given a chance to accept or reject itself from being fetched.
	 * Only if every registered CrawlerListener accepts the URL this method will return true. Otherwise false.
	 * 
	 * @param url
	 *            URL in java URL format
	 * 
	 * @return true if the URL passes the checks. False otherwise
	 */
	private boolean checkIfAcceptable(URL url) {
		boolean result = true;
		// Stops at the first listener that rejects the URL. With no listeners, every URL is
		// accepted. This is not called under listenerMutex.
		for (int i=0; i<listeners.size(); i++) {
			CrawlerListener aListener = listeners.get(i);
			if (aListener.isAcceptable(url) == false) {
				return false;
			}
		}
		return result;
	}
	
	private void decrementThreadCount() {
		int remaining;
		synchronized (threadCountMutex) {
			activeThreadCount--;
			remaining = activeThreadCount;
		}
		// Completion is reported once, by whichever thread brings the count to exactly zero. The
		// listeners are called outside the count lock.
		if (remaining == 0) {
			notifyListenersAboutCrawlingCompletion();
		}
	}

	private List<String> fetchAndParseAnchors(String referrer, URL url, HttpAgent client, int depth) {
		try {
			long startTime = System.currentTimeMillis();
			client.openConnection(url.toExternalForm());
			long endTime   = System.currentTimeMillis();
			if (endTime - startTime > 15000) {
				LoggingFW.log(30000, this, "It took " + (endTime - startTime) + " ms to fetch " + url.toExternalForm());
			}
			int responseCode = client.getResponseCode();
			String contentType = client.getContentType();
			// Any code from 300 up, redirects included, is reported to handleErrors and the page
			// is not read.
			if (responseCode >= 300) {
				notifyListenersAboutBrokenLinks(referrer, url.toExternalForm(), responseCode, depth);
				return null; // Page does not exist
			} else {
				String htmlString = null, commentsFreeString = null;

				// Check content length and skip if its greater than the configured size
				long contentLength = client.getContentLength();
				// Long arithmetic keeps large settings from overflowing int. The default of 10
				// gives 10,485,760 bytes, and the same byte cap bounds the text read below.
				if (contentLength > (maxResourceSizeInMB * 1024L * 1024)) {
					LoggingFW.log(20000, this, "Size for URL " + url.toExternalForm() + " is larger than "+ maxResourceSizeInMB +" MB. Will skip it.");
					return null;
				}

				LoggingFW.log(20000, "a", "Processing: " + url.toExternalForm() + ", Used memory: " + TGlob.getMemoryUsed()
						+ ", queue length: " + manager.getQueueLength() + ", total pushed: " + manager.getTotalPushCount());

				// If the content type is null this throws, and the outer catch logs the link and
				// returns null.
				if (contentType.toLowerCase().indexOf("text/") >= 0) {

					// convert inputstream to string
					try {
						htmlString = TGlob.inputStreamToStr(client.getInputStream(), (maxResourceSizeInMB * 1024L * 1024)); // convert MB into bytes
						if (contentType.toLowerCase().indexOf("text/html") >= 0) {
							commentsFreeString = TGlob.stripHTMLComments(htmlString, true, false);
						} else {
							// Other text types reach listeners but yield no anchors.
							commentsFreeString = ""; // no need to get anchors
						}
					} catch (IOException ex1) {
						LoggingFW.log(40000, this, "Unable to convert input stream to text. " + ex1.getMessage(), ex1);
						client.disconnect(); // and return
						return null;
					}
				} else if (contentType.toLowerCase().startsWith("application/pdf") || contentType.toLowerCase().startsWith("application/x-pdf")) {
					FileFormatConverter convert = new FileFormatConverter();
					htmlString = convert.getPDFData(client.getInputStream());
					if (htmlString.length() == 0)
						LoggingFW.log(30000, this, "PDF document return from " + url.toExternalForm() + " is blank.");
					commentsFreeString = "";
				} else if (contentType.toLowerCase().startsWith("application/rtf")) {
					FileFormatConverter convert = new FileFormatConverter();
					htmlString = convert.getRTFData(client.getInputStream());
					commentsFreeString = "";
				} else {
					LoggingFW.log(20000, this, "Content type for URL " + url.toExternalForm() + " is " + contentType + ". No handler available. Will skip it.");
					return null;
				}
				
				if (htmlString == null || htmlString.trim().length() == 0) { // no point going further
					return null;
				}
				notifyListenersAboutHandledLink(referrer, url.toExternalForm(), htmlString, client.getContentType(), client.getResponseCode(), depth);

				// only if everything appears to be fine, look for anchors
				if (responseCode >= 200 && responseCode < 300) {
					if (commentsFreeString.length() > 0) {
						List<String> result;
						AnchorFinder oneLink = new AnchorFinder();
						result = oneLink.retrieveAnchors(url, commentsFreeString);
						List<String> frames = oneLink.retrieveFrames (url, commentsFreeString);
						result.addAll (frames);
						return result; // return either array list or an empty list
					}
				}
			}
			return null;
		} catch (Exception ex) {
			LoggingFW.log(30000, this, "Error occurred while fetching " + url.toString() + " - " + ex.getMessage(), ex);
			return null; // perhaps the stream could not be open or a broken and invalid link
		} finally {
			// Runs on every return path, so each fetch releases the connection before the agent is
			// reused for the next link.
			client.disconnect();
		}
	}

	/**
	 * Method to remove anchors from links. Not only remove them but remove links that indicate
	 * they have anchors. For example
	 * 
	 * -----------------------------------------------
	 * 		Input								Return value
	 * -----------------------------------------------
	 * 		http://abc.example					http://abc.example
 	 * 		http://abc.example#top				http://abc.example
	 * 		http://abc.example#top#sub			http://abc.example
	 * 		http://abc.example/#top				"" (Empty String)
	 * 		javascript:openDoc();				""
	 * 
	 * @param original		The orignal link
	 * @return				The fixed link (the javascript link is not fixed but returned simply
	 * 						as an empty string)
	 */
	private String fixAnchors(String original) {
		int poundIndex = original.indexOf('#');
		if (poundIndex > 0) {
			String answer = original.substring(0, poundIndex);
			if (answer.endsWith("/")) { // this is an anchor. do not push
				return "";
			}
			return answer;
		}
		if (original.toLowerCase().indexOf("javascript:")>=0) {
			return "";
		}
		return original;
	}

	/**
	 * Get the number of active threads
	 * @return the number of active threads
	 */
	public int getActiveThreadCount() {
		return activeThreadCount;
	}

	/**
	 * Get the name of the crawler
	 */
	public String getCrawlerName() {
		return crawlerName;
	}
	
	/**
	 * Get the start time of crawling
	 */
	public long getCrawlingStartTime() {
		return crawlingStartTime;
	}

	public int getMaxDepthSoFar() {
		return maxDepthSoFar;
	}
	
	/**
	 * @return the maxUrlToFetch
	 */
	public int getMaxUrlsToFetch() {
		return maxUrlsToFetch;
	}

	public int getMaxResourceSizeInMB() {
		return maxResourceSizeInMB;
	}
	
	/**
	 * Get the collection of links currently present in the queue. This information can be used to
	 * know what is in the queue. Queue is changing so the return information could be already obsolete.
	 * 
	 * @return	a ListIterator object of LinkHolder
	 */
	public ListIterator<LinkHolder> getQueueElements () {
		if (manager != null) {
			return manager.getQueueElements();
		}
		return null;
	}
	
	public int getQueueSize() {
		if (manager != null) {
			return manager.getQueueLength();
		}
		// -1 means crawling has not begun, since the link manager is created in beginWorking.
		return -1;
	}

	/**
	 * "Think time" is the wait time between fetching elements. without the wait period, it is possible to bring 
	 * down the remote webserver, if too many threads are fetching elements iteratively and with high frequency 
	 * from one webserver. This setting is useful to reduce the load on the remote webserver.
	 * 
	 * Set the value to zero (0) to not have any wait.
	 * 
	 * @return the waitPeriod 
	 */
	public int getThinkTime() {
		return thinkTime;
	}
	
	/**
	 * Get the total number of links that has been fetched by this instance of WebCrawler.
	 * 
	 * @return the totalLinkCount
	 */
	public int getTotalLinkCount() {
		return totalLinkCount;
	}

	private void incrementThreadCount() {
		synchronized (threadCountMutex) {
			activeThreadCount++;
		}
	}

	private void notifyListenersAboutFetch(String url, int depth) {
		synchronized (listenerMutex) {
			for (int i=0; i<listeners.size(); i++) {
				CrawlerListener aListener = listeners.get(i);
				aListener.aboutToFetch(url, Thread.currentThread().getName(), depth);
			}
		}
	}

	private void notifyListenersAboutBrokenLinks(String referrer, String url, int responseCode, int depth) {
		synchronized (listenerMutex) {
			for (int i=0; i<listeners.size(); i++) {
				CrawlerListener aListener = listeners.get(i);
				aListener.handleErrors(referrer, url, responseCode, depth);
			}
		}
	}

	private void notifyListenersAboutCrawlingCompletion() {
		synchronized (listenerMutex) {
			for (int i=0; i<listeners.size(); i++) {
				CrawlerListener aListener = listeners.get(i);
				aListener.crawlingCompleted();
			}
		}
		CrawlerMonitor.getInstance().removeCrawler(this);
	}

	private void notifyListenersAboutHandledLink(String referrer, String url, String htmlString, String contectType, int returnCode, int depth) {
		synchronized (listenerMutex) {
			for (int i=0; i<listeners.size(); i++) {
				CrawlerListener aListener = listeners.get(i);
				// getBytes() uses the platform default charset. For PDF and RTF, the bytes are the
				// extracted text, not the original document.
				aListener.handleLink(referrer, url, htmlString.getBytes(), contectType, returnCode, depth);
			}
		}
	}

	private void notifyListenersAboutCrawlingStatus() {
		synchronized (listenerMutex) {
			for (int i=0; i<listeners.size(); i++) {
				CrawlerListener aListener = listeners.get(i);
				aListener.crawlingStatus(totalLinkCount, getQueueSize(), maxDepthSoFar);
			}
		}
	}
	
	private void notifyListenersAboutThreadCompletion(int linkCount) {
		synchronized (listenerMutex) {
			for (int i=0; i<listeners.size(); i++) {
				CrawlerListener aListener = listeners.get(i);
				aListener.threadCompleted(Thread.currentThread().getName(), linkCount);
			}
		}
	}

	/**
	 * This is where one single url link is processed. Each processed link is notified first by calling 
	 * aboutToFetch. If every listener accepts the URL in "checkIfAcceptable", it is fetched and the
	 * links found in it are stored in the queue (for further processing) as long as the maximum depth
	 * has not been reached.
	 * 
	 * Each time that link is processed the total links count is updated and the status change is
	 * notified to listeners.
	 * 
	 * @param holder
	 *            LinkHolder object for the target Url link
	 * @param client
	 *            HttpAgent object
	 */
	private void processOneUrlLink (LinkHolder holder, HttpAgent client) {
		if (stopped) {
			return;
		}
		// Listeners hear aboutToFetch even for links later found malformed or rejected by
		// checkIfAcceptable.
		notifyListenersAboutFetch(holder.getUrl(), holder.getDepth());
		URL url = null;
		try {
			url = new URL(holder.getUrl());
		} catch (MalformedURLException ex) {
			LoggingFW.log(30000, this, "Invalid URL provided as link. Value = " + holder.getUrl());
			return;
		}
		if (checkIfAcceptable(url) == false) {
			return;
		}
		long startTime = System.currentTimeMillis();
		List<String> anchors = fetchAndParseAnchors(holder.getReferrer(), url, client, holder.getDepth());
		long totalTime = System.currentTimeMillis() - startTime;
		if (totalTime > 15000) {
			LoggingFW.log(30000, this, "It took " + totalTime + " ms to get anchors for " + url.toExternalForm());
		}

		// Counts every accepted link whose fetch was attempted, including failed or skipped ones.
		// Malformed and rejected links are not counted.
		totalLinkCount++;

		notifyListenersAboutCrawlingStatus();
		
		if (anchors != null) {
			for (int i = 0; i < anchors.size(); i++) {
				// Links found on a page at depth maxDepth are dropped. With maxDepth 2, pages at
				// depths 0, 1 and 2 are fetched, but nothing at depth 3 is queued.
				if (holder.getDepth() < maxDepth) {
					// maxDepthSoFar only moves when a page below maxDepth yields at least one
					// anchor.
					if (maxDepthSoFar < holder.getDepth()) {
						maxDepthSoFar = holder.getDepth();
					}
					String currentAnchor = fixAnchors(anchors.get(i));
					if (currentAnchor.trim().length() > 0) {
						manager.push(holder.getUrl(), currentAnchor, holder.getDepth() + 1);
					}
				}
			}
		}
	}

	/**
	 * This is where runtime actually begins. This gets called when the WebCrawler
	 * object is started.
	 *
	 */
	@Override
	public void run() {
		HttpAgent client = new HttpAgent(timeout);
		LinkHolder aHolder;
		int counter = 0;

		while (stopped == false) {
			// The cap counts popped links only. Starting links are fetched directly and never
			// popped, so they do not count against maxUrlsToFetch. Setting stopped here also ends
			// every other worker at its next check.
			if (manager.getTotalPopCount() >= maxUrlsToFetch) {
				stopped = true; // stop crawling
				break;
			} else {
				aHolder = manager.pop();
				// An empty queue may only mean other threads have not pushed links yet, so the
				// thread waits 5 seconds and tries once more. If the queue is still empty, this
				// thread exits even if others push more links later.
				if (aHolder == null) { // no more elements
					try {
						Thread.sleep (5000);
					} catch (InterruptedException ex) {
						// ignore
					}
					aHolder = manager.pop();
					if (aHolder == null) {
						break;
					}
				}
				if (aHolder != null) {
					try {
						// Think time applies per thread before each popped link. Starting links
						// are fetched without it.
						if (thinkTime > 0) {
							try {
								Thread.sleep (thinkTime);
							} catch (InterruptedException ex) {
								// ignore
							}
						}
						processOneUrlLink (aHolder, client);
					} catch (Exception e) {
						LoggingFW.log(40000, this, e.getMessage(), e);
					}
					counter++;
				}
			}
		}
		notifyListenersAboutThreadCompletion(counter);
		// This is done last, so crawlingCompleted can only follow this thread's own
		// threadCompleted call.
		decrementThreadCount(); // decrement the count last
	}
	
	public void setCrawlerName (final String name) {
		this.crawlerName = name;
	}
	
	/**
	 * Set the maximum size that WebCrawler will accept in Megabytes. It will not parse or store
	 * resources larger than the configured size.
	 * 
	 * 1 MB = 1024x1024 bytes
	 * 
	 * @param maxResourceSizeInMB	Maximum resource size the WebCrawler will accept.
	 */
	public void setMaxResourceSizeInMB(final int maxResourceSizeInMB) {
		this.maxResourceSizeInMB = maxResourceSizeInMB;
	}

	/**
	 * Sets the maximum number of links to crawl. The intention for this parameter is to control
	 *  software that is used for short term jobs. For server jobs this can be set to a very 
	 *  high value so that the only factor that stops the crawler is the absence of more links 
	 *  to crawl. 
	 *  
	 * Note that this count is based on number of URLs popped and not the number of links
	 * found. So for the execution design, set this to a number that is a little higher than
	 * expected.
	 * 
	 * @param newValue		The maximum number of links to crawl.
	 */
	public void setMaxUrlsToFetch(int newValue) {
		maxUrlsToFetch = newValue;
	}
	
	/**
	 * "Think time" is the wait time between fetching elements. without the wait period, it is possible to bring 
	 * down the remote webserver, if too many threads are fetching elements iteratively and with high frequency 
	 * from one webserver. This setting is useful to reduce the load on the remote webserver.
	 * 
	 * Set the value to zero (0) to not have any wait.
	 * 
	 * @param thinkTime Number of msec to wait between each crawl
	 */
	public void setThinkTime(int thinkTime) {
		this.thinkTime = thinkTime;
	}

	/**
	 * Request the work to stop. This in no way, tries to control the thread already running.
	 */
	public void stopWorking() {
		// Threads check the flag only before each link and at the loop test, so a fetch in
		// progress runs to completion.
		this.stopped = true;
	}
	
}
