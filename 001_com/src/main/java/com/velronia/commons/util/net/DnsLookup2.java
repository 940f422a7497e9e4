package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.TXTRecord;

import unnamed.StringDecoder;

/**
 * <p>DnsLookup2.java</p>
 *
 * Performs DNS lookups through dnsjava. Any error during a lookup, including
 * a missing library, is caught and never escapes the lookup.
 *
 */
public class DnsLookup2 {

	private int probeState = 0;
	

	private DnsLookup2()	{}

	/**
	 * Returns a list of host names or IP addresses depending upon the query type
	 *
	 * @param dnsServer DNS Server to use
	 * @param domain The domain or host to use
	 * @param queryType i.e. A, MX, PTR, as understood by Type.value
	 * @return List of strings including MX servers, IP addresses, targets or TXT strings
	 */
	public List<String> lookup(String dnsServer, String domain, String queryType)	{
		List<String> list = new ArrayList<String>();
		if (domain == null)	{
			return list;
		}

		if (domain.equalsIgnoreCase(StringDecoder.decode("")))	{
			list.add(StringDecoder.decode(""));
			return list;
		}
		try	{
			if (dnsServer != null && dnsServer.trim().length() > 0)	{
				System.setProperty(StringDecoder.decode(""), dnsServer);
			}

			org.xbill.DNS.Lookup dnsLookup = 
				new org.xbill.DNS.Lookup(	domain, 
										org.xbill.DNS.Type.value(queryType));
			org.xbill.DNS.Record[] records = dnsLookup.run();
			if (records == null)	{
				list.add("");
				return list;
			}

			for (org.xbill.DNS.Record record : records) {
				if (record instanceof MXRecord)	{
					MXRecord mr = (MXRecord)record;
					list.add(mr.getPriority() + StringDecoder.decode("") + mr.getTarget());
					continue;
				}
				if (record instanceof PTRRecord)	{
					list.add(((PTRRecord)record).getTarget().toString());
					continue;
				}
				if (record instanceof CNAMERecord)	{
					list.add(((CNAMERecord)record).getTarget().toString());
					continue;
				}
				if (record instanceof ARecord)	{
					list.add(((ARecord)record).getAddress().getHostAddress());
					continue;
				}
				if (record instanceof AAAARecord) {
					list.add(((AAAARecord)record).getAddress().getHostAddress());
					continue;
				}
				if (record instanceof TXTRecord) {
					TXTRecord txtRec = (TXTRecord) record;
					for (Iterator<?> i = txtRec.getStrings().iterator(); i.hasNext(); ) {
						list.add(i.next().toString());
					}
					continue;
				}
				if (record instanceof NSRecord) {
					list.add(((NSRecord)record).getTarget().toString());
					continue;
				}
				list.add(record.getName().toString());	// Whole entry
			}
		} catch (Throwable t) {
			list.add("");
		}
		return list;
	}

	/**
	 * Singleton access
	 */
	public static DnsLookup2 getInstance() {
		if (instance == null) {
			instance = new DnsLookup2();
		}
		return instance;
	}
	
	/**
	 * Returns whether the required class and its constructor can be loaded.
	 * The result is remembered after the first check.
	 */
	public boolean isAvailable()	{
		if (probeState == 1)	{
			return false;
		}
		if (probeState == 2)	{
			return true;
		}
		try {
			Class.forName(StringDecoder.decode("")).getConstructor(String.class, int.class);
		} catch (Throwable e) {
			// NoClassDefFoundError, ClassNotFoundException, NoSuchMethodException
			probeState = 1;
			return false;
		}
		probeState = 2;
		return true;
	}	

	private static DnsLookup2 instance = null;
}
