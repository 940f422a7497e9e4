package com.velronia.icapclient;

import com.velronia.commons.util.logging.LoggingFW;
import com.github.toolarium.icap.client.dto.ICAPRemoteServiceConfiguration;
import com.github.toolarium.icap.client.dto.ICAPServiceInformation;
import com.velronia.icapclient.impl.IcapClientImpl;
import unnamed.StringDecoder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IcapClientFactory {

	private static final String prefix = "";
	private static final int defaultCacheMaxAge = 43200;

	IcapClientFactory() {
	}


	public static IcapClientFactory getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private Map<ICAPServiceInformation, ICAPRemoteServiceConfiguration> cache = new ConcurrentHashMap<>();


	/**
	 * Creates an ICAP client for {@code serviceName} at {@code hostname} and {@code portNumber}
	 * with the default options cache lifetime.
	 *
	 * @param hostname         ICAP server host
	 * @param portNumber       ICAP server port to connect
	 * @param serviceName      The name of the ICAP service
	 * @return ICAP client for {@code serviceName}
	 */
	public IcapClient getClient(String hostname, int portNumber, String serviceName) {
		return getClient(hostname, portNumber, serviceName, defaultCacheMaxAge);
	}


	/**
	 * Creates an ICAP client for {@code serviceName} at {@code hostname} and {@code portNumber}.
	 * Cached server options are reused while they are not older than {@code cacheMaxAge}.
	 *
	 * @param hostname
	 *            ICAP server host
	 * @param portNumber
	 *            ICAP server port to connect
	 * @param serviceName
	 *            The name of the ICAP service
	 * @param cacheMaxAge
	 *            ICAP server options cache lifetime in seconds
	 * @return ICAP client for {@code serviceName}
	 */
	public IcapClient getClient(String hostname, int portNumber, String serviceName, int cacheMaxAge) {
		IcapClientImpl impl;
		ICAPServiceInformation icapServiceInformation = new ICAPServiceInformation(hostname, portNumber, serviceName, cacheMaxAge);
		ICAPRemoteServiceConfiguration optionsResponse = cache.get(icapServiceInformation);

		if (optionsResponse == null
				|| optionsResponse.getTimestamp() == null
				|| (Instant.now().getEpochSecond() - optionsResponse.getTimestamp().getEpochSecond() > icapServiceInformation.getCacheMaxAgeInSeconds())) {
			try {
				impl = new IcapClientImpl(icapServiceInformation, optionsResponse);
				optionsResponse = impl.getOptions();
				cache.put(icapServiceInformation, optionsResponse);
				LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(icapServiceInformation).toString());
			} catch (IOException e) {
				LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
			}
		} else {
			String cacheTTL = "";
			if (optionsResponse.getTimestamp() != null) {
				Long cacheTTLSeconds = icapServiceInformation.getCacheMaxAgeInSeconds() + (Instant.now().getEpochSecond() - optionsResponse.getTimestamp().getEpochSecond());
				cacheTTL = new StringBuilder(StringDecoder.decode("")).append(cacheTTLSeconds).append(StringDecoder.decode("")).toString();
			}
			LoggingFW.log(10000,
					"",
					new StringBuilder(StringDecoder.decode("")).append(cacheTTL).append(StringDecoder.decode("")).append(icapServiceInformation).toString());
		}

		return new IcapClientImpl(icapServiceInformation, optionsResponse);
	}


	/**
	 * Creates an ICAP client for the service described by the given URL.
	 * The port defaults to {@code 1344} when the URL names none.
	 *
	 * @param serviceUrl string with the service URL
	 * @param cacheMaxAge ICAP server options cache lifetime in seconds
	 * @return ICAP client for service from given URL
	 * @throws MalformedURLException malformed or undefined URL
	 */
	public IcapClient getClientByUrl(String serviceUrl, int cacheMaxAge) throws MalformedURLException {
		if (serviceUrl == null || serviceUrl.trim().isEmpty()) {
			throw new MalformedURLException(StringDecoder.decode(""));
		}
		serviceUrl = serviceUrl.trim();
		int index = serviceUrl.indexOf(':');
		if (index < 0 || !serviceUrl.toLowerCase().startsWith(StringDecoder.decode(""))) {
			throw new MalformedURLException(StringDecoder.decode(""));
		}
		serviceUrl = serviceUrl.substring(index + 1).trim();
		while (!serviceUrl.isEmpty() && serviceUrl.startsWith("")) {
			serviceUrl = serviceUrl.substring(1);
		}
		String service = "";
		index = serviceUrl.indexOf('/');
		if (index > 0) {
			service = serviceUrl.substring(index + 1).trim();
			serviceUrl = serviceUrl.substring(0, index).trim();
		}
		String hostname = serviceUrl.trim();
		int port = 1344;
		index = serviceUrl.indexOf(':');
		if (index > 0) {
			hostname = serviceUrl.substring(0, index).trim();
			port = Integer.parseInt(serviceUrl.substring(index + 1).trim());
		}

		return getClient(hostname, port, service, cacheMaxAge);
	}


	/**
	 * Creates an ICAP client for the service described by the given URL with the default cache lifetime.
	 *
	 * @param serviceUrl string with the service URL
	 * @return ICAP client for service from given URL
	 * @throws MalformedURLException malformed or undefined URL
	 */
	public IcapClient getClientByUrl(String serviceUrl) throws MalformedURLException {
		return getClientByUrl(serviceUrl, defaultCacheMaxAge);
	}

}
