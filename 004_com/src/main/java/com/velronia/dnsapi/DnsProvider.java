package com.velronia.dnsapi;

import java.util.ArrayList;
import java.util.List;

/**
 * A DNS hosting provider whose API adds and looks up records in the zones of its account.
 * The registry keeps one per configured account; each provider serves its associated domains.
 */
public abstract class DnsProvider {

	public enum VerificationStatus { unknown, working, failed, disabled }

	long id;
	String friendlyName;
	List<ConfigParam> params;
	List<String> domains = new ArrayList<String>();
	// Zones of the account found by the last connection test that are not associated yet
	List<String> stagedHosts = new ArrayList<String>();
	String lastError = "";
	VerificationStatus verificationStatus = VerificationStatus.unknown;
	boolean ote;

	/** Takes the value of one configuration parameter; false if the name is not the provider's. */
	public abstract boolean acceptEntry(ConfigParam entry);

	public abstract boolean isSecretKey(String keyName);

	public abstract String getKeyLabel();

	public abstract boolean isKeyEntry(ConfigParam entry);

	/** The value of the provider's key entry, "" when it has none. */
	public String getAccessKey() {
		for (ConfigParam entry : params) {
			if (isKeyEntry(entry))
				return entry.value;
		}
		return "";
	}

	public abstract List<String> getFieldNames();

	public abstract boolean isConfigured();

	public abstract void resetLabels();

	public abstract String getProviderName();

	/** The names of the zones the account holds, without the trailing dot. */
	protected abstract List<String> listZoneNames();

	/** 1 if the credentials work, -1 if refused, 0 or -2 on other failures; the reason goes to sbReply. */
	protected abstract int verifyCredentials(String ipAddress, StringBuffer sbReply);

	protected abstract boolean upsertRecord(String zone, String name, DnsRecordType dnsRecordType, DnsRecord dnsRecord);

	protected abstract DnsQueryResult lookupRecords(String zone, String subdomain, DnsRecordType recordType);

	/** Adds (or replaces) the record name.zone; on failure the reason is in the record's content. */
	public boolean addRecord(String zone, String name, DnsRecordType type, DnsRecord record) {
		return upsertRecord(zone, name, type, record);
	}

	public DnsQueryResult query(String zone, String name, DnsRecordType type) {
		return lookupRecords(zone, name, type);
	}

	public List<String> listDomains() {
		return listZoneNames();
	}

	/** Reads the parameter values again, after they were changed. */
	public void prepare() {
		for (ConfigParam entry : params)
			acceptEntry(entry);
	}

	/** Checks the credentials and stages the account's zones that are not associated yet. */
	public int testConnection(String host, StringBuffer sbReply) {
		int rc = verifyCredentials(host, sbReply);
		if (rc != 1) {
			verificationStatus = VerificationStatus.failed;
			lastError = sbReply.toString();
			return rc;
		}
		verificationStatus = VerificationStatus.working;
		stagedHosts = new ArrayList<String>();
		for (String zone : listZoneNames()) {
			if (!domains.contains(zone))
				stagedHosts.add(zone);
		}
		return rc;
	}

	public List<String> getStagedHosts() {
		return stagedHosts;
	}

	/** Takes a staged zone out of staging and associates it with this provider. */
	public void removeStagedHost(String host) {
		stagedHosts.remove(host);
		if (!domains.contains(host))
			domains.add(host);
	}

	/** The provider serves no domain any more until its connection is tested again. */
	public void disable() {
		domains.clear();
		stagedHosts.clear();
		verificationStatus = VerificationStatus.disabled;
	}

	public boolean matchesName(String name) {
		if (name == null)
			return false;
		if (name.equalsIgnoreCase(friendlyName))
			return true;
		for (String domain : domains) {
			if (domain.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	public List<ConfigParam> getParams() {
		return params;
	}

	public List<ConfigParam> getDefaultParams() {
		return params;
	}

	public List<String> getDomains() {
		return domains;
	}

	public void setDomains(List<String> domains) {
		this.domains = domains;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getLastError() {
		return lastError;
	}

	public void setOte(boolean ote) {
		this.ote = ote;
	}
}
