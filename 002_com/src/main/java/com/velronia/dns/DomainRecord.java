package com.velronia.dns;

import java.util.ArrayList;
import java.util.List;

/** What DnsCache keeps for one domain: its looked-up values, a primary and a secondary one. Written from DnsCache. */
public class DomainRecord {

	private final String name;
	private final List<String> entries = new ArrayList<String>();
	private String primary;
	private String secondary;

	public DomainRecord(String name) {
		this.name = name;
	}

	public String getDomainName() {
		return name;
	}

	public void addEntry(String value) {
		entries.add(value);
	}

	public List<String> getEntries() {
		return entries;
	}

	public String getPrimary() {
		return primary;
	}

	public void setPrimary(String primary) {
		this.primary = primary;
	}

	public String getSecondary() {
		return secondary;
	}

	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}
}
