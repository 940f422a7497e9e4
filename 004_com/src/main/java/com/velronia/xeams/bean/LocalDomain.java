/*
 * Represents a domain handled locally, with an optional forwarding host and an optional link to ad
 * parameters by primary key. Host names are trimmed and lowercased on the way in, and equals,
 * hashCode, compareTo and toString all work on that normalized name. As a result, "
 * Mail.Example.COM " and "mail.example.com" are the same domain in sets and maps. The forward
 * target is resolved through the local DNS resolver only when none is set.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.net.LocalDnsResolver;
import com.velronia.xeams.config.AdParams;
import com.velronia.xeams.config.MultipleAdManager;

import java.util.Objects;

import unnamed.StringDecoder;

public class LocalDomain implements Comparable<LocalDomain>{

	private String localHostName;
	private String forwardTo;
	/**
	 * -1 means no ad parameters are linked.
	 */
	private int madPk = -1;

	public LocalDomain() {
	}

	public LocalDomain(String s) {
		// A null name leaves the object empty, as the no-argument constructor does.
		if(s == null) {
			return;
		}
		setLocalHostName(s);
	}

	public LocalDomain(String host, String forward, int madPk) {
		setForwardTo(forward);
		setLocalHostName(host);
		setMadPk(madPk);
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof LocalDomain) {
			// Objects.equals lets two domains with null names compare equal.
			return Objects.equals(((LocalDomain) object).localHostName, localHostName);
		}
		return false;
	}

	public String getForwardToResolveIfNecessary() {

		if(forwardTo != null && forwardTo.length() > 0) {
			return forwardTo;
		}

		// A null or empty forward falls back to the resolver's host for the domain name.
		return LocalDnsResolver.getInstance().getHost(localHostName);
	}

	public int getMadPk() {
		return madPk;
	}

	public String getFriendlyNameForAd() {
		// With no link, fixed text is returned without consulting MultipleAdManager.
		if(madPk == -1) {
			return StringDecoder.decode("");
		}

		AdParams params = MultipleAdManager.getInstance().getParamByPk(madPk);
		// A key that no longer maps to any parameters also gets fixed text.
		if(params == null)  {
			return StringDecoder.decode("");
		}

		return params.getFriendlyName();
	}

	public String getForwardTo() {
		return forwardTo;
	}

	public String getLocalHostName() {
		return localHostName;
	}

	@Override
	public String toString() {
		return localHostName;
	}

	@Override
	public int compareTo(LocalDomain o2) {

		// When either name is null, the two domains sort as equal.
		if(this.localHostName != null && o2 != null && o2.localHostName != null) {
			return this.localHostName.compareTo(o2.localHostName);
		}
		return 0;
	}

	public void setForwardTo(String forward) {
		if(forward != null) {
			// Uses the same normalization as setLocalHostName, so forwarding hosts are stored in
			// lowercase.
			forwardTo = forward.trim().toLowerCase();
		} else {
			forward = null;
		}
	}

	public void setLocalHostName(String string) {
		if(string != null) {
			this.localHostName = string.trim().toLowerCase();
		} else {
			string = null;
		}
	}

	public void setMadPk(int i) {
		madPk = i;
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0, consistent with equals treating two null names as equal.
		if(localHostName == null) {
			return 0;
		}
		return localHostName.hashCode();
	}
}
