/*
 * Exercises GoDaddyProvider against the remote API, with a key and secret loaded from a properties
 * file in setUp: an MX lookup that must return only records, a domain listing that must not be
 * empty, and creation of a TXT record.
 */
package com.velronia.dnsapi;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class GoDaddyProviderTest {

	String apiKey;
	String apiSecret;
	
	@Before
	public void setUp() throws Exception {
		Properties props = new Properties (); 
		// If this file is missing, FileInputStream throws and setUp fails, so every test in the
		// class errors.
		props.load(new FileInputStream (new File (StringDecoder.decode(""), StringDecoder.decode(""))));
		apiKey = props.getProperty("key");
		apiSecret = props.getProperty("");
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testFindMxRecord() {
		GoDaddyProvider gprov = new GoDaddyProvider (apiKey, apiSecret, false);
		DnsQueryResult result = gprov.query(StringDecoder.decode(""), StringDecoder.decode(""), DnsRecordType.mx);
		Assert.assertNotNull (result);
		Assert.assertTrue (result.hasOnlyRecords());
		Iterator it = result.records.iterator();
		while (it.hasNext()) {
			DnsRecord rec = (DnsRecord) it.next();
			// Ids are printed for inspection only; nothing asserts on them.
			System.out.println(rec.id);
		}
	}
	
	@Test
	public void testListDomains() {
		GoDaddyProvider gprov = new GoDaddyProvider (apiKey, apiSecret, false);
		List<String> domains = gprov.listDomains();
		Assert.assertTrue (domains.size() > 0);
		Iterator it = domains.iterator();
		while (it.hasNext()) {
			String dom = (String)it.next();
			System.out.println(dom);
		}
	}
	
	@Test
	public void testCreateTxtRecord() {
		GoDaddyProvider gprov = new GoDaddyProvider (apiKey, apiSecret, false);
		DnsRecord rec = new DnsRecord ();
		// Appending the current time gives each run a fresh id value.
		rec.id = StringDecoder.decode("") + System.currentTimeMillis();
		Assert.assertTrue (gprov.addRecord(StringDecoder.decode(""), StringDecoder.decode(""), DnsRecordType.txt, rec));
	}

}
