/*
 * Adds and looks up DNS records through GoDaddy's domains API with an API key and secret, using
 * the OTE base URL instead of the production one when the inherited ote flag is set. Each
 * operation creates a new JsonHttpDnsProvider client from the current key and secret. Records are
 * addressed directly by zone, upper-case type and name in the URL, so no zone id is looked up. A
 * record is written with one PUT, while lookups and zone listing are single GETs whose outcome is
 * read from the client's records, error and status code.
 */
package com.velronia.dnsapi;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The domains API of GoDaddy (an API key and secret; OTE is its test environment), through JsonHttpDnsProvider.
 */
public class GoDaddyProvider extends DnsProvider {

	/**
	 * acceptEntry, isKeyEntry and resetLabels match these names case-sensitively, so "key" stays
	 * lower-case and "Secret" stays capitalized.
	 */
	private static final String KEY_NAME = "key";
	private static final String SECRET_NAME = "Secret";
	private static final String API_URL = "https://api.godaddy.com/v1/domains";
	private static final String OTE_API_URL = "https://api.ote-godaddy.com/v1/domains";
	/**
	 * Both are set only through acceptEntry, and isConfigured needs both to be non-empty.
	 */
	private String apiKey;
	private String apiSecret;

	public GoDaddyProvider() {
		params = new ArrayList<ConfigParam>();
		params.add(new ConfigParam(KEY_NAME, ""));
		params.add(new ConfigParam(SECRET_NAME, ""));
		resetLabels();
	}

	public GoDaddyProvider(List<ConfigParam> params) {
		this.params = params;
		for (ConfigParam entry : params)
			acceptEntry(entry);
	}

	/**
	 * Builds a mutable parameter list from the pair and passes it to the list constructor, then
	 * sets ote afterwards; that order is enough because baseUrl reads ote on each request.
	 */
	public GoDaddyProvider(String apiKey, String apiSecret, boolean ote) {
		this(new ArrayList<ConfigParam>(Arrays.asList(new ConfigParam(KEY_NAME, apiKey), new ConfigParam(SECRET_NAME, apiSecret))));
		this.ote = ote;
	}

	private String baseUrl() {
		// The URL is chosen on every request, so a setOte call takes effect on the next operation.
		return ote ? OTE_API_URL : API_URL;
	}

	private JsonHttpDnsProvider createClient() {
		return new JsonHttpDnsProvider(apiKey, apiSecret);
	}

	@Override
	public boolean acceptEntry(ConfigParam entry) {
		if (entry.name.equals(KEY_NAME)) {
			apiKey = entry.value;
			return true;
		} else if (entry.name.equals(SECRET_NAME)) {
			apiSecret = entry.value;
			return true;
		}
		return false;
	}

	@Override
	public boolean isSecretKey(String keyName) {
		// Only the secret counts as secret, while the key is the key entry that getAccessKey
		// returns.
		return keyName.equals(SECRET_NAME);
	}

	@Override
	public String getKeyLabel() {
		return "API Key";
	}

	@Override
	public boolean isKeyEntry(ConfigParam entry) {
		return entry.name.equals(KEY_NAME);
	}

	@Override
	public List<String> getFieldNames() {
		List<String> fieldNames = new ArrayList<String>();
		fieldNames.add(KEY_NAME);
		fieldNames.add(SECRET_NAME);
		return fieldNames;
	}

	@Override
	public boolean isConfigured() {
		return apiKey != null && apiSecret != null && apiKey.length() > 0 && apiSecret.length() > 0;
	}

	@Override
	public void resetLabels() {
		if (params == null)
			return;
		for (ConfigParam entry : params) {
			if (entry.name.equals(KEY_NAME))
				entry.label = "API Key";
			else if (entry.name.equals(SECRET_NAME))
				entry.label = "API Secret";
		}
	}

	@Override
	public String getProviderName() {
		return DnsProviderRegistry.GODADDY_NAME;
	}

	@Override
	protected List<String> listZoneNames() {
		List<String> zones = new ArrayList<String>();
		JsonHttpDnsProvider client = createClient();
		try {
			client.sendRequest(baseUrl(), null, HttpApiClient.RequestType.get);
			// Each returned record's target is taken as a zone name.
			for (DnsRecord rec : client.records)
				zones.add(rec.target);
		} catch (VelroniaException e) {
			lastError = e.getMessage();
			LoggingFW.log(40000, this, getProviderName() + ": " + e.getMessage());
		}
		return zones;
	}

	@Override
	protected int verifyCredentials(String ipAddress, StringBuffer sbReply) {
		JsonHttpDnsProvider client = createClient();
		try {
			client.sendRequest(baseUrl(), null, HttpApiClient.RequestType.get);
		} catch (Throwable e) {
			sbReply.append(e.getMessage());
			return -2;
		}
		// The result is 1 for status 200, -1 for 401 or 403, 0 for any other status and -2 when
		// the request threw, with the reason appended to sbReply.
		if (client.statusCode == 200)
			return 1;
		if (client.error != null)
			sbReply.append(client.error.message);
		return client.statusCode == 401 || client.statusCode == 403 ? -1 : 0;
	}

	@Override
	protected boolean upsertRecord(String zone, String name, DnsRecordType dnsRecordType, DnsRecord dnsRecord) {
		JsonHttpDnsProvider client = createClient();
		// For example zone "example.com", type txt and name "_acme" give baseUrl() +
		// "/example.com/records/TXT/_acme", and the record is sent as the client's request body.
		String uri = baseUrl() + "/" + zone + "/records/" + dnsRecordType.name().toUpperCase(Locale.ROOT) + "/" + name;
		try {
			client.sendRequest(uri, client.getRequestBody(dnsRecord), HttpApiClient.RequestType.put);
		} catch (VelroniaException e) {
			dnsRecord.content = e.getMessage();
			return false;
		}
		// Only status 200 counts as success; otherwise the API's error message, or the raw
		// response body when no error was parsed, goes into the record's content.
		if (client.statusCode == 200)
			return true;
		dnsRecord.content = client.error != null ? client.error.message : client.responseBody;
		return false;
	}

	@Override
	protected DnsQueryResult lookupRecords(String zone, String subdomain, DnsRecordType recordType) {
		JsonHttpDnsProvider client = createClient();
		// This uses the same URL shape as upsertRecord, but is read with GET.
		String uri = baseUrl() + "/" + zone + "/records/" + recordType.name().toUpperCase(Locale.ROOT) + "/" + subdomain;
		DnsQueryResult result = new DnsQueryResult();
		try {
			client.sendRequest(uri, null, HttpApiClient.RequestType.get);
			result.records.addAll(client.records);
			result.count = client.records.size();
			result.error = client.error;
			// An empty answer with no error is reported as NotFound, so callers can test error
			// alone.
			if (result.error == null && result.records.isEmpty()) {
				result.error = new ErrorInfo();
				result.error.message = "No matching record found";
				result.error.code = "NotFound";
			}
		} catch (VelroniaException e) {
			// A request that failed becomes an error with the code Error.
			result.error = new ErrorInfo();
			result.error.message = e.getMessage();
			result.error.code = "Error";
		}
		return result;
	}
}
