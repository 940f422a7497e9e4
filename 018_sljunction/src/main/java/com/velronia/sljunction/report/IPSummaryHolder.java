/*
 * Accumulates traffic totals for one address: inbound and outbound byte counters, plus one table
 * per direction that maps a port number to a PortSummaryHolder. addPortData fills those tables and
 * getPortData reads them back as lists. compareOutbound picks which byte total compareTo ranks by,
 * largest first.
 */
package com.velronia.sljunction.report;

import java.util.ArrayList;
import java.util.Hashtable;

public class IPSummaryHolder implements Comparable {

	/**
	 * Defaults to false, so compareTo ranks by inbound bytes until setCompareOutbound(true) is
	 * called.
	 */
	private boolean compareOutbound;
	private String lanIP;
	private String wanIP;


	private long inboundBytes;
	private Hashtable ibPortSummary;

	private long outboundBytes;
	private Hashtable obPortSummary = new Hashtable( 5999 );

	public IPSummaryHolder() {
		this.ibPortSummary=new Hashtable( 5999 );
	}

	public synchronized void addInboundBytes(long count) {
		inboundBytes+=count;
	}

	public synchronized void addOutboundBytes(long count) {
		outboundBytes+=count;
	}


	/**
	 * The first call for a port creates a holder with count 1 and the given size; later calls add
	 * to it. For example, port 80 with sizes 100 and then 50 ends with count 2 and byteCount 150.
	 */
	public void addPortData( boolean ib, int port, long size) {
		Hashtable portSummary = ib ? this.ibPortSummary : this.obPortSummary;

		PortSummaryHolder aPort = (PortSummaryHolder) portSummary.get(new Integer (port) );
		if ( aPort == null) {
			aPort = new PortSummaryHolder();
			aPort.setByteCount(size);
			aPort.setCount(1);
			aPort.setPort(port);

			portSummary.put( new Integer(port), aPort );
		}
		else {
			aPort.addByteCount(size);
			aPort.incCount();
		}
	}

	/**
	 * Sorts in descending order, measured in whole thousands of bytes. This holder at 2500 and
	 * comp at 5000 give 5 - 2 = 3, so this one sorts after. Totals in the same thousand compare as
	 * equal, and a non-holder gives 0.
	 */
	public int compareTo(Object obj) {
		if ( obj instanceof IPSummaryHolder == true) {
			IPSummaryHolder comp = (IPSummaryHolder) obj;
			if ( this.compareOutbound==true)
				return (int) ( (comp.outboundBytes/1000) - (outboundBytes/1000) );
			else
				return (int) ( (comp.inboundBytes/1000) - (inboundBytes/1000) );
		}
		else
			return 0;
	}

	public long getInboundBytes() {
		return inboundBytes;
	}

	public String getLanIP() {
		return lanIP;
	}

	public long getOutboundBytes() {
		return outboundBytes;
	}

	/**
	 * Returns a new list in the table's iteration order, not sorted; callers can sort it with
	 * compareTo.
	 */
	public ArrayList getPortData( boolean inbound) {
		Hashtable portSummary = inbound ? this.ibPortSummary : this.obPortSummary;
		ArrayList result = new ArrayList( portSummary.size() );
		result.addAll( portSummary.values() );
		return result;
	}

	public String getWanIP() {
		return wanIP;
	}

	public void setCompareOutbound(boolean compareOutbound) {
		this.compareOutbound = compareOutbound;
	}

	public void setInboundBytes(long inboundBytes) {
		this.inboundBytes = inboundBytes;
	}

	public void setLanIP(String lanIP) {
		this.lanIP = lanIP;
	}

	public void setOutboundBytes(long outboundBytes) {
		this.outboundBytes = outboundBytes;
	}

	public void setWanIP(String wanIP) {
		this.wanIP = wanIP;
	}
}
