package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.users.RecipientCollector;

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

/**
 * Fetches news items from a server and keeps track of the items that have already been read.
 */
public class NewsFeedManager extends XmlDocumentHelper {
	private List <TemplateSettings> items;
	private String serialNumber;
	private int level;
	private boolean refreshing;
	private long lastRefreshTime = 0;
	private int defaultLevel;
	private int extendedLevel;

	private static NewsFeedManager instance = null;

	private NewsFeedManager() {
		this.refreshing = false;
		this.extendedLevel = 6;
		this.items = new ArrayList <TemplateSettings>();
		this.defaultLevel = 3;
		
		refreshAsync(UpdateManager.baseId != 0);

		if (LicenseManager2.getInstance().hasSerialNumber())
			setSerialNumber(LicenseManager2.getInstance().getSerialNumber());
		else
			setSerialNumber(AppConfig.getInstance().getSerialNumber());

		// Create a refresh runnable to be called a few seconds after the server is up
		Runnable o = new Runnable() {
			@Override public void run() {
				TGlob.sleep(2000);
				refresh(false);
			}
		};
		
		// Load the available items in a seperate thread so we don't block the main thread
		Thread t = new Thread(o);
		t.start();
	}

	/**
	 * Get newsfeed server URL. A different URL is used in the dev environment.
	 */
	private String getUpdateUrlBase () {
		if (AppConfig.getInstance().isDev())
			return StringDecoder.decode( "");

		return StringDecoder.decode( "");
	}

	/**
	 * Get a single instance of NewsFeedManager since this is a singleton class.
	 */
	public static NewsFeedManager getInstance () {
		if (instance == null)
			instance = new NewsFeedManager();
		
		return instance;
	}

	/**
	 * Obtains items from the server and adds them to the list.
	 * @param getAll - Get read and unread items.
	 * @param forLevel - Fetch all news from this level
	 */
	private void fetchItems (boolean getAll, int forLevel) {
		int modif = getAll ? 1 : 0;
		modif = ClusterManager.getInstance().getRole () == ClusterManager.ClusterRole.CR_SLAVE? -1: 1;  // We don't reduce the recipient count for slaves
				
		String url = getUpdateUrlBase() + StringDecoder.decode( "") + forLevel + StringDecoder.decode( "") + serialNumber + StringDecoder.decode( "") + level 
					+ StringDecoder.decode( "") 
					+ NetworkUtils.getHostName3().hashCode() + StringDecoder.decode( "") + RecipientCollector.getInstance().countRecipients() * modif;

		try {
			String config = null;
			if ( ( config = TGlob.fetchUrl(url, 5000) ) != null && ! config.isEmpty()) {
				if ( ! readConfig (TGlob.strToInputStream(config)) ) {
					LoggingFW.log(40000, this, StringDecoder.decode( ""));
					return;
				}

				// See what's the returned response is
				String status = getEmbeddedNodeValue ("", StringDecoder.decode( ""));
				if ( status.equalsIgnoreCase( "")) {
					LoggingFW.log(40000, this, StringDecoder.decode( "") + config);
					this.lastRefreshTime = System.currentTimeMillis();
					return;
				} else if ( status.equalsIgnoreCase( StringDecoder.decode( "") ) ) {
					LoggingFW.log(10000, this, StringDecoder.decode( ""));
					// Disable the current serial
					LicenseManager2.getInstance().disableLicense();
					this.lastRefreshTime = System.currentTimeMillis();
					Runnable exitTask = new Runnable() {
						@Override public void run() {
							try {
								Thread.sleep (600000);		// Shutdown the server after 10 minutes (600000 ms)
								LoggingFW.log(50000, this, TGlob.unGarber(StringDecoder.decode( "")));
							} catch (InterruptedException e) {}
							System.exit(0);
						}
					};
					exitTask.run();
					return;
				} else if ( ! ( status.equalsIgnoreCase( "") || status.equalsIgnoreCase( StringDecoder.decode( "")) ) ) {
					LoggingFW.log(40000, this, StringDecoder.decode( "") + config);
					this.lastRefreshTime = System.currentTimeMillis();
					return;
				}

				// Items of the default level replace the current list
				if ( forLevel == defaultLevel ) {
					this.items.clear();
				}

				// Read the returned items
				Node node = goDeepAndGetElementNode ( StringDecoder.decode( ""), 2);
				NodeList ndList = node.getChildNodes();
				for ( int i = 0; i < ndList.getLength(); i ++) {
					Node item = ndList.item( i );
					if ( item.getNodeType() != Node.ELEMENT_NODE)
						continue;
					
					Element itemElement = (Element) item;

					// Obtain the attributes
					String pages = itemElement.getAttribute( StringDecoder.decode( "") );
					boolean enabled = itemElement.getAttribute( StringDecoder.decode( "") ) == null || itemElement.getAttribute( StringDecoder.decode( "") ).equals( StringDecoder.decode( "") );
					String val = getEmbeddedNodeValue (item);

					// Sometimes there's an exception due to the decoding. If that happens, then ignore this item.
					try {
						val = URLDecoder.decode (val, "");
						TemplateSettings tmpl = new TemplateSettings();
						tmpl.setPages(Integer.parseInt(pages));
						tmpl.setTitle(val);
						tmpl.setEnabled(enabled);

						// Only items with a positive ID are added
						if ( tmpl.getPages() > 0 ) {
							this.items.add( tmpl );
						}
					} catch (UnsupportedEncodingException e) {
						LoggingFW.log(40000, this, e.getMessage(), e);
					} catch (NumberFormatException e) {
						LoggingFW.log(40000, this, e.getMessage(), e);
					}
					if (LoggingFW.isDebugEnabled(this))
						LoggingFW.log(10000, this, StringDecoder.decode( "") + pages + StringDecoder.decode( "") + val);
				}
				if ( LoggingFW.isDebugEnabled( this ) )
					LoggingFW.log(10000, this, StringDecoder.decode( "") + config);
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode( ""));
			LoggingFW.log(10000, this, StringDecoder.decode( "") + url + StringDecoder.decode( "") + e.getMessage());
		}
	}

	public void setSerialNumber (String serialNumber) {
		this.serialNumber =serialNumber;
	}

	/**
	 * Return the number of pending items.
	 */
	public int getPendingCount () {
		return getUnreadItems (false).size();
	}

	public int getLevel () {
		return this.level;
	}


	/**
	 * Save the IDs of read items into the settings file
	 */
	public void saveReadIds () {
		String readNewsId = AppConfig.getInstance().getReadNewsId();
		StringBuffer buffer = new StringBuffer();

		boolean containsUnsaved = false;
		for (int i = 0; i < items.size(); i ++) {
			if (i > 0)
				buffer.append( "");
			if (items.get(i).getPages() > 0 ) {
				buffer.append(items.get(i).getPages());
				containsUnsaved = true;
			}
		}

		if ( ! containsUnsaved )
			return;		// Don't save anything

		// Append it to the existing string.
		String finalString = buffer.toString();

		if ( readNewsId != null && readNewsId.trim().length() != 0 ) {
			finalString = readNewsId + "" + finalString;
		}

		// Save the join to settings file
		AppConfig.getInstance().setReadNewsId( finalString );
		AppConfig.getInstance().saveConfig();
	}

	/**
	 * Fetches the items from the server unless that was done within the last 24 hours.
	 * @param doNow - If true, clear the list and fetch the items regardless of the last refresh time.
	 */
	private void refresh (boolean doNow) {
		// Run every 24 hours
		if (this.lastRefreshTime != 0 && this.lastRefreshTime > System.currentTimeMillis() - ( 1000 * 60 * 60 * 24) && doNow != true)
			return;

		if ( doNow )
			items.clear();

		fetchItems (doNow, defaultLevel);
		
		// Do a second fetch of the extended level
		if ( LicenseManager2.getInstance().hasSerialNumber() && LicenseManager2.getInstance().getStatus() == 1 )
			fetchItems (doNow, extendedLevel);

		this.lastRefreshTime = System.currentTimeMillis();
		
		// If items is still empty then use the contents of a local file
		File file = new File (AppConfig.getConfigPath(), StringDecoder.decode( ""));
		if ( ! file.exists() ) { 
			return;
		}
		
		if ( items.size() > 0 ) 
			return;

		String content = StringDecoder.decode( "");
		try {
			content = TGlob.getFileContents(file);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode( "") + e.getMessage());
		}
		TemplateSettings tmpl = new TemplateSettings();
		tmpl.setPages( -1 );
		tmpl.setTitle( content);
		tmpl.setEnabled(true);
		items.add( tmpl );
	}

	/**
	 * If this is already being called. Don't call that again.
	 * @param doNow if true, perform this task now. If false, then perform this task in a thread.
	 */
	private void refreshAsync (boolean doNow) {
		if ( refreshing )
			return;				// Can't start if another instance is running

		if (doNow) {
			refreshing = true;
			refresh(true);
			refreshing = false;
			return;
		}

		Runnable r = new Runnable () {
			@Override public void run() {
				refreshing = true;
				refresh (false);
				refreshing = false;
			}
		};

		Thread t = new Thread (r);
		t.start();
	}

	/**
	 * Return the available items, leaving out the ones whose IDs were saved as read.
	 * @param doNow if true, refresh the items now. If false, refresh them in a separate thread.
	 * @return the list of items that the user has not read yet.
	 */
	public List <TemplateSettings> getUnreadItems (boolean doNow) {
		refreshAsync(doNow);

		String readIds  = AppConfig.getInstance().getReadNewsId();
		List <TemplateSettings> rList = new ArrayList <TemplateSettings> (items.size());

		if ( readIds == null || readIds.trim().length() == 0 ) {
			rList.addAll(items );
			return rList;
		}

		TokenHolder dList = new TokenHolder (readIds, "");
		List <Integer> ints = new ArrayList <Integer> (dList.size());

		for ( int i = 0; i < dList.size(); i ++ ) {
			try {
				ints.add(new Integer (dList.get (i)));
			} catch (NumberFormatException e) {
			}
		}

		// Compare the IDs
		for (int i = 0; i < items.size(); i ++) {
			if ( ! ints.contains( new Integer ( items.get(i).getPages()) ) ) {
				rList.add (items.get(i));
			}
		}

		return rList;
	}

	public String getSerialNumber2 () {
		return this.serialNumber;
	}

	public void setLevel (int l) {
		this.level = l;
	}
}
