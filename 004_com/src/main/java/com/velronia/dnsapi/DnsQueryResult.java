/*
 * Carries the outcome of a DNS query: a record list, an optional error and a count, whose
 * package-private fields other classes in the package fill in.
 */
package com.velronia.dnsapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DnsQueryResult {
	
	List<DnsRecord> records = new ArrayList<DnsRecord>();
	ErrorInfo error;
	int count;
	
	/**
	 * True only when no error is set and at least one record is present.
	 */
	public boolean hasOnlyRecords(){
		if(this.error == null && this.records.size() >0){
			return true;
		}
		return false;
	}

	public ErrorInfo getError() {
		return error;
	}

	public int getCount() {
		return count;
	}

	public List<DnsRecord> getRecords() {
		return records;
	}
	
	/**
	 * Joins the record ids, each followed by CRLF, so an empty list yields an empty result.
	 */
	public String toText(){
		StringBuffer buffer = new StringBuffer ();
		DnsRecord record;
		for ( Iterator<DnsRecord> iter = records.iterator(); iter.hasNext(); ) {
			record = iter.next();
			buffer.append ( record.id).append ( "\r\n" );
		}
		return buffer.toString ();
	}

}
