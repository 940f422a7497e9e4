/*
 * Turns an SPF record string for one SpfRequest into SpfRecord terms and tests them against the
 * request's IP and domain, returning a qualifier string. The constructor strips the request's
 * label and calls addTerms, which sorts terms into directives or modifiers by getSimple().
 * evaluate() walks the directives in order and returns on the first match, or on the outcome of an
 * include or redirect lookup. Modifiers are consulted only after that, and an empty string comes
 * back when nothing decides. An optional SpfEventListener receives trace events through log().
 */
package com.velronia.xeams.spf;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class SpfRecord2 {

	/**
	 * Holds a single SpfRecord; none of the methods here read or write it.
	 */
	public SpfRecord term;
	protected SpfRequest request;
	/**
	 * Set by parseTerm: true only when the term was cut at the decoded separator checked third,
	 * false on every other successful path.
	 */
	protected boolean hasPrefixLength;
	/**
	 * Written by splitArgument with the text after the first separator.
	 */
	protected String argument;

	/**
	 * Terms whose getSimple() is true, kept in record order because evaluate returns on the first
	 * one that decides.
	 */
	protected ArrayList directives;
	protected ArrayList modifiers;

	/**
	 * The record must begin with the request's label followed by one space. For example, with a
	 * six-character label the text from index 7 onward is trimmed and parsed. Otherwise the
	 * mismatch is logged at level 40000 with sender, domain and IP, and NoneException is thrown
	 * before any term is added.
	 */
	public SpfRecord2(String record, SpfRequest request)
			throws UnknownException, NoneException {
		this.directives = new ArrayList();
		this.modifiers = new ArrayList();
		this.hasPrefixLength = false;
		this.request = request;
		if (record.startsWith(new StringBuilder().append(request.label)
				.append(" ").toString())) {
			record = record.substring(request.label.length() + 1).trim();
			addTerms(record);
		} else {
			LoggingFW.log(
					40000,
					this,
					new StringBuilder().append(StringDecoder.decode(""))
							.append(request.sender)
							.append(StringDecoder.decode("")).append(request.domain)
							.append(StringDecoder.decode("")).append(request.ip)
							.append(StringDecoder.decode("")).toString());
			throw new NoneException(StringDecoder.decode(""));
		}
	}

	/**
	 * Throws UnknownException when an include or redirect lookup fails. It also throws when a
	 * simple term reaches none of the known branches.
	 */
	public String evaluate() throws UnknownException, NoneException,
			ErrorException {
		String result = "";
		SpfRecord currentTerm;
		IpAddress address;

		// ---------------------------------------------------------------------------------------------------
		// First we go through all of the directives (i.e. records), without
		// evaluating the modifiers
		// ---------------------------------------------------------------------------------------------------

		for (int i = 0; i < directives.size(); i++) {
			currentTerm = (SpfRecord) directives.get(i);
			// The request IP is parsed again for every term, so an unparsable IP fails on the
			// first directive.
			address = IpAddress.parseAddress(request.ip);
			// Each term gets this evaluator as its tracer before it is tested.
			currentTerm.tracer = this;
			// This branch matches on the term's trimmed domain text alone, ignoring case, and
			// returns its qualifier with no lookup.
			if (currentTerm.getDomain().trim()
					.equalsIgnoreCase(StringDecoder.decode(""))) {
				if (listener != null)
					log(1, new StringBuilder()
							.append(StringDecoder.decode(""))
							.append(currentTerm.getQualifier())
							.append(StringDecoder.decode("")).toString(),
							null);
				return currentTerm.getQualifier();
			} else if (currentTerm.matchesDomain(StringDecoder.decode(""))) {
				if (listener != null)
					log(1,
							StringDecoder.decode(""), null);
				// Takes the qualifier only if matchIpAddress succeeds. Otherwise the else-if chain
				// ends and the loop moves on to the next directive; the same holds for the later
				// match branches.
				if (currentTerm.matchIpAddress(address, request.domain)) {
					if (listener != null)
						log(1, new StringBuilder()
								.append(StringDecoder.decode(""))
								.append(currentTerm.getDomain())
								.append(StringDecoder.decode(""))
								.append(currentTerm.getQualifier())
								.append(StringDecoder.decode("")).toString(),
								null);
					return currentTerm.getQualifier();
				}
			} else if (currentTerm.matchesDomain(StringDecoder.decode(""))) {
				if (listener != null)
					log(1,
							StringDecoder.decode(""), null);
				if (currentTerm.matchHostAddress(address, request.domain)) {
					if (listener != null)
						log(1, new StringBuilder()
								.append(StringDecoder.decode(""))
								.append(currentTerm.getDomain())
								.append(StringDecoder.decode(""))
								.append(currentTerm.getQualifier())
								.append(StringDecoder.decode("")).toString(),
								null);
					return currentTerm.getQualifier();
				}
			} else if (currentTerm.matchesDomain(StringDecoder.decode(""))) {
				if (listener != null)
					log(1,
							StringDecoder.decode(""), null);
				// Despite the variable name, this list comes from collectAddressRecords on the
				// request IP. A level-2 event hands the list itself to the listener.
				ArrayList collectedTxtRecords = DnsLookup.collectAddressRecords(request.ip);
				if (listener != null)
					log(2, collectedTxtRecords,
							new StringBuilder().append(StringDecoder.decode(""))
									.append(request.ip).toString());
				if (currentTerm.matchAnyRecord(collectedTxtRecords,
						request.domain, request.ip)) {
					if (listener != null)
						log(1, new StringBuilder()
								.append(StringDecoder.decode(""))
								.append(currentTerm.getDomain())
								.append(StringDecoder.decode(""))
								.append(currentTerm.getQualifier())
								.append(StringDecoder.decode("")).toString(),
								null);
					return currentTerm.getQualifier();
				}
			} else if (currentTerm.matchesDomain(StringDecoder.decode(""))) {
				if (listener != null)
					log(1,
							StringDecoder.decode(""), null);
				if (currentTerm.matchesIp(request.ip)) {
					if (listener != null)
						log(1, new StringBuilder()
								.append(StringDecoder.decode(""))
								.append(currentTerm.getDomain())
								.append(StringDecoder.decode(""))
								.append(currentTerm.getQualifier())
								.append(StringDecoder.decode("")).toString(),
								null);
					return currentTerm.getQualifier();
				}
			} else if (currentTerm.matchesDomain("")) {
				if (listener != null)
					log(1, new StringBuilder()
							.append(StringDecoder.decode(""))
							.append(currentTerm.getDomain())
							.append(StringDecoder.decode("")).toString(), null);
				// On a match this branch's log message leaves out the qualifier, although the
				// qualifier is still returned.
				if (currentTerm.matchesIp(request.ip)) {
					if (listener != null)
						log(1, new StringBuilder()
								.append(StringDecoder.decode(""))
								.append(currentTerm.getDomain())
								.append(StringDecoder.decode("")).toString(),
								null);
					return currentTerm.getQualifier();
				}
			} else if (currentTerm.matchesDomain(StringDecoder.decode(""))) {
				if (listener != null)
					log(1,
							StringDecoder.decode(""), null);
				try {
					// An empty lookupInclude result ends the evaluation with an empty string. Any
					// other result lets the loop carry on to the next directive.
					if (currentTerm.lookupInclude().equals("")) {
						if (listener != null)
							log(1,
									StringDecoder.decode(""),
									null);
						return "";
					}
				} catch (Exception exception) {
					if (listener != null)
						log(1, new StringBuilder()
								.append(StringDecoder.decode(""))
								.append(exception.getMessage())
								.append(StringDecoder.decode("")).toString(),
								null);
					throw new UnknownException(new StringBuilder().append(
							StringDecoder.decode(""))
							.append(exception.getMessage()).toString());
				}
			} else if (currentTerm.matchesDomain(StringDecoder.decode(""))) {
				if (listener != null)
					log(1,
							StringDecoder.decode(""), null);
				try {
					// A redirect found among the directives returns the lookup's result directly,
					// so later directives and all modifiers are skipped.
					return currentTerm.lookupRedirect();
				} catch (Exception exception) {
					if (listener != null)
						log(1, new StringBuilder()
								.append(StringDecoder.decode(""))
								.append(exception.getMessage())
								.append(StringDecoder.decode("")).toString(),
								null);
					throw new UnknownException(new StringBuilder().append(
							StringDecoder.decode(""))
							.append(exception.getMessage()).toString());
				}
			} else if (currentTerm.matchesDomain(StringDecoder.decode(""))) {
				if (listener != null)
					log(1,
							StringDecoder.decode(""), null);
				if (currentTerm.hasAddressRecords()) {
					if (listener != null)
						log(1, new StringBuilder()
								.append(StringDecoder.decode(""))
								.append(currentTerm.getDomain())
								.append(StringDecoder.decode(""))
								.append(currentTerm.getQualifier())
								.append(StringDecoder.decode("")).toString(),
								null);
					return currentTerm.getQualifier();
				}
			} else if (currentTerm.getSimple()) {
				// The qualifier and domain are stored on the shared request before the throw, so
				// the caller can read errorMessage afterwards.
				request.errorMessage = new StringBuilder().append(
						currentTerm.getQualifier()).append(
						currentTerm.getDomain()).toString();
				if (listener != null)
					log(1, new StringBuilder()
							.append(StringDecoder.decode("")).append(
									request.errorMessage).append(
									StringDecoder.decode("")).toString(), null);
				throw new UnknownException(new StringBuilder()
						.append(StringDecoder.decode(""))
						.append(currentTerm.getDomain()).toString());
			}
		}

		// ---------------------------------------------------------------------------------------------------
		// Now we check the modifiers
		// ---------------------------------------------------------------------------------------------------

		for (int i = 0; i < modifiers.size(); i++) {
			currentTerm = (SpfRecord) modifiers.get(i);
			address = IpAddress.parseAddress(request.ip);
			// Modifiers are checked only after no directive decided. The first branch returns a
			// redirect lookup and the second maps the term's argument through
			// SpfCheck.toInternalResult; a modifier that fits neither is skipped.
			if (currentTerm.matchesDomain(StringDecoder.decode(""))) {
				if (listener != null)
					log(1,
							StringDecoder.decode(""), null);
				return currentTerm.lookupRedirect();
			} else if (currentTerm.matchesDomain(StringDecoder.decode(""))) {
				return SpfCheck.toInternalResult(currentTerm.getArgument());
			}
		}
		return result;
	}

	/**
	 * Calls the listener without a null check, so callers must make sure one is set; every call
	 * inside evaluate is guarded by listener != null.
	 */
	public void log(int level, Object collectedTxtRecords, String mech) {
		listener.onEvent(level, collectedTxtRecords, mech);
	}

	protected SpfEventListener listener;


	/**
	 * After this, evaluate sends no events, because each of its log calls is guarded.
	 */
	public void clearListener() {
		this.listener = null;
	}

	/**
	 * Returns the leading part of a trimmed term and sets hasPrefixLength as a side effect. If no
	 * rule applies, the token is logged at level 40000 and ErrorException is thrown.
	 */
	public String parseTerm(String token) throws ErrorException {
		String arg = null;
		token = token.trim();
		try {
			// When the token starts with one of four prefixes, its first character is dropped. For
			// example, in a five-character token with the separator at index 3, substring(1, 3)
			// returns characters 1 and 2.
			if (token.startsWith("") || token.startsWith("")
					|| token.startsWith("") || token.startsWith("")) {
				// The separator has to come after index 0; if it is missing or sits at index 0,
				// everything after the first character is returned.
				if (token.indexOf("") > 0)
					arg = token.substring(1, token.indexOf(""));
				else
					arg = token.substring(1, token.length());
				hasPrefixLength = false;
				return arg;
			}
			if (token.indexOf("") > 0) {
				hasPrefixLength = false;
				return token.substring(0, token.indexOf(""));
			}
			if (token.indexOf(StringDecoder.decode("")) > 0) {
				hasPrefixLength = true;
				return token.substring(0,
						token.indexOf(StringDecoder.decode("")));
			}
			// If splitArgument accepts the token, the whole trimmed token is returned, not only
			// its leading part.
			if (splitArgument(token)) {
				hasPrefixLength = false;
				return token;
			}
		} catch (Exception exception) {
			LoggingFW
					.log(40000, this, new StringBuilder()
							.append(StringDecoder.decode("")).append(
									request.sender).append(
									StringDecoder.decode("")).append(
									request.domain).append(
									StringDecoder.decode("")).append(
									request.ip).append(
									StringDecoder.decode("")).append(
									token).append(StringDecoder.decode(""))
							.append(exception.getMessage()).toString());
			throw new ErrorException(new StringBuilder().append(
					StringDecoder.decode("")).append(token).append(
					StringDecoder.decode(""))
					.append(exception.getMessage()).toString());
		}
		LoggingFW
				.log(40000, this, new StringBuilder().append(
						StringDecoder.decode("")).append(request.sender).append(
						StringDecoder.decode("")).append(request.domain).append(
						StringDecoder.decode("")).append(request.ip).append(
						StringDecoder.decode("")).append(token).toString());
		throw new ErrorException(new StringBuilder()
				.append(StringDecoder.decode("")).append(token).toString());
	}

	public void setListener(SpfEventListener listener) {
		this.listener = listener;
	}

	// Stores the text after the first separator as the argument
	private boolean splitArgument(String token) {
		int index1 = token.indexOf("");
		int index2 = token.indexOf(StringDecoder.decode(""));
		if (index1 > -1 && index2 == -1) {
			String[] temp = token.split("");
			token = temp[0];
			// String.split drops trailing empty strings, so a token that ends with the separator
			// gives one element and the argument is left as it was.
			if (temp.length > 1)
				argument = temp[1];
			return true;
		}
		if (index1 > -1 && index2 > -1 && index1 < index2) {
			String[] temp = token.split("");
			token = temp[0];
			argument = temp[1];
			return true;
		}
		if (index2 == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Splitting on single spaces yields empty pieces for repeated spaces, and the empty check
	 * skips them. If an SpfRecord constructor throws, the terms added so far stay in the lists.
	 */
	public void addTerms(String list) throws UnknownException {
		String saveIt;
		String[] terms = list.split(" ");
		for (int i = 0; i < terms.length; i++) {
			saveIt = terms[i].trim();
			if (!saveIt.equals("")) {
				SpfRecord record = new SpfRecord(saveIt, request);
				if (record.getSimple())
					directives.add(record);
				else
					modifiers.add(record);
			}
		}
	}

	/**
	 * Leaves request and listener null. evaluate reads request.ip, so a request must be assigned
	 * before evaluating.
	 */
	public SpfRecord2() {
		this.directives = new ArrayList();
		this.modifiers = new ArrayList();
		this.hasPrefixLength = false;
	}
}
