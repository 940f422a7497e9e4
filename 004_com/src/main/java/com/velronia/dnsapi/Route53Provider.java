/*
 * Manages DNS records in AWS Route 53 through the AWS SDK, configured by three ConfigParam
 * entries: access key, secret and region. acceptEntry copies entry values into the credential and
 * region fields, and every remote operation builds a fresh client from those fields with
 * createClient and closes it afterwards. Zone names are matched to hosted zone ids by
 * findHostedZoneId, which compares against the trailing-dot form Route 53 uses. The fields must be
 * set, by the list constructor or acceptEntry, before any remote call; the no-argument constructor
 * leaves them null.
 */
package com.velronia.dnsapi;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.route53.Route53Client;
import software.amazon.awssdk.services.route53.model.Change;
import software.amazon.awssdk.services.route53.model.ChangeAction;
import software.amazon.awssdk.services.route53.model.ChangeBatch;
import software.amazon.awssdk.services.route53.model.ChangeResourceRecordSetsRequest;
import software.amazon.awssdk.services.route53.model.GetHostedZoneCountResponse;
import software.amazon.awssdk.services.route53.model.GetHostedZoneRequest;
import software.amazon.awssdk.services.route53.model.GetHostedZoneResponse;
import software.amazon.awssdk.services.route53.model.HostedZone;
import software.amazon.awssdk.services.route53.model.ListHostedZonesRequest;
import software.amazon.awssdk.services.route53.model.ListHostedZonesResponse;
import software.amazon.awssdk.services.route53.model.ListResourceRecordSetsRequest;
import software.amazon.awssdk.services.route53.model.ListResourceRecordSetsResponse;
import software.amazon.awssdk.services.route53.model.RRType;
import software.amazon.awssdk.services.route53.model.ResourceRecord;
import software.amazon.awssdk.services.route53.model.ResourceRecordSet;
import software.amazon.awssdk.services.route53.model.Route53Exception;

import unnamed.StringDecoder;

public class Route53Provider extends DnsProvider {

	/**
	 * These names are the keys matched by acceptEntry, getFieldNames, isKeyEntry and resetLabels.
	 */
	private static final String REGION_NAME = "Region";
	private String accessKey;
	private String secretKey;
	private String region;
	private static final String KEY_NAME = "key";
	private static final String SECRET_NAME = "Secret";

	/**
	 * Creates empty-valued params; the region param also gets the pipe-separated list of region
	 * ids. The credential fields stay null, so isConfigured is false until acceptEntry is called.
	 */
	public Route53Provider() {
		params = new ArrayList<ConfigParam>();
		params.add(new ConfigParam(KEY_NAME, ""));
		params.add(new ConfigParam(SECRET_NAME, ""));
		params.add(new ConfigParam(REGION_NAME, "",getRegionIdsCsv()));
		resetLabels();
	}
	
	@Override
	public boolean acceptEntry(ConfigParam entry) {
		if (entry.name.equals(KEY_NAME)) {
			accessKey = entry.value;
			return true;
		} else if (entry.name.equals(SECRET_NAME)) {
			secretKey = entry.value;
			return true;
		} else if (entry.name.equals(REGION_NAME)) {
			region = entry.value;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isSecretKey(String keyName) {
		return keyName.equals(SECRET_NAME);
	}

	/**
	 * Unlike the other constructor, this one doesn't call resetLabels; entries with unknown names
	 * are ignored by acceptEntry.
	 */
	public Route53Provider(List<ConfigParam> params) {
		this.params = params;
		for (ConfigParam entry : params)
			acceptEntry(entry);
	}

	private Region getRegion() {
		return Region.of(region);
	}

	@Override
	public String getKeyLabel() {
		return "Access Key";
	}

	@Override
	public boolean isKeyEntry(ConfigParam entry) {
		if (entry.name.equals(KEY_NAME))
			return true;
		return false;
	}

	@Override
	protected List<String> listZoneNames() {

		// The finally block closes the client even when listHostedZones throws. Zones are read
		// from a single listHostedZones response; no continuation marker is followed.
		Route53Client route53 = createClient();
		try {
			ListHostedZonesResponse response = route53
					.listHostedZones(ListHostedZonesRequest.builder().build());

			List<String> zones = new ArrayList<String>();
			for (HostedZone zone : response.hostedZones()) {
				String name = zone.name();
				// Hosted zone names end with a trailing '.', which is removed
				if (name.endsWith("."))
					name = name.substring(0, name.length() - 1);
				zones.add(name);
				LoggingFW.log(10000, "DnsProviderDebug", StringDecoder.decode("") + name + StringDecoder.decode("") + getProviderName());
			}
			return zones;
		} finally {
			route53.close();
		}
	}

	/**
	 * Reads from params, not the accessKey field, so it reflects the param list even if
	 * acceptEntry never ran.
	 */
	@Override
	public String getAccessKey() {
		for (ConfigParam entry : params) {
			if (entry.name.equals(KEY_NAME))
				return entry.value;
		}
		return "";
	}

	@Override
	public List<String> getFieldNames() {
		List<String> fieldNames = new ArrayList<String>();
		fieldNames.add(KEY_NAME);
		fieldNames.add(SECRET_NAME);
		fieldNames.add(REGION_NAME);
		return fieldNames;
	}


	// Any type without an explicit mapping is treated as TXT.
	private RRType toRRType(DnsRecordType dnsRecordType) {
		// Used by both upsertRecord and lookupRecords, so writes and lookups map types the same
		// way.
		RRType rtrrt = RRType.TXT;
		if (dnsRecordType == DnsRecordType.a)
			return RRType.A;
		else if (dnsRecordType == DnsRecordType.aaaa)
			return RRType.AAAA;
		else if (dnsRecordType == DnsRecordType.cname)
			return RRType.CNAME;
		else if (dnsRecordType == DnsRecordType.mx)
			return RRType.MX;
		return rtrrt;
	}

	/**
	 * Region ids are sorted alphabetically and joined with "|".
	 */
	public String getRegionIdsCsv() {
		List<Region> regions = Region.regions();
		List<String> regionIds = new ArrayList<String>();
		for (Region region : regions)
			regionIds.add(region.id());
		Collections.sort(regionIds);
		return TGlob.listToCSV(regionIds, "|");
	}

	@Override
	protected boolean upsertRecord(String zone, String name, DnsRecordType dnsRecordType, DnsRecord dnsRecord) {
		// Flow: resolve the hosted zone id, build one UPSERT change for the record set, and send
		// it in a single batch.
		Route53Client route53 = createClient();
		String hostedZoneId = findHostedZoneId(route53, zone);
		// Here the client must be closed directly, because the try/finally below has not been
		// reached yet.
		if (hostedZoneId == null) {
			dnsRecord.content = StringDecoder.decode("") + zone + StringDecoder.decode("") + lastError;
			route53.close();
			return false;
		}

		// The record value comes from dnsRecord.id. For TXT it is split into pieces of at most 255
		// characters, the DNS limit for one TXT character-string, and each piece is opened with a
		// quote.
		String value = dnsRecord.id;
		if (dnsRecordType == DnsRecordType.txt) {
			StringBuffer finalText = new StringBuffer();
			for (String txt : TGlob.splitLongText(dnsRecord.id, 255))
				finalText.append("\"").append(txt).append(StringDecoder.decode(""));
			value = finalText.toString();
		}
		ResourceRecord rralue = ResourceRecord.builder().value(value).build();

		RRType type = toRRType(dnsRecordType);
		if (!name.equalsIgnoreCase(StringDecoder.decode("")))
			name = name + "." + zone;
		else
			name = zone;
		// The TTL is taken from dnsRecord.priority. UPSERT creates the record set or replaces it
		// with this single value.
		Change rec01 = Change.builder().action(ChangeAction.UPSERT)
				.resourceRecordSet(ResourceRecordSet.builder().name(name).type(type).ttl(Long.valueOf(dnsRecord.priority))
						.resourceRecords(rralue).build())
				.build();

		ChangeBatch rsbatch = ChangeBatch.builder().changes(rec01).build();
		ChangeResourceRecordSetsRequest creqs = ChangeResourceRecordSetsRequest.builder().hostedZoneId(hostedZoneId)
				.changeBatch(rsbatch).build();

		try {
			// Only Route53Exception is caught, logged and copied into dnsRecord.content; other
			// runtime exceptions propagate, though the client is still closed.
			route53.changeResourceRecordSets(creqs);
		} catch (Route53Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + dnsRecordType + StringDecoder.decode("") + dnsRecord.target + StringDecoder.decode("") + e.getMessage());
			dnsRecord.content = e.getMessage();
			return false;
		} finally {
			route53.close();
		}
		return true;
	}

	@Override
	public boolean isConfigured() {
		// Only the two credentials are checked; an unset region does not make this false.
		if (accessKey == null || secretKey == null || accessKey.length() <= 0 || secretKey.length() <= 0)
			return false;
		return true;
	}

	/**
	 * Result codes: 1 when the zone count call succeeds, which also sets verificationStatus to
	 * working; -1 for a Route53Exception with status 403, with its message appended to sbReply; 0
	 * for a Route53Exception with any other status; -2 for any other Throwable.
	 */
	@Override
	protected int verifyCredentials(String ipAddress, StringBuffer sbReply) {
		Route53Client client = null;
		try {
			client = createClient();
			GetHostedZoneCountResponse response = client.getHostedZoneCount();
			Long count = response.hostedZoneCount();
			LoggingFW.log(20000, this, StringDecoder.decode("") + count);
			verificationStatus = VerificationStatus.working;
			return 1;
		} catch (Route53Exception e) {
			LoggingFW.log(40000, this,
					e.getClass().getName() + StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + e.statusCode());
			if (e.statusCode() == 403) {
				// 403 is unauthorized/Forbidden
				sbReply.append(e.getMessage());
				return -1;
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
			sbReply.append(e.getMessage());
			return -2; // Unknown exception
		} finally {
			if (client != null)
				client.close();
		}
		return 0;
	}

	@Override
	public void resetLabels() {
		// Only the three known names are relabelled; other entries keep their labels.
		if (params == null)
			return;
		for (ConfigParam entry : params) {
			if (entry.name.equals(KEY_NAME))
				entry.label = "Access Key";
			else if (entry.name.equals(SECRET_NAME))
				entry.label = "Secret";
			else if (entry.name.equals(REGION_NAME))
				entry.label = "Region";
		}
	}

	@Override
	public String getProviderName() {
		return "AWS Route 53";
	}

	@Override
	protected DnsQueryResult lookupRecords(String zone, String subdomain, DnsRecordType recordType) {
		Route53Client client = createClient();
		String hosted_zone_id = findHostedZoneId(client, zone);
		GetHostedZoneRequest req01 = GetHostedZoneRequest.builder().id(hosted_zone_id).build();
		DnsQueryResult result = new DnsQueryResult();
		try {
			GetHostedZoneResponse response = client.getHostedZone(req01);
			if (response.hostedZone() != null) {
				String FQDN = subdomain + "." + response.hostedZone().name();
				zone = subdomain + "." + zone;
				// maxItems "1" returns the first record set at or after this name and type in
				// Route 53's order, which may be a different record. The name and type check below
				// confirms it is the one wanted; otherwise a placeholder record is returned
				// instead of an error.
				ListResourceRecordSetsRequest rreq = ListResourceRecordSetsRequest.builder().hostedZoneId(hosted_zone_id)
						.startRecordName(zone).startRecordType(toRRType(recordType)).maxItems("1").build();

				ListResourceRecordSetsResponse aresponse = client.listResourceRecordSets(rreq);
				if (aresponse.hasResourceRecordSets() && aresponse.resourceRecordSets().size() > 0) {
					ResourceRecordSet rrset = aresponse.resourceRecordSets().get(0);
					if (rrset.name().equals(FQDN) && rrset.type().equals(toRRType(recordType))) {
						List<ResourceRecord> rr = rrset.resourceRecords();
						for (ResourceRecord rec : rr) {
							DnsRecord record = new DnsRecord();
							record.id = rec.value();
							result.records.add(record);
						}
					} else {
						DnsRecord record = new DnsRecord();
						record.id = "No matching record found";
						result.records.add(record);
					}
				} else {
					result.error = new ErrorInfo();
					result.error.message = "No resource record sets found in the specified name.";
					result.error.code = "NotFound";
				}
			} else {
				result.error = new ErrorInfo();
				result.error.message = "Hosted zone not found.";
				result.error.code = "HostZoneNotFound";
			}
		} catch (Route53Exception e) {
			result.error = new ErrorInfo();
			result.error.message = e.getMessage();
			result.error.code = "Error";
			// On failure, count holds the HTTP status code instead of a record count.
			result.count = e.statusCode(); // Use status code
		} finally {
			client.close();
		}
		return result;
	}

	// Returns hosted zone ID for given zone name
	private String findHostedZoneId(Route53Client route53Client, String zone) {
		// A zone matches only when the name, given without its trailing dot, plus "." equals the
		// hosted zone name. Only one listHostedZones response is searched, and null is returned
		// when nothing matches.
		ListHostedZonesResponse response = route53Client.listHostedZones(ListHostedZonesRequest.builder().build());
		for (HostedZone temp : response.hostedZones()) {
			if (temp.name().equals(zone + "."))
				return temp.id();
		}
		return null;
	}

	private Route53Client createClient() {
		// The anonymous provider builds basic credentials from the current accessKey and secretKey
		// fields each time resolveCredentials runs.
		AwsCredentialsProvider acp02 = new AwsCredentialsProvider() {
			@Override
			public AwsCredentials resolveCredentials() {
				return AwsBasicCredentials.create(accessKey, secretKey);
			}
		};
		Route53Client route53 = Route53Client.builder().region(getRegion()).credentialsProvider(acp02).build();
		return route53;
	}
}
