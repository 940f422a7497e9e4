/*
 * Holds one domain's cached DNS data: an address and a text value that setters overwrite, an MX
 * list that only grows, and the domain name that toString returns.
 */
package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

public final class DnsEntry {
	private List<String> mxList;
	private String address;
	private String domainName;
	private String text;

	public DnsEntry( final String domainName ) {
		this.domainName = domainName;
		this.address = null;
		this.mxList = new ArrayList<String>( 10 );
	}

	public void addMxRecord( final String mxRecord ) {
		mxList.add( mxRecord );
	}

	public String getAddress() {
		return address;
	}

	public List<String> getMxRecords() {
		// An empty list is reported as null, so MX callers see no records the same way as no entry
		// at all.
		if ( mxList.size() == 0 ) {
			return null;
		}

		return mxList;
	}

	public String getText() {
		return text;
	}

	public void setAddress( final String address ) {
		this.address = address;
	}

	public void setText( final String text ) {
		this.text = text;
	}

	@Override
	public String toString() {
		return domainName;
	}
}
