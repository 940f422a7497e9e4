package com.velronia.iptrack;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;

import unnamed.StringDecoder;

/**
 * Client side of IpTracker
 */
public class IpTracker {
	private static IpTracker instance = null; // THE singleton

	TrackerConfig config = null; // Client configuration settings
	private String serverToken = "";
	private String secret = "";
	private String hash = "";
	private RemoteReportClient reporter = new RemoteReportClient(); // Reporting
																	// client
	private boolean enabled = false; // By default is off
	private Boolean initialized = false;
	private String salt = "";

	private static final String defaultKey = "";
	private static final String defaultSeed = "";

	public void trackIp(String address, int http_code) {
		sendIpReport(address, http_code);
	}

	/**
	 * Initializes the tracker once from the given configuration.
	 * 
	 * @param cfg
	 */
	public void initialize(TrackerConfig cfg) {
		if (!initialized) {
			LoggingFW.log(20000, "", StringDecoder
					.decode(""));
			LoggingFW.log(20000, "", StringDecoder
					.decode(""));

			config = cfg;
			serverToken = config.getServerUrl();
			secret = config.getSecret();
			initialized = true;
		}
	}

	/**
	 * The constructor is a 'hidden' API and is not exposed to the library clients.
	 * The clients come to this class through the getInstance method
	 */
	private IpTracker() {
	}

	/**
	 * Fails with a RuntimeException when the required system property is not set.
	 */
	public IpTracker(String licKey) {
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
	public static IpTracker getInstance() {
		if (instance == null) {
			instance = new IpTracker();
		}
		return instance;
	}

	/**
	 * Sends IP address information to central location.
	 * @param target is the IP address to report
	 * @param port 
	 */
	private void sendIpReport(String target, int port) {
		// It is off by default.
		// ---------------------------------------------------
		if (!enabled) {
			return;
		}

		// Only valid addresses outside the intranet are reported
		// -------------------------------------------------------------------
		if (TGlob.isValidIP(target) == false || TGlob.isIntranetIP(target)) {
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", target + StringDecoder.decode(""));
			}
			return;
		}

		// Look up PTR records and skip the excluded domains.
		// ------------------------------------------------------------------
		String domain = DnsResolver.lookupPtrRecords(target);
		if (domain != null) {
			domain = domain.toLowerCase();
			if (domain.endsWith(StringDecoder.decode("")) || domain.endsWith(StringDecoder.decode(""))
					|| domain.endsWith(StringDecoder.decode("")) || domain.endsWith(StringDecoder.decode(""))) {
				if (LoggingFW.isDebugEnabled("")) {
					LoggingFW.log(10000, "", target + StringDecoder.decode("") + domain);
				}
				return;
			}
		}

		LoggingFW.log(10000, "", StringDecoder.decode("") + target);
		LoggingFW.log(10000, "", StringDecoder.decode(""));

		String ipAddress = target + StringDecoder.decode("") + port;
		String random = TGlob.getARandomString(20);
		Long unixTimestamp = System.currentTimeMillis();

		try {
			hash = AesFileCipher.encryptText(random + "" + secret + ""
					+ unixTimestamp.toString(), salt);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, "", StringDecoder.decode("")
					+ e.toString());
		}
		if (!serverToken.equalsIgnoreCase("")) {
			// We got the ServerToken already. All we need to do is send
			// the data for reporting
			// ----------------------------------------------------------
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			LoggingFW.log(10000, "",
					StringDecoder.decode(""));

			Boolean ok = reporter.sendReport(ipAddress, hash, secret, serverToken, unixTimestamp, unixTimestamp);
			if (ok) {
				LoggingFW.log(10000, "", StringDecoder
						.decode(""));
			} else {
				LoggingFW.log(40000, "", StringDecoder
						.decode(""));
			}
		} else {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			LoggingFW.log(10000, "",
					StringDecoder.decode(""));

			// We don't have the server token yet so fetch it and pass it
			// on to the configuration
			// -------------------------------------------------
			String returned = reporter.requestValue(ipAddress, hash, secret, unixTimestamp, unixTimestamp);
			if (returned.equalsIgnoreCase("")) {
				LoggingFW.log(40000, "", StringDecoder
						.decode(""));
				return;
			} else {
				LoggingFW.log(10000, "",
						StringDecoder.decode(""));
				serverToken = returned;
				LoggingFW.log(10000, "",
						StringDecoder.decode(""));
				config.setServerToken(serverToken);
				LoggingFW.log(10000, "", StringDecoder.decode(""));
			}
		}
	}

	/**
	 * Enable or disable 
	 * @param on
	 */
	public void setEnabled(boolean on) {
		enabled = on;
	}


	/**
	 * Check if it is enabled. Obviously it is off by default.
	 * @return
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public Boolean isInitialized() {
		return initialized;
	}
}
