/*
 * Fetches a news feed from a remote server, parses the XML reply through its XmlConfigFile base
 * and keeps the parsed items in memory. IDs of items already handled are stored in AppConfig, so
 * getPendingItems returns only the unseen ones. Callers set interval, source name, category and
 * source ID first, because fetchFeed puts them into the request URL. refresh runs fetchFeed inline
 * when forced and on a new thread otherwise. lastFetchTime limits unforced fetches to one per ten
 * days, and saveItems records the current IDs so the next getPendingItems skips them.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class NewsFeedManager extends XmlConfigFile {
	private int interval;
	private String sourceName;
	/**
	 * Zero means never fetched or reset. It is stamped after each parsed reply, including error
	 * statuses, but not when parsing fails or the fetch throws.
	 */
	private long lastFetchTime = 0;
	private static NewsFeedManager instance = null;
	/**
	 * Cleared and refilled on each reply whose status leads to the item list.
	 */
	private List<NewsItem> items;
	private int sourceId = 0;
	private static final String blank = "";
	/**
	 * While true, refresh returns at once.
	 */
	private boolean fetching = false;
	private int category;

	/**
	 * Default constructor
	 */
	private NewsFeedManager() {
		super();
		items = new ArrayList<NewsItem>();
	}

	/**
	 * Sets the source name.
	 */
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	/**
	 * Refreshes the news items
	 * 
	 * Unless a refresh is forced, fetchFeed runs on a new thread and this
	 * method returns immediately without waiting for the thread to finish.
	 * 
	 * @param forceRefresh
	 *            if true, forces a refresh
	 */
	public void refresh(boolean forceRefresh) {
		// A call arriving during a fetch is dropped, not queued, even when forced.
		if (fetching) {
			return;
		}
		if (forceRefresh) {
			fetching = true;
			fetchFeed(true);
			fetching = false;
		} else {
			// Returns before the fetch ends, so items read right after may still be the previous
			// list.
			Runnable o = new Runnable() {
				public void run() {
					fetching = true;
					fetchFeed(false);
					fetching = false;
				}
			};
			new Thread(o).start();
		}
	}

	/**
	 * Resets the interval
	 * 
	 * @param interval
	 *            interval
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}

	private String getKeyPrefix() {
		return StringDecoder.xorDecode("");
	}

	/**
	 * Fetches feed from the news server
	 * 
	 */
	private void fetchFeed(boolean forceRefresh) {
		// Example: a fetch 3 days ago lies within 10*24*3600*1000 = 864,000,000 ms, so an unforced
		// call returns here while a forced one carries on.
		if (lastFetchTime != 0) {
			if (lastFetchTime > (System.currentTimeMillis() - 10 * 24 * 3600
					* 1000l)) {
				// no need to fetch again
				if (!forceRefresh) {
					return;
				}
			}
		}
		// Built from the key prefix, interval, source name, category, host name hash and source
		// ID, joined by StringDecoder pieces. Changing any setter changes the URL the next fetch
		// asks for.
		String eyecatcherKey = getKeyPrefix()
				+ StringDecoder.xorDecode("") + this.interval
				+ StringDecoder.xorDecode("")
				+ this.sourceName
				+

				StringDecoder.xorDecode("") + this.category
				+ StringDecoder.xorDecode("")
				+ NetAddresses.getHostNameSilently().hashCode()
				+ StringDecoder.xorDecode("")
				+ this.sourceId;
		try {
			String response = CommonUtil.fetchUrl(eyecatcherKey, 5000);
			// If parsing fails, lastFetchTime is left alone, so the next call tries again.
			if (!this.readConfig(CommonUtil.toInputStream(response))) {
				LoggingFW.log(40000, this,
						StringDecoder.xorDecode(""));

				return;
			}

			// The status picks the branch. The first value ends the fetch after logging the
			// response. The second ends it after asking the provider to check itself, and its
			// result is discarded. Two more values go on to the item list, and anything else is
			// logged with the response.
			String statusCode = getEmbeddedNodeValue("",
					StringDecoder.xorDecode(""));

			if (statusCode.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				LoggingFW.log(40000, this,
						StringDecoder.xorDecode("") + response);
				lastFetchTime = System.currentTimeMillis();
				return;
			} else if (statusCode.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				LoggingFW.log(20000, this,
						StringDecoder.xorDecode(""));
				ProviderRegistry.getInstance().getProvider().isValid();
				lastFetchTime = System.currentTimeMillis();
				return;
			} else if (statusCode.equalsIgnoreCase(StringDecoder.xorDecode(""))
					|| statusCode.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				// Go on with the item list
			} else {
				LoggingFW.log(40000, this,
						StringDecoder.xorDecode("") + response);
				lastFetchTime = System.currentTimeMillis();
				return;
			}

			// The old items are gone even if no child below parses.
			items.clear();
			Element e = (Element) goDeepAndGetElementNode(StringDecoder.xorDecode(""), 2);
			NodeList childList = e.getChildNodes();
			int i = 0;
			// Each element child becomes one item; text and other node types are skipped.
			while (i < childList.getLength()) {
				Node child = childList.item(i);
				NewsItem oItem;
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element oEl = (Element) child;
					String id = oEl
							.getAttribute(StringDecoder.xorDecode(""));
					String target = oEl
							.getAttribute(StringDecoder.xorDecode(""));
					String val = getEmbeddedNodeValue(child);
					// A child whose value fails to URL-decode or whose id is not an integer is
					// logged and skipped, and the remaining children still load.
					try {
						val = URLDecoder.decode(val, "");
						oItem = new NewsItem();

						// Only a matching target attribute sets TP_EMAIL; otherwise the item keeps
						// NewsItem's default.
						if (target != null && target.equals("")) {
							oItem.setTarget(NewsItem.NewsTarget.TP_EMAIL);
						}
						oItem.setId(Integer.parseInt(id));
						oItem.setText(val);
						// Ids of zero or below are dropped, so no fetched item shares the -1 id
						// that getPendingItems gives its placeholder.
						if (oItem.getId() > 0) {
							items.add(oItem);
						}
					} catch (UnsupportedEncodingException e1) {
						LoggingFW.log(40000, this, e1.getMessage(),
								e1);
					} catch (NumberFormatException e1) {
						LoggingFW.log(40000, this, e1.getMessage(),
								e1);
					}

					if (LoggingFW.isDebugEnabled(this)) {
						LoggingFW.log(10000, this,
								StringDecoder.xorDecode("")
										+ id
										+ StringDecoder.xorDecode("") + val);
					}
				}
				i++;
			}
			if (LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log(10000, this,
						StringDecoder.xorDecode("") + response);
			}
			lastFetchTime = System.currentTimeMillis();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode(""));
			LoggingFW.log(10000, this,
					StringDecoder.xorDecode("") + eyecatcherKey
							+ StringDecoder.xorDecode("")
							+ e.getMessage());

			return;
		}
	}

	/**
	 * Appends the IDs of all current items to the stored list. Example: stored list A and items 7
	 * and 8 give A, separator, 7, separator, 8. IDs already stored are appended again, so the list
	 * may hold duplicates.
	 */
	public void saveItems() {
		String allIds = AppConfig.getInstance().getStringValue("", "");
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < items.size()) {
			if (items.get(i).getId() >= 0) {
				if (sb.length() > 0) {
					sb.append(StringDecoder.xorDecode(""));
				}
				sb.append(items.get(i).getId());
			}
			i++;
		}

		String newId;
		// An empty stored value gets only the new IDs, with no leading separator.
		if (allIds == null || allIds.trim().length() == 0) {
			newId = sb.toString();
		} else {
			newId = allIds + StringDecoder.xorDecode("")
					+ sb.toString();
		}

		try {
			// A false return is taken to mean the key is absent, so it is added instead; then the
			// whole config is written.
			if (!AppConfig.getInstance().setConfigValue("", newId)) {
				AppConfig.getInstance().addConfigValue("", newId,
						(short) 1);
			}

			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Forces the next fetch to contact the server again
	 */
	public void resetFetchTime() {
		// The next unforced refresh fetches regardless of the ten-day window.
		lastFetchTime = 0;
	}

	/**
	 * Returns a list of pending items
	 * 
	 * @return items that have not been processed yet
	 */
	public List<NewsItem> getPendingItems() {
		// Starts an unforced refresh first; as that runs on another thread, this call may work on
		// the previous fetch's items.
		refresh(false);
		String allIds = AppConfig.getInstance().getStringValue("", "");
		List<NewsItem> itemArray = new ArrayList<NewsItem>(this.items.size());
		if (allIds == null || allIds.trim().length() == 0) {
			itemArray.addAll(this.items);
		} else {
			// Stored tokens that are not integers are dropped silently.
			TokenHolder fields = new TokenHolder(allIds,
					StringDecoder.xorDecode(""));

			// Create a list of ids
			List<Integer> oProcessed = new ArrayList<Integer>(fields
					.getTokenCount());
			int i = 0;
			while (i < fields.getTokenCount()) {
				try {
					oProcessed.add(new Integer(fields.getTokenAt(i)));
				} catch (NumberFormatException oE) {
					// Ignored
				}
				i++;
			}

			int i1 = 0;
			while (i1 < this.items.size()) {
				// Integer equality matches by value; cost grows with items times stored IDs.
				if (!oProcessed
						.contains(new Integer(this.items.get(i1).getId()))) {
					// Not processed yet, so it is a fresh item
					itemArray.add(this.items.get(i1));
				}
				i1++;
			}

			// Only reached when some IDs are stored. If no fresh item remains and this file
			// exists, one id -1 TP_WEB item carrying the file's text is returned; on a read error
			// the message keeps its initial value.
			File oUnprocessed = new File(StaticConfig.getInstance()
					.getConfigFolder(),
					StringDecoder.xorDecode(""));
			if (oUnprocessed.exists()) {
				if (itemArray.size() == 0) {
					String oMessage = StringDecoder.xorDecode("");
					try {
						oMessage = CommonUtil.readFileText(oUnprocessed);
					} catch (IOException e2) {
						LoggingFW.log(
								40000,
								this,
								StringDecoder.xorDecode("")
										+ e2.getMessage());
					}
					NewsItem oItem = new NewsItem();
					oItem.setId(-1);
					oItem.setText(oMessage);
					oItem.setTarget(NewsItem.NewsTarget.TP_WEB);
					itemArray.add(oItem);
				}
			}
		}

		return itemArray;
	}

	/**
	 * Returns the interval
	 * 
	 * @return interval
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * Sets the numeric ID of the source
	 * 
	 * @param newSourceId
	 *            ID
	 */
	public void setSourceId(int newSourceId) {
		this.sourceId = newSourceId;
	}

	/**
	 * Each call runs getPendingItems, so it also triggers a refresh and reads the config.
	 */
	public int getItemCount() {
		return getPendingItems().size();
	}

	/**
	 * Returns the category
	 * 
	 * @return category
	 */
	public int getCategory() {
		return category;
	}

	/**
	 * Returns the source name
	 * 
	 * @return source name
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * Singleton implementation
	 * 
	 * @return the single instance of the manager
	 */
	public static NewsFeedManager getInstance() {
		if (NewsFeedManager.instance != null) {
			return NewsFeedManager.instance;
		} else {
			NewsFeedManager.instance = new NewsFeedManager();
			return NewsFeedManager.instance;
		}
	}

	/**
	 * Entry point for quick testing
	 * 
	 * @param args
	 *            CLI args
	 */
	public static void main(String[] args) {
		// Calls fetchFeed directly, skipping refresh and the fetching flag.
		NewsFeedManager.getInstance().setInterval(1);
		NewsFeedManager.getInstance().setCategory(345);
		NewsFeedManager.getInstance().setSourceName(StringDecoder.xorDecode(""));
		NewsFeedManager.getInstance().fetchFeed(false);
	}
}
