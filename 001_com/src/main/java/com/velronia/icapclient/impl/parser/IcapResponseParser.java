package com.velronia.icapclient.impl.parser;

import com.github.toolarium.icap.client.dto.ICAPHeaderInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

/**
 * A parser for the status line and the headers of an ICAP response.
 */
public final class IcapResponseParser {

	/**
	 * Parse and populate our status object.
	 * 
	 * @param statusLine
	 *            - the 1st line of the ICAP response
	 * @return {@link ICAPHeaderInformation} - An object containing 1st-line
	 *         parsed/decoded attributes:
	 */
	public ICAPHeaderInformation parseStatusLine(String statusLine) {
		ICAPHeaderInformation icapStatus = new ICAPHeaderInformation();
		if (statusLine != null && !statusLine.trim().isEmpty()) {
			Matcher matcher = STATUS_LINE_PATTERN.matcher(statusLine);
			if (matcher.matches()) {
				icapStatus.setProtocol(matcher.group(1));
				icapStatus.setVersion(matcher.group(2));
				icapStatus.setStatus(Integer.parseInt(matcher.group(3)));
				icapStatus.setMessage(matcher.group(4));
			}
		}
		return icapStatus;
	}

	/**
	 * Parse the headers from a totalHeaders list (0..n entries)
	 * 
	 * @param totalHeaders
	 * @return Map
	 */
	public Map<String, List<String>> parseHeaders(List<String> totalHeaders) {
		String key = DEFAULT_STATUS_LINE_KEY;
		int idx;
		String value;
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		List<String> headerValues;
		// Process the headers; a line without a key keeps the previous key
		for (String rawHeader : totalHeaders) {
			// Key Value is "Key: Value"
			idx = rawHeader.indexOf(':');
			value = rawHeader.substring(idx + 1).trim();
			if (idx > 0) {
				key = rawHeader.substring(0, idx);
				value = rawHeader.substring(idx + 1).trim();
			}
			headerValues = headers.get(key);
			if (headerValues == null) {
				headerValues = new ArrayList<String>();
				headers.put(key, headerValues);
			}
			if (key.equalsIgnoreCase("Date") == true) {
				/*
				 * The date value is kept whole instead of being tokenized.
				 */
				headerValues.add(value);
			} else if (key.equalsIgnoreCase("X-Infection-Found") == true) {
				addTokens(headerValues, value.split(StringDecoder.decode("")));
			} else if (key.equalsIgnoreCase("X-Violations-Found")) {
				addTokens(headerValues, value.split("\n"));
			} else {
				addTokens(headerValues, value.split(StringDecoder.decode("")));
				
			}
		}
		return headers;
	}

	private void addTokens(List<String> headerValues, String[] tokens) {
		int idx = 0;
		while (idx < tokens.length) {
			headerValues.add(tokens[idx++].trim());
		}
	}

	// Lazy holder singleton
	public static IcapResponseParser getInstance() {
		return IcapResponseParserHolder.INSTANCE;
	}

	/**
	 * A pattern for the status line of a response.
	 */
	private static final Pattern STATUS_LINE_PATTERN = Pattern.compile(StringDecoder.decode(""));

	private static final String DEFAULT_STATUS_LINE_KEY = "X-ICAP-Statusline";

	IcapResponseParser() {
	}

}
