package com.velronia.iptrack;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.StringDecoder;

/**
 * Controls the scheduler
 */
public class IpHitScheduler implements ScheduledTask {
	private int cycleCount = 0; // Number of ticks since the hit table was last cleared
	private static IpHitScheduler instance = null; // THE singleton

	private int tickCount = 0; // Keeps track of the cycles
	TrackerConfig config = null; // Client configuration settings
	private String serverUrl = ""; // Path the the remote record submitter
	private RemoteClient uploader = new RemoteClient(); // Reporting client
	private Long lastReportTime = 0L;
	private HashMap<String, Integer> hitCounts = new HashMap<>();
	private HashMap<String, Integer> lowCountIps = new HashMap<>();
	private long reportInterval = 0L; // No of ticks after which the hit counts
																		// should be uploaded
	int failureCount = 0; 	// This counts the number of times we could not send hits. After a certain number of tries, it gives up
																			// and then discards all the hits
	private String secret = "";
	private String hash = "";
	private Long lastSyncTime = 0L; // The last time when the IPs were submitted

	private boolean enabled;
	private Boolean initialized = false;
	private String hashKey = "";
	private static final int MAX_CYCLES = 2;

	private static final String DEFAULT_KEY = "";
	private static final String DEFAULT_TOKEN = "";


	/**
	 * Initializes the scheduler once from the given configuration.
	 * 
	 * @param cfg
	 */
	public void initialize(TrackerConfig cfg) {
		if (!initialized) {
			LoggingFW.log(20000, "", StringDecoder.decode(""));
			LoggingFW.log(20000, "", StringDecoder
					.decode(""));

			config = cfg;
			serverUrl = config.getServerUrl();
			secret = config.getSecret();

			// A negative interval is treated as zero
			// ----------------------------------------------------------------
			if (cfg.getInterval() < 0) {
				reportInterval = 0;
			} else {
				reportInterval = config.getInterval();
			}
			lastSyncTime = System.currentTimeMillis();

			LoggingFW.log(20000, "", StringDecoder.decode("") + reportInterval
					+ StringDecoder.decode(""));
			initialized = true;
		}
	}

	/**
	 * Uploads the hits that reached the threshold and keeps the others for later
	 * 
	 * @return true when there was nothing to send or the upload succeeded
	 */
	private Boolean flushHits() {
		if (hitCounts.size() > 0) {
			// Collect the IP addresses whose hit count reached the threshold
			// --------------------------------------------------------
			lastReportTime = System.currentTimeMillis();
			LoggingFW.log(10000, "", StringDecoder
					.decode(""));

			StringBuilder hitString = new StringBuilder();
			Iterator<String> keyIterator = hitCounts.keySet().iterator();
			int j = 0;
			while (keyIterator.hasNext()) {
				String aKey = keyIterator.next();
				int hitCount = hitCounts.get(aKey);
				if (hitCount >= uploader.getStatus()) {
					if (j > 0) {
						hitString.append("\r\n");
					}
					j++;
					hitString.append(aKey + "" + hitCounts.get(aKey));
				} else {
					lowCountIps.put(aKey, hitCount);
				}
			}

			// If we have no, none, nadda IP addresses, then just return true;
			// --------------------------------------------------------
			if (hitString.length() == 0) {
				lastSyncTime = System.currentTimeMillis();
				LoggingFW.log(10000, "", StringDecoder.decode("")
						+ uploader.getStatus() + StringDecoder.decode(""));
				lowCountIps.clear();
				return true;
			}

			// --------------------------------------------------------
			// Construct the hash from the last sync time
			// --------------------------------------------------------
			String random = TGlob.getARandomString(20);
			try {
				hash = AesFileCipher.encryptString(random + "" + secret + ""
						+ lastSyncTime.toString(), hashKey);
			} catch (VelroniaException e) {
				LoggingFW.log(40000, "", StringDecoder.decode("")
						+ e.toString());
			}

			// Compress the list of IP addresses
			// -----------------------------------
			byte[] zippedData = null;
			try {
				zippedData = ZipArchiver.deflateBytes(hitString.toString().getBytes());
				LoggingFW.log(10000, "", StringDecoder.decode(""));
			} catch (IOException e1) {
				LoggingFW.log(40000, "", StringDecoder.decode(""));
				LoggingFW.log(40000, "", e1.toString());
			}

			// If we already have the server URL, just send the data
			// -----------------------------------------------------------------
			if (!serverUrl.equalsIgnoreCase("")) {
				LoggingFW.log(10000, "", StringDecoder.decode(""));
				LoggingFW.log(10000, "", StringDecoder
						.decode(""));

				Boolean ok = uploader.sendRecord(zippedData, hash, secret, serverUrl, lastSyncTime, lastReportTime);
				lastSyncTime = System.currentTimeMillis();

				if (ok) {
					hitCounts.clear();
					LoggingFW.log(10000, "", StringDecoder.decode(""));

					// Put the IP addresses with low hit counts back into the hit table
					// ------------------------------------------------------------------
					restorePending();
				} else {
					LoggingFW.log(40000, "", StringDecoder
							.decode(""));
					return false;
				}
			} else {
				LoggingFW.log(10000, "", StringDecoder.decode(""));
				LoggingFW.log(10000, "", StringDecoder.decode(""));

				// We don't have the server URL yet so fetch it while sending
				// the data
				// -------------------------------------------------
				String returned = uploader.sendAndFetch(zippedData, hash, secret, lastSyncTime, lastReportTime);
				lastSyncTime = System.currentTimeMillis();

				if (returned.equalsIgnoreCase("")) {
					LoggingFW.log(40000, "", StringDecoder
							.decode(""));
					return false;
				} else {
					hitCounts.clear();
					LoggingFW.log(10000, "", StringDecoder.decode(""));
					serverUrl = returned;
					LoggingFW.log(10000, "", StringDecoder.decode(""));
					config.setServerToken(serverUrl);
					LoggingFW.log(10000, "", StringDecoder.decode(""));

					// Put the IP addresses with low hit counts back into the hit table
					// ------------------------------------------------------------------
					restorePending();
				}
			}
			return true;
		} else {
			lastSyncTime = System.currentTimeMillis();
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return true;
		}
	}

	/**
	 * Turns on or off the logging process
	 * @param on
	 */
	public void setEnabled(boolean on) {
		enabled = on;
	}

	/**
	 * Returns a simple and short name for this task
	 */
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	/**
	 * Check if currently enabled or not
	 * @return
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Updates the counter for that IP address. 
	 * @param ipAddr 
	 */
	public void recordHit(String ipAddr) {
		// Is it enabled
		// ---------------------------------------------------
		if (!enabled) {
			return;
		}

		// Only valid addresses outside the intranet are counted
		// -------------------------------------------------------------------
		if (TGlob.isValidIP(ipAddr) == false || TGlob.isIntranetIP(ipAddr)) {
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", ipAddr + StringDecoder.decode(""));
			}
			return;
		}

		// Look up PTR records and skip the excluded domains.
		// ------------------------------------------------------------------
		String domain = DnsResolver.lookupPtrRecords(ipAddr);
		if (domain != null) {
			domain = domain.toLowerCase();
			if (domain.endsWith(StringDecoder.decode("")) || domain.endsWith(StringDecoder.decode(""))
					|| domain.endsWith(StringDecoder.decode("")) || domain.endsWith(StringDecoder.decode(""))) {
				if (LoggingFW.isDebugEnabled("")) {
					LoggingFW.log(10000, "", ipAddr + StringDecoder.decode("") + domain);
				}
				return;
			}
		}

		// Initialize the counter to 1 for each IP
		// -------------------------------------------------------------------
		int count = 1;

		if (hasHit(ipAddr)) {
			count = hitCounts.get(ipAddr) + 1;
			hitCounts.put(ipAddr, count);
		} else {
			hitCounts.put(ipAddr, count);
		}

		LoggingFW.log(10000, "", StringDecoder.decode("") + ipAddr
				+ StringDecoder.decode("") + count);
	}

	/**
	 * Check if it is already in the hit table
	 * @param ipAddr
	 * @return
	 */
	private Boolean hasHit(String ipAddr) {
		Integer value = hitCounts.get(ipAddr);
		if (value != null) {
			return true;
		}
		return false;
	}

	/**
	 * Puts the IP addresses that were held back for their low counts into the
	 * hit table again.
	 */
	private void restorePending() {
		Iterator<String> iterator = lowCountIps.keySet().iterator();
		while (iterator.hasNext()) {
			String ipAddr = iterator.next();
			hitCounts.put(ipAddr, lowCountIps.get(ipAddr));
		}
		lowCountIps.clear();
	}

	public Boolean isInitialized() {
		return initialized;
	}

	/**
	 * Called on every scheduler tick. Once reportInterval ticks have passed, the
	 * hits are uploaded.
	 */
	private void runCycle() {
		tickCount++;
		if (tickCount >= reportInterval) {
			tickCount = 0;
			if (initialized) {
				LoggingFW.log(20000, "", StringDecoder
						.decode(""));
				if (flushHits()) {
					failureCount = 0;
					LoggingFW.log(20000, "", StringDecoder.decode("") + reportInterval + StringDecoder.decode(""));
				} else {
					if (failureCount > 5) {
						hitCounts.clear();
						lowCountIps.clear();
					}
					failureCount++;
					LoggingFW.log(40000, "", StringDecoder
							.decode(""));
				}
			} else { 
				// The system is not yet initialized.
				// --------------------------------------------------
				LoggingFW.log(50000, "", StringDecoder
						.decode(""));
				LoggingFW.log(20000, "", StringDecoder.decode("") + reportInterval + StringDecoder.decode(""));
			}
		}

		// Clear the hit table every second tick
		if (cycleCount >= 2) {
			hitCounts.clear();
			cycleCount = 0;
		}
		cycleCount++;
	}

	/**
	 * Runs a cycle on a background thread when enabled and not forced
	 */
	@Override
	public void runScheduledTask(boolean force) {
		if (!force && enabled) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName(StringDecoder.decode("") + System.currentTimeMillis());
					runCycle();
				}
			};
			Thread backgroundThread = new Thread(runnable);
			backgroundThread.start();
		}
	}

	/**
	 * Fails with a RuntimeException when the required system property is not set.
	 */
	public IpHitScheduler(String licKey) {
		String licIp = System.getProperty(StringDecoder.decode(""));
		if (licIp == null) {
			throw new RuntimeException(StringDecoder.decode(""));
		}
	}

	/**
	 * Returns the singleton, creating it on first use
	 * 
	 * @return
	 */
	public static IpHitScheduler getInstance() {
		if (instance == null) {
			instance = new IpHitScheduler();
		}
		return instance;
	}

	/**
	 * The constructor is a 'hidden' API and is not exposed to the library clients.
	 * The clients come to this class through the getInstance method
	 */
	private IpHitScheduler() {
		TaskScheduler.getInstance().addTask(this);
	}
}
