/*
 * Carries the state of one SPF check: the connecting IP and its parsed form, the sender split into
 * local part and domain, and the HELO name. It also holds the mutable status, depth, explanation
 * and errorMessage fields that evaluation code writes. The three-argument constructor first
 * applies the no-argument defaults, then parses the IP, chooses reverseZone by address family, and
 * splits the sender with parseSender, which also sets domain. lookupHost resolves and stores a
 * host name, falling back to the IP.
 */
package com.velronia.xeams.spf;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class SpfRequest
{
	public String status; 
	public String label = "";
	public int depth;
	public long startTime;
	public String domain;
	public String errorMessage;
	public String host;
	public String localPart;
	public String comment;
	public String ip = "";
	public IpAddress ipAddress = null;
	public String sender = "";
	public String heloName = "";
	public String explanation = "";
	public String reverseZone = "in-addr";
	public String senderDomain = "";

	public SpfRequest(String sender, String heloname, String ip) throws UnknownException
	{
		// Runs the defaults first, which resets every field and starts the timer before the
		// arguments are applied.
		this();
		this.ip = ip.trim();
		try
		{
			ipAddress = IpAddress.parseAddress(this.ip);
		}
		catch (UnknownException exception)
		{
			// The parse failure is replaced by a new UnknownException that carries the untrimmed
			// IP argument.
			throw new UnknownException(new StringBuilder().append(StringDecoder.decode("")).append(ip).toString());
		}
		// IPv4 addresses keep "in-addr"; for any other address family reverseZone is cleared.
		if (ipAddress.isIpv4())
			reverseZone = "in-addr";
		else
			reverseZone = "";
		this.sender = sender.trim();
		heloName = heloname.trim();
		parseSender();
	}

	public SpfRequest()
	{
		ip = "";
		ipAddress = null;
		sender = "";
		heloName = "";
		localPart = "";
		domain = "";
		reverseZone = "in-addr";
		host = "";
		senderDomain = "";
		startTime = System.currentTimeMillis();
		explanation = "";
		status = "unknown";
		depth = 1;
		comment = "";
		errorMessage = "";
	}

	protected String lookupHost()
	{
		try
		{
			// Takes the first entry from collectAddressRecords. An empty list and an
			// ErrorException both fall back to the raw IP, which is also cached in host.
			ArrayList addresses = DnsLookup.collectAddressRecords(ip);
			if (addresses.size() > 0)
				host = (String) addresses.get(0);
			else
				host = ip;
		}
		catch (ErrorException exception)
		{
			host = ip;
		}
		return host;
	}

	protected void parseSender() throws UnknownException
	{
		// With an empty sender the local part becomes "postmaster" and the domain becomes the HELO
		// name. The sender is then rebuilt from those two parts.
		if (sender.equals(""))
		{
			localPart = "postmaster";
			senderDomain = heloName;
			sender = new StringBuilder().append(localPart).append(StringDecoder.decode("")).append(heloName).toString();
		}
		else
		{
			String[] segments = sender.split(StringDecoder.decode(""));
			// More than two segments is rejected. A single segment is treated as a bare domain
			// with "postmaster" as its local part.
			if (segments.length > 2)
				throw new UnknownException(new StringBuilder().append(StringDecoder.decode("")).append(sender).toString());
			else if (segments.length == 2)
			{
				localPart = segments[0];
				senderDomain = segments[1];
			}
			else
			{
				localPart = "postmaster";
				senderDomain = sender;
			}
		}
		// domain always mirrors senderDomain after parsing, and it is the domain that SpfRecord2
		// matches terms against.
		domain = senderDomain;
	}
}
