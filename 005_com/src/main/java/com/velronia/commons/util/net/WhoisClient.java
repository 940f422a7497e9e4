package com.velronia.commons.util.net;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.regex.RegexUtil;
import unnamed.StringDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Whois client. When no host is given, the whois server is chosen from the suffix of the query. Referrals found in a response are
 * followed up to five levels deep.
 */
public final class WhoisClient extends FingerClient {

	private static final String REFERRAL_PREFIX = ""; //$NON-NLS-1$
	private static final String REFER_KEY = ""; //$NON-NLS-1$
	private static final String NOT_FOUND_TEXT = ""; //$NON-NLS-1$
	public static final String DEFAULT_SERVER = ""; //$NON-NLS-1$

	private static final String DOMAIN_TAG = ""; //$NON-NLS-1$
	private static final String EMPTY_TEXT = ""; //$NON-NLS-1$
	private static final String NETWORK_TAG = ""; //$NON-NLS-1$
	private static final String ABUSE_TAG = ""; //$NON-NLS-1$
	private static final String SERVER_TAG = ""; //$NON-NLS-1$
	private static final String FIELD_TAG = ""; //$NON-NLS-1$
	private static final String QUERY_TAG = ""; //$NON-NLS-1$
	private static final String REGISTRY_TAG = ""; //$NON-NLS-1$

	/**
	 * The default WHOIS port.
	 */
	public static final int WHOIS_PORT = 43;

	/**
	 * Follows a referral to another whois server.
	 * 
	 * @param query
	 *            search string
	 * @param target
	 *            host that returned the referral
	 * @param depth
	 *            nesting level
	 * @param text
	 *            response received from <code>target</code>
	 * @param target2
	 *            host named in the referral
	 * @return the combined response, or <code>text</code> if the referral gives no result
	 */
	private String followReferral(final String query, final String target, int depth, final String text, final String target2) {
		String target3;
		if (target2.startsWith("")) {
			target3 = target2.substring(1);
		} else {
			target3 = target2;
		}
		if (target3.endsWith("")) {
			target3 = target3.substring(0, target3.length() - 1);
		}
		final String response = lookupRecursive(query, target3, depth + 1);
		if (response != null && !response.equals(StringDecoder.xorDecode(""))) {
			return new StringBuilder(StringDecoder.xorDecode("")).append(target).append(StringDecoder.xorDecode("")).append(target3).append(
					StringDecoder.xorDecode("")).append(response).toString();
		} else {
			return text;
		}
	}

	/**
	 * Internal recursive lookup method for nested referrals.
	 * 
	 * @param query1
	 *            search string
	 * @param initialHost
	 *            host to query
	 * @param depth
	 *            nesting level
	 * @return result string
	 */
	private String lookupRecursive(final String query1, final String initialHost, int depth) {
		if (depth > 5) {
			return StringDecoder.xorDecode("");
		}

		final String query = query1.toLowerCase();
		String target = initialHost;
		String response;
		boolean isFollowReferral = true;
		boolean needsFirstPass = false;
		try {

			if (target == null || target.trim().length() == 0) {
				if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = StringDecoder.xorDecode("");
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = StringDecoder.xorDecode("");
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = StringDecoder.xorDecode("");
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = StringDecoder.xorDecode("");
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = StringDecoder.xorDecode("");
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = StringDecoder.xorDecode("");
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = StringDecoder.xorDecode("");
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = DEFAULT_SERVER;
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = StringDecoder.xorDecode("");
				} else if (query.endsWith(StringDecoder.xorDecode(""))) {
					target = StringDecoder.xorDecode("");
				} else if (CommonUtil.isIpAddress(query, true)) {
					// IP addresses are queried once, without following referrals
					target = StringDecoder.xorDecode("");
					isFollowReferral = false;
				} else {
					needsFirstPass = true;
					target = StringDecoder.xorDecode("");
					target = StringDecoder.xorDecode("");
				}
			}
			connect(target);

			if (target.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				response = queryWhois(new StringBuilder(StringDecoder.xorDecode("")).append(query).toString());
			} else if (target.equals(DEFAULT_SERVER)) {
				response = queryWhois(new StringBuilder(query).append(StringDecoder.xorDecode("")).toString());
			} else {
				response = queryWhois(query);
			}
			if (needsFirstPass && isFollowReferral) {
				// extract the referred host from the reply and, if one is found, query it
				String referralTarget = RegexUtil.findFirstText(response, StringDecoder.xorDecode(""));
				if (referralTarget != null && referralTarget.length() > 0) {
					referralTarget = referralTarget.substring(16);

					if (referralTarget != null && referralTarget.length() > 0) {
						referralTarget = referralTarget.substring(14);
						if (!referralTarget.equals(StringDecoder.xorDecode("")) && !referralTarget.equalsIgnoreCase(target)) {
							return followReferral(query, target, depth, response, referralTarget);
						}
					}
				}
				referralTarget = RegexUtil.findFirstText(response, StringDecoder.xorDecode(""));

				if (referralTarget != null && referralTarget.length() > 0) {
					referralTarget = referralTarget.substring(14);
					if (!referralTarget.equals(StringDecoder.xorDecode("")) && !referralTarget.equalsIgnoreCase(target)) {
						return followReferral(query, target, depth, response, referralTarget);
					}
				}

				referralTarget = RegexUtil.findFirstText(response, StringDecoder.xorDecode(""));
				if (referralTarget != null && referralTarget.length() > 0) {
					referralTarget = referralTarget.substring(7);
					referralTarget = referralTarget.trim();
					if (!referralTarget.equals(StringDecoder.xorDecode("")) && !referralTarget.equalsIgnoreCase(target)) {
						return followReferral(query, target, depth, response, referralTarget);
					}
				}

				return response;

			} else {
				return response;
			}
		} catch (final IOException e) {
			return StringDecoder.xorDecode("");
		}
	}

	/**
	 * Returns whois information from the connected whois server.
	 * 
	 * @param query
	 *            the string to search for
	 * @return search results
	 * @exception IOException
	 *                on error
	 */
	public String queryWhois(final String query) throws IOException {
		return fetchText(false, query);
	}

	/**
	 * Returns an input stream to read the raw response text
	 * 
	 * @param query
	 *            the string to query for
	 * @return an <code>InputStream</code> with the response of the server
	 * @throws IOException
	 */
	public InputStream openQueryStream(final String query) throws IOException {
		return sendRequest(false, query);
	}

	/**
	 * Preform a whois lookup. This convenience method handles recursively looking up referrals for you.
	 * 
	 * @param query
	 *            user search term
	 * @param initialHost
	 *            host to search against
	 * @return whois response or null
	 */
	public String lookup(final String query, final String initialHost) {
		return lookupRecursive(query, initialHost, 1);
	}

	/**
	 * Default constructor of WhoisClient.
	 */
	public WhoisClient() {
		super();
		setDefaultPort(WHOIS_PORT);
	}
}
