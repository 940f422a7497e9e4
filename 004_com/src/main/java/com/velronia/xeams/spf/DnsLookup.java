/*
 * Resolves names through the shared DnsResolver and turns the answers into address lists, TXT
 * values and priority-ordered record values for SPF evaluation. Every query goes through
 * queryAttributes, which wraps the resolver's string list into a JNDI Attributes set holding one
 * attribute named after the requested type. The public methods then walk that set and pick
 * attributes by ID. resolveRecords chains getRecordValues, parsePriorityRecords (sorted by
 * insertSorted, unwrapped by extractValues) and resolveAll, which calls lookupRecords for each
 * value. lookupSpfResult either asks the resolver for a matching record directly or goes through
 * findTxtByPrefix, depending on a system property.
 */
package com.velronia.xeams.spf;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class DnsLookup {

	private static final String NOT_EMPTY = "";

	/**
	 * A name that already parses as an IP address comes back as a one-element list without any
	 * query. Otherwise one record type is queried and converted by parseAttributes using octets.
	 * Any exception, including a parse failure, is logged together with octets and rethrown as
	 * ErrorException carrying only its message.
	 */
	public static List<IpAddress> lookupRecords(String name, int octets) throws ErrorException {
		
		Attributes attr = null;
		List<IpAddress> ips = new ArrayList<IpAddress>();
		
		try {
			if (IpAddress.isValid(name)) {
				ips.add(IpAddress.parseAddress(name));
				return ips;
			}
			
			attr = queryAttributes(name, unnamed.h.k(""));
			if (attr == null) {
				return ips;
			}
			return parseAttributes(attr, unnamed.h.k(""), octets);
			
		} catch (Exception e) {
			LoggingFW.log(40000, unnamed.h.k(""), " " + octets + e.getMessage());
			throw new ErrorException(e.getMessage());
		}
	}
	
	/**
	 * Appends every element of getTxtRecords in list order with no separator, so the text depends
	 * on each DnsAttributeValues toString. An empty list yields an empty string, and
	 * ErrorException from the query propagates.
	 */
	public static String concatTxt (String name) throws ErrorException {
		StringBuffer sb = new StringBuffer();
		List txts = null;
		
		txts = getTxtRecords(name);
		for (int i=0; i < txts.size(); i++) {
			sb.append(txts.get(i));
		}
		return sb.toString();
	}

	/**
	 * Passes the type as a one-element array and false as the last flag to queryAll. Resolver
	 * exceptions propagate unchanged, and callers convert them.
	 */
	private static Attributes queryAttributes (String name, String recordType) throws Exception {
		
		DnsResolver dr = DnsResolver.getInstance();
		String[] types = {recordType};
		return buildAttributes(dr.queryAll(NOT_EMPTY, name, types, false), recordType);
	}

	/**
	 * Null entries and entries equal to NOT_EMPTY are skipped. The attribute is put even when it
	 * has no values, so callers see an attribute with zero values rather than no attribute. The
	 * BasicAttribute is unordered, so duplicate strings collapse into one value.
	 */
	private static Attributes buildAttributes (List<String> records, String recordType) {
		
		Attributes attr = new BasicAttributes();
		Attribute a = new BasicAttribute(recordType);
		LoggingFW.log(10000, attr, unnamed.h.k("") + recordType + unnamed.h.k(""));
		
		for (int i=0; i<records.size(); i++) {
			if (records.get(i) == null || records.get(i).equals(NOT_EMPTY)) {
				continue;
			}
			a.add(records.get(i));
		}
		attr.put(a);
		return attr;
	}

	
	/**
	 * Each value of the matching attribute is split on single spaces. The first token becomes an
	 * int priority and the second becomes the value, so "10 host" gives priority 10. Values with
	 * fewer than two tokens are skipped. A non-numeric first token throws NumberFormatException
	 * out of the method, because only NamingException is caught; that case is logged and the
	 * records collected so far are returned.
	 */
	public static ArrayList parsePriorityRecords(Attributes attr) throws ErrorException {
		ArrayList priorities = new ArrayList();
		Attribute a = null;
		NamingEnumeration ane1, ane2 = null;
		String pair[];

		try {
			for (ane1 = attr.getAll(); ane1.hasMore(); ) {
					a = (Attribute) ane1.next();
					if (a.getID().equalsIgnoreCase(unnamed.h.k(""))) {
						for (ane2=a.getAll(); ane2.hasMore();) {
							pair = ane2.next().toString().split(" ");
							if (pair == null || pair.length <= 1) {
								continue;
							}
							// Keeps the list in ascending priority number, so smaller numbers come
							// first.
							insertSorted (new PriorityRecord(pair[0], pair[1]), priorities);
						}
					}
			}
		} catch (NamingException e) {
			LoggingFW.log(40000, NOT_EMPTY, e.getMessage(), e);
		}

		/**
		 * To highest priority first
		 */
		return extractValues(priorities);
	}

	/**
	 * Queries records for a name built from the given address.
	 */
	public static ArrayList collectAddressRecords(String qName) throws ErrorException {
		
		// qName must parse as an IpAddress. The query name is its toIpString() followed by a fixed
		// suffix, and any parse or query failure is logged and rethrown as ErrorException.
		Attributes attr = null;
		Attribute a = null;
		
		ArrayList txts = new ArrayList(5);
		IpAddress ip = null;
		try {
			ip = IpAddress.parseAddress(qName);
			attr = queryAttributes(ip.toIpString() + unnamed.h.k(""), unnamed.h.k(""));
			
		} catch (Exception e) {
			LoggingFW.log(40000, unnamed.h.k(""), " " + e.getMessage());
			throw new ErrorException(e.getMessage());
		}
		
		NamingEnumeration ane1;
		if (attr == null) {
			return txts;
			
		} else {
			ane1 = attr.getAll();
		}
		try {
			// Only the first value of each matching attribute is read with a.get(). Because
			// buildAttributes creates exactly one attribute, at most one entry is added.
			while (ane1.hasMore()) {
				a = (Attribute) ane1.next();
				
				if (!a.getID().equalsIgnoreCase(unnamed.h.k(""))) {
					continue;
				}
				if (!a.get().toString().endsWith(NOT_EMPTY)) {
					txts.add(a.get());
					
				} else {
					txts.add(a.get().toString().substring(0, a.get().toString().length() - 1));
				}
			}
		} catch (NoSuchElementException noSuchelementexception) {
			// An attribute with zero values makes a.get() throw this, so an empty list comes back
			// instead of an error.
			return txts;
			
		} catch (Exception e) {
			LoggingFW.log(40000, unnamed.h.k(""), " " + e.getMessage());
			throw new ErrorException(e.getMessage());
		}
		return txts;
	}

	/**
	 * Each attribute whose ID is "txt", compared ignoring case, is wrapped whole in a
	 * DnsAttributeValues, giving one list entry per attribute rather than per string. Query
	 * failures are rethrown without logging, while enumeration failures are logged first.
	 */
	public static ArrayList getTxtRecords (String qName) throws ErrorException {
		
		Attributes attr = null;
		Attribute a = null;
		ArrayList txts = new ArrayList();

		try {
			attr = queryAttributes(qName, unnamed.h.k(""));
			
		} catch (Exception e) {
			throw new ErrorException(e.getMessage());
		}
		if (attr == null) {
			return txts;
		}
		
		NamingEnumeration ane1 = attr.getAll(); 
		try {
			for (; ane1.hasMore();) {
				a = (Attribute) ane1.next();
				if (a.getID().equalsIgnoreCase("txt")) {
					txts.add(new DnsAttributeValues (a));
				}
			}

		} catch (Exception e) {
			LoggingFW.log(40000, unnamed.h.k(""), " " + e.getMessage());
			throw new ErrorException(e.getMessage());
		}

		return txts;
	}
	
	/**
	 * ipStyle is passed through to lookupRecords as its octets argument for every value, in
	 * priority order.
	 */
	public static List<IpAddress> resolveRecords(String domain, int ipStyle) throws ErrorException {
		List ips = null; 
		
		ips = getRecordValues(domain);
		return resolveAll(ips, ipStyle);
	}
	
	/**
	 * A failure for one value is logged and skipped, so the addresses from the other values are
	 * kept. Results are appended in input order, and duplicates are kept.
	 */
	public static List<IpAddress> resolveAll(List<String> recordValues, int ipStyle) throws ErrorException {
		
		String sub = null;
		List<IpAddress> allIps = new ArrayList<IpAddress> ();
		for (int i = 0; i < recordValues.size(); i++) {
			sub = recordValues.get(i);
			try {
				allIps.addAll(lookupRecords(sub, ipStyle));
				
			} catch (Exception e) {
				LoggingFW.log(40000, unnamed.h.k(""), " " + e.getMessage());
			}
		}
		
		return allIps;
	}

	public static List getRecordValues (String domain) throws ErrorException {
		
		Attributes attr = null;
		try {
			attr = queryAttributes(domain, unnamed.h.k(""));
			
		} catch (Exception e) {
			throw new ErrorException(e.getMessage());
		}
		
		return parsePriorityRecords(attr);
	}

	/**
	 * @param domain This point to a site for which the SPF record is sought
	 * @param spfVer Version prefix the record has to start with
	 * @return The SPF record
	 * @throws UnknownException Any lookup error, including multiple records
	 * @throws NoneException No record was found
	 */
	public static String lookupSpfResult (String domain, String spfVer) throws ErrorException, UnknownException, NoneException {
		
		String retval = null;
		try {
			// The property is read with a default and compared ignoring case. When it differs, the
			// lookup goes through findTxtByPrefix; otherwise the resolver's lookupMatching is
			// used. Any Exception on either path is rethrown as UnknownException carrying only its
			// message.
			if (!System.getProperty(unnamed.h.k(""), unnamed.h.k("")).equalsIgnoreCase(unnamed.h.k(""))) {
				return findTxtByPrefix(domain, spfVer);
			}
			DnsResolver dr = DnsResolver.getInstance();
			retval = dr.lookupMatching(NOT_EMPTY, domain, spfVer);

		} catch (Exception e) {
			throw new UnknownException(e.getMessage());
		}
		
		// An empty answer is treated the same as no answer.
		if (retval == null || retval.isEmpty()) {
			throw new NoneException(unnamed.h.k(""));
			
		} else {
			
			// Normalize it
			if (retval.indexOf(NOT_EMPTY) > 0) {
				// Cuts out the span from the first marker through the second marker inclusive, and
				// keeps the text before and after it. The cut happens only when the first marker
				// is not at index 0 and a second one follows.
				int idx1 = retval.indexOf(NOT_EMPTY);
				int idx2 = retval.indexOf(NOT_EMPTY, idx1 + 1);
				if (idx1 < idx2) {
					String sub = retval.substring(idx2+1, retval.length());
					retval = retval.substring(0, idx1) + sub;
				}
			}
			return retval;
		}
	}

	/**
	 * Copies each PriorityRecord value in list order, so the ascending order from insertSorted
	 * carries through. Any element that is not a PriorityRecord throws ClassCastException.
	 */
	public static ArrayList extractValues (ArrayList priorRecords) {
		
		ArrayList retval = new ArrayList();
		PriorityRecord pr;
		
		for (int i=0; i<priorRecords.size(); i++) {
			pr = (PriorityRecord) priorRecords.get(i);
			retval.add(pr.value);
		}
		return retval;
	}

	
	/**
	 * @return The record starting with the given version prefix
	 * @throws UnknownException Any lookup error, including multiple matching records
	 * @throws NoneException No matching record was found
	 */
	public static String findTxtByPrefix(String domain, String spfVer) throws ErrorException, UnknownException, NoneException {
		
		// Each TXT value is trimmed, cut from the marker index up to but excluding its last
		// character, and lowercased. It matches when it starts with spfVer followed by a space, so
		// spfVer must be lowercase to match. A second match throws, and the catch turns that into
		// UnknownException; no match gives NoneException.
		Attributes attrs = null;
		Attribute attr = null;
		
		String retval = null;
		try {
			attrs = queryAttributes(domain, unnamed.h.k(""));
			if (attrs != null) {
				for (NamingEnumeration attrsTmp1 = attrs.getAll(); attrsTmp1.hasMore();) {
					attr = (Attribute) attrsTmp1.next();
					if (attr.getID().equalsIgnoreCase("txt")) {
						for (NamingEnumeration attValues=attr.getAll (); attValues.hasMore();) {
							String attVal = attValues.next().toString().trim();
							
							int txtIdx = attVal.indexOf(NOT_EMPTY);
							if (txtIdx < 0) {
								continue;
							}
							attVal = attVal.toLowerCase().substring(txtIdx, attVal.length() - 1);
							
							if (attVal.trim().startsWith(spfVer + " ")) {
								if (retval == null) {
									retval = attVal;
									continue;
									
								} else {
									// Caught by the outer catch and rethrown as UnknownException
									// with this message.
									throw new ErrorException(unnamed.h.k("")); 
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new UnknownException(e.getMessage());
		}
		
		if (retval == null) {
			throw new NoneException(unnamed.h.k(""));
		}
		
		// Normalize it
		if (retval.indexOf(NOT_EMPTY) > 0) {
			int idx1 = retval.indexOf(NOT_EMPTY);
			int idx2 = retval.indexOf(NOT_EMPTY, idx1 + 1);
			if (idx1 < idx2) {
				String sub = retval.substring(idx2+1, retval.length());
				retval = retval.substring(0, idx1) + sub;
			}
		}
		
		return retval;
	}
	
	/**
	 * Only attributes whose ID equals recordType, ignoring case, are converted. UnknownException
	 * is logged at the lower level and NamingException at the error level. Either one stops the
	 * loop and returns the addresses gathered so far, and a null set gives an empty list.
	 */
	public static List<IpAddress> parseAttributes (Attributes attr, String recordType, int octets) throws ErrorException {
		
		List<IpAddress> ips = new ArrayList<IpAddress>();
		Attribute a = null;
		
		if (attr != null) {
			NamingEnumeration ane1 = attr.getAll();
			
			try {
				
				while (ane1.hasMore()) {
					a = (Attribute) ane1.next();
					
					if (a.getID().equalsIgnoreCase(recordType)) {
						ips.addAll(IpAddress.fromAttributeWithPrefix(a, octets));
					}
				}
			} catch (UnknownException e) {
				LoggingFW.log(10000, NOT_EMPTY, e.getMessage(), e);
			} catch (NamingException e) {
				LoggingFW.log(40000, NOT_EMPTY, e.getMessage(), e);
			}
		}
		
		return ips;
	}

	/**
	 * Inserts before the first element with a strictly greater priority, so equal priorities keep
	 * their arrival order. With [5,10,10], inserting 7 goes to index 1, and inserting 10 goes to
	 * index 3 through the post-loop add.
	 */
	public static void insertSorted (PriorityRecord pr, List<PriorityRecord> priorities) {
		
		if (priorities.size() > 0) {
			PriorityRecord tmp = null;
			int i = 0;
			for (; i<priorities.size(); i++) {
				tmp = priorities.get(i);
				if (pr.priority < tmp.priority) {
					priorities.add(i, pr);
					return;
				}
			}
			priorities.add(i, pr);
		} else {
			priorities.add(pr);
		}
	}
}
