package com.velronia.dnsapi;

/** The kinds of DNS record the providers add and look up. */
public enum DnsRecordType {
	a, aaaa, cname, mx, ns, soa, srv, txt
}
