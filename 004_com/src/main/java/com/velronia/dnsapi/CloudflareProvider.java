/*
 * Adds and looks up DNS records through Cloudflare's zones API with one API token, taken from the
 * "Token" configuration parameter. Each operation builds a new HttpDnsProvider client from the
 * current token, sends its requests and then reads the records, error and status code the client
 * holds. Record operations first turn the zone name into its zone id with a name query. They then
 * query that zone's dns_records by type and full name, updating the first match or creating a
 * record when there is none. A VelroniaException is turned into an error message in the record's
 * content or in the query result.
 */
package com.velronia.dnsapi;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The zones API of Cloudflare (an API token), through HttpDnsProvider.
 */
public class CloudflareProvider extends DnsProvider {

	/**
	 * This is the only configuration parameter, and acceptEntry, isSecretKey, isKeyEntry and
	 * resetLabels all match it case-sensitively.
	 */
	private static final String TOKEN_NAME = "Token";
	private static final String API_URL = "https://api.cloudflare.com/client/v4/zones";
	/**
	 * Only acceptEntry sets it, and it stays null until a "Token" parameter is seen, which
	 * isConfigured checks.
	 */
	private String apiToken;

	/**
	 * Starts with one empty token parameter, so isConfigured is false until a value is accepted.
	 */
	public CloudflareProvider() {
		params = new ArrayList<ConfigParam>();
		params.add(new ConfigParam(TOKEN_NAME, ""));
		resetLabels();
	}

	/**
	 * Takes the stored parameters as given and copies the token out of them, without resetting
	 * their labels.
	 */
	public CloudflareProvider(List<ConfigParam> params) {
		this.params = params;
		for (ConfigParam entry : params)
			acceptEntry(entry);
	}

	/**
	 * A new client for every call, so nothing a previous operation read is seen by the next.
	 */
	private HttpDnsProvider createClient() {
		return new HttpDnsProvider(apiToken);
	}

	@Override
	public boolean acceptEntry(ConfigParam entry) {
		if (entry.name.equals(TOKEN_NAME)) {
			apiToken = entry.value;
			return true;
		}
		return false;
	}

	@Override
	public boolean isSecretKey(String keyName) {
		return keyName.equals(TOKEN_NAME);
	}

	@Override
	public String getKeyLabel() {
		return "API Token";
	}

	@Override
	public boolean isKeyEntry(ConfigParam entry) {
		return entry.name.equals(TOKEN_NAME);
	}

	@Override
	public List<String> getFieldNames() {
		List<String> fieldNames = new ArrayList<String>();
		fieldNames.add(TOKEN_NAME);
		return fieldNames;
	}

	@Override
	public boolean isConfigured() {
		return apiToken != null && apiToken.length() > 0;
	}

	@Override
	public void resetLabels() {
		if (params == null)
			return;
		for (ConfigParam entry : params) {
			if (entry.name.equals(TOKEN_NAME))
				entry.label = "API Token";
		}
	}

	@Override
	public String getProviderName() {
		return DnsProviderRegistry.CLOUDFLARE_NAME;
	}

	@Override
	protected List<String> listZoneNames() {
		List<String> zones = new ArrayList<String>();
		HttpDnsProvider client = createClient();
		try {
			// One request asking for up to 50 zones, and each returned record's name is taken as a
			// zone name.
			client.sendRequest(API_URL + "?per_page=50", null, HttpApiClient.RequestType.get);
			for (DnsRecord rec : client.records)
				zones.add(rec.name);
		} catch (VelroniaException e) {
			// Keeps the message for getLastError and still returns the zones gathered so far,
			// possibly none.
			lastError = e.getMessage();
			LoggingFW.log(40000, this, getProviderName() + ": " + e.getMessage());
		}
		return zones;
	}

	@Override
	protected int verifyCredentials(String ipAddress, StringBuffer sbReply) {
		HttpDnsProvider client = createClient();
		try {
			client.sendRequest(API_URL, null, HttpApiClient.RequestType.get);
		} catch (Throwable e) {
			sbReply.append(e.getMessage());
			return -2;
		}
		// The result is 1 on status 200, -1 on 401 or 403, 0 on any other status and -2 if the
		// request threw, so for example a 500 gives 0 with the API's error message, if any,
		// appended to sbReply.
		if (client.statusCode == 200)
			return 1;
		if (client.error != null)
			sbReply.append(client.error.message);
		return client.statusCode == 401 || client.statusCode == 403 ? -1 : 0;
	}

	/** The id of the first object in the answer's result list, or null if the list is empty. */
	private static String firstResultId(String response) {
		// A missing or empty "result" array gives null, and so does a first object without "id",
		// and callers treat null as not found.
		JSONArray result = new JSONObject(response).optJSONArray("result");
		if (result == null || result.length() == 0)
			return null;
		return result.getJSONObject(0).optString("id", null);
	}

	private static String fullName(String zone, String name) {
		if (name == null || name.isEmpty() || name.equals("@"))
			return zone;
		return name + "." + zone;
	}

	private static String recordsUri(String zoneId, String zone, String name, DnsRecordType type) {
		return API_URL + "/" + zoneId + "/dns_records?type=" + type.name().toUpperCase(Locale.ROOT) + "&name=" + fullName(zone, name);
	}

	@Override
	protected boolean upsertRecord(String zone, String name, DnsRecordType dnsRecordType, DnsRecord dnsRecord) {
		HttpDnsProvider client = createClient();
		try {
			// The record lookup and the write both address the zone by its id, so the name is
			// resolved first.
			String zoneId = firstResultId(client.sendRequest(API_URL + "?name=" + zone, null, HttpApiClient.RequestType.get));
			if (zoneId == null) {
				// With no zone id, the API's error message or a not-found note goes into the
				// record's content for the caller.
				dnsRecord.content = client.error != null ? client.error.message : "Zone not found: " + zone;
				return false;
			}
			String recordId = firstResultId(client.sendRequest(recordsUri(zoneId, zone, name, dnsRecordType), null, HttpApiClient.RequestType.get));
			// The record carries the full name and the upper-case type before it is written.
			dnsRecord.name = fullName(zone, name);
			dnsRecord.type = dnsRecordType.name().toUpperCase(Locale.ROOT);
			// An existing first match is updated in place; otherwise a new record is created in
			// the zone.
			if (recordId != null)
				return client.updateRecord(dnsRecord, zoneId, recordId);
			return client.createRecord(dnsRecord, zoneId);
		} catch (VelroniaException e) {
			dnsRecord.content = e.getMessage();
			return false;
		}
	}

	@Override
	protected DnsQueryResult lookupRecords(String zone, String subdomain, DnsRecordType recordType) {
		HttpDnsProvider client = createClient();
		DnsQueryResult result = new DnsQueryResult();
		try {
			String zoneId = firstResultId(client.sendRequest(API_URL + "?name=" + zone, null, HttpApiClient.RequestType.get));
			if (zoneId == null) {
				result.error = new ErrorInfo();
				// A zone name that resolves to no id gives a HostZoneNotFound error and no
				// records.
				result.error.message = "Hosted zone not found.";
				result.error.code = "HostZoneNotFound";
				return result;
			}
			client.sendRequest(recordsUri(zoneId, zone, subdomain, recordType), null, HttpApiClient.RequestType.get);
			result.records.addAll(client.records);
			result.count = client.records.size();
			result.error = client.error;
			// An answer with no error but no records is still reported as NotFound, so callers can
			// test error alone.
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
