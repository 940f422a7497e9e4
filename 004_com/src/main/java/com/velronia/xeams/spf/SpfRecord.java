/*
 * Parses one SPF term into a qualifier, a name (kept in domain), an argument and IPv4/IPv6 prefix
 * lengths, and offers the match steps run for that term. The constructor strips the qualifier,
 * then parseMechanism tries prefix and keyword forms, with parseCidr peeling off prefix lengths.
 * Match methods pick a lookup name, pass it through validateDomain, query DnsLookup and compare
 * masked addresses. Redirect and include evaluate a nested SpfRecord2 on the shared SpfRequest.
 */
package com.velronia.xeams.spf;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class SpfRecord {

	public static final String EMPTY = "";
	/**
	 * Shared with nested records and macro expanders; redirect and include change its depth and
	 * domain.
	 */
	public SpfRequest context;
	public String qualifier = "";
	public String domain = "";
	public String argument = "";
	public String extra = "";
	public int ipv4PrefixLength = 32;
	public int ipv6PrefixLength = 128;
	public boolean simple = true;
	/**
	 * Called with level 1 for messages and level 2 for DNS results, and only when its listener is
	 * set.
	 */
	public SpfRecord2 tracer;

	/**
	 * Leaves context null, so redirect and include need it assigned before they read depth or
	 * label.
	 */
	public SpfRecord() {

	}

	/**
	 * When parseMechanism returns false, the name is split once: the lowercased first part becomes
	 * domain, and only with exactly two parts does the second become argument. The range check
	 * runs last because parseCidr may store values such as 33 for IPv4.
	 */
	protected SpfRecord(String value, SpfRequest context) throws UnknownException {
		this.context = context;
		if (value.length() == 0) {
			throw new UnknownException(StringDecoder.decode(""));
		}
		// split off a leading qualifier
		if (EMPTY.indexOf(value.substring(0, 1)) > -1) {
			qualifier = value.substring(0, 1);
			domain = value.substring(1).trim();
		} else {
			domain = value.trim();
		}
		if (!parseMechanism()) {
			String arr[] = domain.split(StringDecoder.decode(""));
			domain = arr[0].toLowerCase().trim();
			if (arr.length == 2) {
				simple = false;
				argument = arr[1].toLowerCase().trim();
			}
		}
		if (ipv4PrefixLength > 32 || ipv4PrefixLength < 0 || ipv6PrefixLength > 128 || ipv6PrefixLength < 0) {
			throw new UnknownException(StringDecoder.decode(""));
		}
	}

	public String getQualifier() {
		return qualifier;
	}

	public String getDomain() {
		return domain;
	}

	public String getArgument() {
		return argument;
	}

	public boolean getSimple() {
		return simple;
	}

	protected boolean matchesIp(String ip) throws UnknownException {
		IpAddress parsedArg = IpAddress.fromStringWithPrefix(argument, ipv4PrefixLength);
		IpAddress parsedArgReceived = IpAddress.fromStringWithPrefix(ip, ipv4PrefixLength);
		if (tracer != null && tracer.listener != null) {
			tracer.log(1, new StringBuilder(StringDecoder.decode("")).append(parsedArg)
					.append(StringDecoder.decode("")).append(parsedArgReceived)
					.append(StringDecoder.decode("")).toString(), null);
		}
		if (parsedArg.toMaskedString().equals(parsedArgReceived.toMaskedString())) {
			if (tracer != null && tracer.listener != null) {
				tracer.log(1, StringDecoder.decode(""), null);
			}
			return true;
		} else {
			if (tracer != null && tracer.listener != null) {
				tracer.log(1, StringDecoder.decode(""), null);
			}
			return false;
		}
	}

	public boolean matchesDomain(String domain) {
		if (this.domain.equals(domain)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The client address is rebuilt from its text so that this record's IPv4 prefix applies. The
	 * lookup name is argument, or the passed domain when argument equals EMPTY.
	 */
	protected boolean matchIpAddress(IpAddress ipAddress, String domain) throws UnknownException,
			ErrorException {
		List ipAddresses = new ArrayList();
		String lookupDomain = null;
		IpAddress address = IpAddress.fromStringWithPrefix(ipAddress.toAddressString(), ipv4PrefixLength);

		if (argument.equals(EMPTY)) {
			lookupDomain = domain;
		} else {
			lookupDomain = argument;
		}
		validateDomain(lookupDomain);

		// actual dns lookup	
		List records = DnsLookup.lookupRecords(lookupDomain, ipv4PrefixLength);

		if (tracer != null && tracer.listener != null) {
			tracer.log(2, records, new StringBuilder(StringDecoder.decode("")).append(lookupDomain).toString());
		}
		ipAddresses.addAll(records);
		if (containsAddress(address, ipAddresses)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same flow as matchIpAddress, but the list comes from DnsLookup.resolveRecords.
	 */
	protected boolean matchHostAddress(IpAddress ipAddress, String domain) throws ErrorException,
			UnknownException {
		String lookupDomain = null;
		IpAddress address = IpAddress.fromStringWithPrefix(ipAddress.toAddressString(), ipv4PrefixLength);

		if (argument.equals(EMPTY)) {
			lookupDomain = domain;
		} else {
			lookupDomain = argument;
		}
		validateDomain(lookupDomain);
		// actual dns lookup	
		List records = DnsLookup.resolveRecords(lookupDomain, ipv4PrefixLength);
		if (tracer != null && tracer.listener != null) {
			tracer.log(2, records, new StringBuilder(StringDecoder.decode("")).append(lookupDomain).toString());
		}
		if (containsAddress(address, records)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * depth lives on the shared request, so redirects and includes count together. This check
	 * fires only at exactly 20, and include's only at exactly 200. A NoneException for the target
	 * becomes an UnknownException here, while lookupInclude lets it propagate. context.domain
	 * stays set to the target after evaluation.
	 */
	protected String lookupRedirect() throws UnknownException, NoneException, ErrorException {
		String records = null;
		SpfRecord2 subRecord = null;
		if (context.depth == 20) {
			throw new UnknownException(StringDecoder.decode(""));
		} else {
			context.depth = context.depth + 1;
		}
		String lookupDomain = expandMacros(argument);
		validateDomain(lookupDomain);
		try {
			records = DnsLookup.lookupSpfResult(lookupDomain, context.label);
		} catch (NoneException ne) {
			throw new UnknownException(StringDecoder.decode(""));
		}
		subRecord = new SpfRecord2(records, context);
		if (tracer != null && tracer.listener != null) {
			tracer.log(2, records, new StringBuilder(StringDecoder.decode("")).append(lookupDomain).toString());
			subRecord.setListener(tracer.listener);
		}
		context.domain = lookupDomain;
		if (subRecord == null) {
			throw new UnknownException(StringDecoder.decode(""));
		}
		return subRecord.evaluate();
	}

	/**
	 * argument is used without macro expansion here. context.domain changes before the DNS query,
	 * so a failed lookup still leaves the request on the included name.
	 */
	protected String lookupInclude() throws UnknownException, NoneException, ErrorException {
		String records = null;
		SpfRecord2 subRecord = null;
		if (context.depth == 200) {
			throw new UnknownException(StringDecoder.decode(""));
		} else {
			context.depth = context.depth + 1;
		}
		validateDomain(argument);
		context.domain = argument;
		records = DnsLookup.lookupSpfResult(argument, context.label);
		subRecord = new SpfRecord2(records, context);
		if (tracer != null && tracer.listener != null) {
			tracer.log(2, records, new StringBuilder(StringDecoder.decode("")).append(argument).toString());
			subRecord.setListener(tracer.listener);
		}
		if (subRecord == null) {
			throw new UnknownException(StringDecoder.decode(""));
		}
		return subRecord.evaluate();
	}

	/**
	 * The first pass keeps each name in argMatches whose forward lookup yields an address that
	 * prints exactly as ipMatch; this is an unmasked text comparison, and a name is kept once per
	 * matching address. The second pass accepts a kept name that equals the target or passes the
	 * endsWith test against it. Empty input gives false.
	 */
	protected boolean matchAnyRecord(ArrayList argMatches, String domainMatch, String ipMatch)
			throws ErrorException, UnknownException {
		ArrayList<String> ptrRecords = new ArrayList<String>();
		List<IpAddress> resolutions;
		if (!argument.equals(EMPTY)) {
			domainMatch = argument;
		}
		validateDomain(domainMatch);
		// lookup dns of each argument to see if matches this domain ip
		for (int i = 0; i < argMatches.size(); i++) {
			resolutions = DnsLookup.lookupRecords((String) argMatches.get(i), ipv4PrefixLength);
			if (tracer != null && tracer.listener != null) {
				tracer.log(2, resolutions, new StringBuilder(StringDecoder.decode("")).append((String) argMatches.get(i))
						.toString());
			}
			IpAddress ptr = null;
			for (int j = 0; j < resolutions.size(); j++) {
				ptr = (IpAddress) resolutions.get(j);
				if (tracer != null && tracer.listener != null) {
					tracer.log(1, new StringBuilder(StringDecoder.decode("")).append(ptr.toString())
							.append(StringDecoder.decode("")).append(ipMatch)
							.append(StringDecoder.decode("")).toString(), null);
				}
				if (ptr.toString().equals(ipMatch)) {
					ptrRecords.add((String) argMatches.get(i));
				}
			}
		}
		// check each matching host name against the domain
		String hostname = null;
		for (int i = 0; i < ptrRecords.size(); i++) {
			hostname = (String) ptrRecords.get(i);
			if (tracer != null && tracer.listener != null) {
				tracer.log(1, new StringBuilder(StringDecoder.decode("")).append(hostname)
						.append(StringDecoder.decode("")).append(domainMatch)
						.append(StringDecoder.decode("")).toString(), null);
			}
			if ((hostname).equals(domainMatch) || (hostname).endsWith("".concat(domainMatch))) {
				return true;
			}
		}
		return false;
	}

	public String expandMacros(String str) throws UnknownException {
		SpfMacroExpander x = new SpfMacroExpander(context);
		return x.expandDomain(str);
	}

	/**
	 * Runs two expansions: first argument as a domain, to locate the TXT text through
	 * DnsLookup.concatTxt, then the fetched text itself through expandExplain.
	 */
	protected String fetchExplanation() throws ErrorException, UnknownException {
		String expandedDomain = expandMacros(argument);
		String _expl = DnsLookup.concatTxt(expandedDomain);
		if (tracer != null && tracer.listener != null) {
			tracer.log(2, _expl, new StringBuilder(StringDecoder.decode("")).append(expandedDomain).toString());
		}
		SpfMacroExpander x = new SpfMacroExpander(context);
		_expl = x.expandExplain(_expl);
		if (tracer != null && tracer.listener != null) {
			tracer.log(1, new StringBuilder(StringDecoder.decode("")).append(_expl)
					.append(StringDecoder.decode("")).toString(), null);
		}
		return _expl;
	}

	/**
	 * An ErrorException counts as no records, while an UnknownException from validateDomain still
	 * propagates.
	 */
	protected boolean hasAddressRecords() throws UnknownException {
		List addresses;
		validateDomain(argument);
		try {
			addresses = DnsLookup.lookupRecords(argument, ipv4PrefixLength);
			if (tracer != null && tracer.listener != null) {
				tracer.log(2, addresses, new StringBuilder(StringDecoder.decode("")).append(argument).toString());
			}
		} catch (ErrorException e) {
			return false;
		}
		if (addresses.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Forms are tried in a fixed order and the first match wins, so reordering them changes how
	 * overlapping names parse. Only some forms macro-expand the argument. parseCidrLength decides
	 * only when nothing matched.
	 */
	public boolean parseMechanism() throws UnknownException {
		boolean result = false;

		if (matchPrefix(StringDecoder.decode(""))) {
			result = true;
			argument = expandMacros(argument);
			return true;
		}
		if (matchPrefix(StringDecoder.decode(""))) {
			result = true;
			argument = expandMacros(argument);
			return true;
		}
		if (matchPrefix(StringDecoder.decode(""))) {
			result = true;
			return true;
		}
		if (matchPrefix(EMPTY)) {
			result = true;
			return true;
		}

		if (matchKeyword(StringDecoder.decode(""))) {
			result = true;
			return true;
		}
		if (matchKeyword(StringDecoder.decode(""))) {
			result = true;
			argument = expandMacros(argument);
			return true;
		}
		if (matchKeyword(StringDecoder.decode(""))) {
			result = true;
			argument = expandMacros(argument);
			return true;
		}
		if (matchKeyword(StringDecoder.decode(""))) {
			result = true;
			argument = expandMacros(argument);
			return true;
		}
		if (!result) {
			result = parseCidrLength();
		}
		return result;
	}

	/**
	 * Only the first marker present: split on it, the first part goes to domain and the second (if
	 * any) to argument, and it returns true. Both present with the first earlier: same split,
	 * true. Neither present: true, with domain unchanged. Second present without the first, or
	 * before it: false, and the constructor does its own split.
	 */
	public boolean parseCidrLength() {
		int firstIndex = domain.indexOf("");
		int secondIndex = domain.indexOf(StringDecoder.decode(""));
		if (firstIndex > -1 && secondIndex == -1) {
			String args[] = domain.split("");
			domain = args[0];
			if (args.length > 1) {
				argument = args[1];
			}
			return true;
		} else if (firstIndex > -1 && secondIndex > -1) {
			if (firstIndex < secondIndex) {
				String args[] = domain.split("");
				domain = args[0];
				argument = args[1];
				return true;
			}
		} else if (secondIndex == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Each side is masked with its own mask before the text comparison. An empty list gives false.
	 */
	public boolean containsAddress(IpAddress ip, List list) {
		for (int i = 0, n = list.size(); i < n; i++) {
			IpAddress item = (IpAddress) list.get(i);
			if (tracer != null && tracer.listener != null) {
				tracer.log(1, new StringBuilder(StringDecoder.decode("")).append(ip).append(StringDecoder.decode(""))
						.append(item).append(StringDecoder.decode("")).toString(),
						null);
			}
			if (ip.toMaskedString().equals(item.toMaskedString())) {
				if (tracer != null && tracer.listener != null) {
					tracer.log(1, StringDecoder.decode(""), null);
				}
				return true;
			}
		}
		if (tracer != null && tracer.listener != null) {
			tracer.log(1, StringDecoder.decode(""), null);
		}
		return false;
	}

	/**
	 * Works on reversed text so that trailing lengths come first: the IPv6 length sits behind a
	 * two-character marker (hence startIdx + 2), then the IPv4 length behind a one-character
	 * marker. A trailing 64 reads as 46 reversed and is reversed back before parsing. At least one
	 * digit must precede a marker, and non-digits throw NumberFormatException.
	 */
	public void parseCidr(String data) {
		StringBuffer sb = new StringBuffer();
		StringBuffer ws = new StringBuffer();
		sb.append(data);
		data = sb.reverse().toString();
		int startIdx = data.indexOf("");
		if (startIdx > 0) {
			String part = data.substring(startIdx + 2, data.length());
			ws.setLength(0);
			ws.append(data.substring(0, startIdx));
			ipv6PrefixLength = Integer.parseInt(ws.reverse().toString());
			data = part;
		}
		startIdx = data.indexOf(EMPTY);
		if (startIdx > 0) {
			String part = data.substring(startIdx + 1, data.length());
			ws.setLength(0);
			ws.append(data.substring(0, startIdx));
			ipv4PrefixLength = Integer.parseInt(ws.reverse().toString());
			data = part;
		}
		sb.setLength(0);
		sb.append(data);
		argument = sb.reverse().toString().trim();
	}

	/**
	 * domain is lowercased only for the test, so it keeps its original case when cut to the prefix
	 * length. A bare prefix also matches and leaves argument and the lengths untouched. parseCidr
	 * must see the remainder before domain is shortened.
	 */
	public boolean matchPrefix(String prefix) {
		if (!prefix.equals(domain.toLowerCase()) && !domain.toLowerCase().startsWith(prefix + "")
				&& !domain.toLowerCase().startsWith(prefix + "")) {
			return false;
		}
		// the argument follows either after a one-character separator or directly after the prefix
		if (domain.toLowerCase().startsWith(prefix + "")) {
			parseCidr(domain.substring(prefix.length() + 1));
			domain = domain.substring(0, prefix.length());
			return true;
		}
		if (domain.toLowerCase().startsWith(prefix + "")) {
			parseCidr(domain.substring(prefix.length()));
			domain = domain.substring(0, prefix.length());
			return true;
		}
		return true;
	}
	
	/**
	 * More than two parts leave argument as it was. The name part keeps its original case, while
	 * argument is lowercased.
	 */
	public boolean matchKeyword(String keyword) {
		if (domain.toLowerCase().equals(keyword)
				|| domain.toLowerCase().startsWith(keyword + "")) {
			String keywords[] = domain.split("");
			domain = keywords[0].trim();
			if (keywords.length == 2) {
				argument = keywords[1].toLowerCase().trim();
			}
			return true;
		}
		return false;
	}

	/**
	 * A failed parse is the accepted case, so its exception is swallowed; anything that parses as
	 * a four-part address is rejected.
	 */
	public void validateDomain(String domain) throws UnknownException {
		boolean couldParse = false;
		try {
			IpAddress.parseAddress(domain);
			couldParse = true;
		} catch (Exception e) {
		}
		if (couldParse) {
			throw new UnknownException(StringDecoder.decode(""));
		}
		if (domain.indexOf("") == -1) {
			throw new UnknownException(StringDecoder.decode(""));
		}
	}

	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(qualifier)).append(StringDecoder.decode("")).append(domain)
				.append(StringDecoder.decode("")).append(argument).append(StringDecoder.decode(""))
				.append(extra).toString();
	}
}
