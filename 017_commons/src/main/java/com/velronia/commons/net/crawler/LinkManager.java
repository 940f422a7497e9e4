/*
 * Keeps a queue of links still to visit and a set of every URL ever accepted, so each URL is
 * queued at most once. push normalizes the URL and drops it if it was already seen or the push cap
 * is reached. Otherwise it records the URL in the set (lower-cased unless case-sensitive) and
 * queues a LinkHolder with its referrer and depth. pop hands links back in queue order and counts
 * them. pop never removes a URL from the set, so a popped URL still counts as a duplicate.
 */
package com.velronia.commons.net.crawler;

import com.velronia.commons.util.Queue;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

public class LinkManager {
	private Set<String> parsedLink;
	private Queue<LinkHolder> linkQueue;
	private int totalPopCount = 0;
	private int totalPushCount = 0;
	private int maxPushSize = -1;
	private boolean linksAreCaseSensitive = false;

	public LinkManager(boolean caseSensitiveLinks) {
		linksAreCaseSensitive = caseSensitiveLinks;
		parsedLink = new HashSet<String>();
		linkQueue = new Queue<LinkHolder>();
	}

	public boolean contains(String url) {
		if (url == null || url.trim().length() == 0) {
			return false;
		}
		if (linksAreCaseSensitive) {
			return parsedLink.contains(url);
		}
		return parsedLink.contains(url.toLowerCase());
	}

	public int getMaxPushSize() {
		return maxPushSize;
	}

	public ListIterator<LinkHolder> getQueueElements() {
		return linkQueue.getIterator();
	}

	public int getQueueLength() {
		return linkQueue.size();
	}

	public int getTotalPopCount() {
		return totalPopCount;

	}

	public int getTotalPushCount() {
		return totalPushCount;
	}

	public synchronized LinkHolder pop() {

		if (linkQueue.size() == 0) {
			return null;
		}
		totalPopCount++;
		return linkQueue.pop();
	}

	public synchronized void push(String referrer, String url, int depth) {
		// A maxPushSize of zero or below means no cap; the cap counts accepted pushes over the
		// lifetime of the manager, not the current queue length.
		if (maxPushSize > 0 && totalPushCount >= maxPushSize) {
			return;
		}

		// Normalize the URL so that equivalent forms are detected as
		// duplicates; invalid URIs are kept as they are
		try {
			URI tempUri = new URI(url).normalize();
			url = tempUri.toString();
		} catch (URISyntaxException ex) {
			LoggingFW.log(10000, this, "Invalid URI encounterred. " + url + ". ERROR: " + ex.getMessage());
		}

		if (contains(url)) {
			return;
		}

		LinkHolder oneLink = new LinkHolder();
		oneLink.setUrl(url);
		oneLink.setDepth(depth);
		oneLink.setReferrer(referrer);

		if (linksAreCaseSensitive) {
			parsedLink.add(url);
		} else {
			parsedLink.add(url.toLowerCase());
		}
		linkQueue.push(oneLink);
		totalPushCount++;
	}

	public void setMaxPushSize(int maxPushSize) {
		this.maxPushSize = maxPushSize;
	}

}
