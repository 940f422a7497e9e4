/*
 * Scores a message when the SMTP greeting host does not fit the connecting IP address.
 * parseMessage first returns 0 for exempt cases: a header value longer than three characters, an
 * authenticated, whitelisted or relay-allowed sender, a missing or short greeting, a sender on the
 * same network, or one trusted by SPF. It then reverse-resolves the sender IP and lets configured
 * bypass domains through. It returns the filter weight when the greeting holds an IP, the reverse
 * lookup fails, the PTR name mismatches in strict mode, the greeting does not resolve, or none of
 * its addresses is near the sender IP.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;

import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class HelloInspector extends CustomFilter {
    /**
     * Source tag passed to every log call in this class.
     */
    private static final String TAG = "HelloInspector";

    /**
     * Parses the line text that may contain a line feed and returns true if there is a line matching the string
     */
    private boolean matchesAnyLine(String lineText, String matchText) {

        // Null or blank lookup text never matches, so the caller treats an empty PTR result as a
        // mismatch.
        if (lineText == null || lineText.trim().length() == 0) {
            return false;
        }

        // Whole-text comparison first, case-insensitive and untrimmed, covering the usual
        // single-name PTR result.
        if (lineText.equalsIgnoreCase(matchText)) {
            return true;
        }

        LoggingFW.log(10000, TAG, StringDecoder.decode("") + lineText);

        // Only text with a line break past its first character is split; each line is trimmed and
        // compared case-insensitively, and the first equal line wins.
        if (lineText.indexOf('\r') > 0 || lineText.indexOf('\n') > 0) {

            String lines[] = TGlob.breakLines(lineText);
            if (lines != null) {
                LoggingFW.log(10000, TAG, StringDecoder.decode("") + lines.length);
                for (String string : lines) {
                    if (string.trim().equalsIgnoreCase(matchText)) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } else {
            LoggingFW.log(10000, TAG, StringDecoder.decode(""));
        }

        return false;
    }

    @Override
    public String getFilterName() {
        return StringDecoder.decode("");
    }

    @Override
    public String getFilterDescription() {
        return StringDecoder.decode("");
    }

    @Override
    public int parseMessage(EmailMessage email, StringBuffer scoreString, SMProfile profile, MessageDetail messagedetail) {

        // When this header value has more than three characters, the check is skipped and the
        // message gets 0.
        String senderMailExchangeValue = email.getHeader("", "");
        if (senderMailExchangeValue != null && senderMailExchangeValue.length() > 3) {
            LoggingFW.log(10000, TAG, StringDecoder.decode(""));
            return 0;
        }

        // 1st trial
        if (messagedetail.isSenderIsAuthenticated()) {
            LoggingFW.log(10000, TAG, StringDecoder.decode(""));
            return 0;
        }

        // 2nd trial
        if (messagedetail.isSenderIPWhiteListed()) {
            LoggingFW.log(10000, TAG, StringDecoder.decode(""));
            return 0;
        }

        // 3rd trial
        if (messagedetail.isSenderAllowedToRelay()) {
            LoggingFW.log(10000, TAG, StringDecoder.decode(""));
            return 0;
        }

        if (email.getHelloCommand() == null || email.getHelloCommand().equalsIgnoreCase("NOT_ASSIGNED") || email.getHelloCommand().length() < 4) {
            LoggingFW.log(10000, TAG, StringDecoder.decode("") + messagedetail.getLcid());
            return 0;
        }

        // If the HELO and the last hop IP is on the same network, accept it
        if (messagedetail.isSenderOnTheSameNetwork()) {
            LoggingFW.log(10000, TAG, StringDecoder.decode(""));
            return 0;
        }

        if (messagedetail.isTrustedBySpf()) {
            LoggingFW.log(10000, TAG, StringDecoder.decode(""));
            return 0;
        }

        String helo = email.getHelloCommand().substring(4).trim();
        // The bypass list is comma-separated text of domain suffixes, read on every message.
        String heloBypassDomains = System.getProperty("helo.bypass.domains", StringDecoder.decode(""));
        String senderIP = email.getSendersIP();
        boolean senderIsIpv6 = TGlob.isValidIPv6(senderIP);
        // Starts empty so that, without a sender IP, later comparisons run against an empty value.
        String senderIpLookupValue = "";
        if (senderIP != null && senderIP.length() > 0) {

            // Reverse lookup of the sender's IP
            senderIpLookupValue = com.velronia.commons.util.net.DnsResolver.lookupPtrRecords(senderIP);
            // A lookup that returns the IP itself counts as failed, so at most three lookups are
            // made before giving up.
            if (senderIpLookupValue.equals(senderIP)) {
                // One more try if the lookup only returned the IP itself
                senderIpLookupValue = com.velronia.commons.util.net.DnsResolver.lookupPtrRecords(senderIP);
            }

            if (senderIpLookupValue.equals(senderIP) ) {
                // One more try if the lookup only returned the IP itself
                senderIpLookupValue = com.velronia.commons.util.net.DnsResolver.lookupPtrRecords(senderIP);
            }
        }

        if (senderIP != null && senderIP.length() > 0 && helo.length() > 0) {
        	// A bypass needs both the lowercased greeting and the PTR name to end with the same
        	// token; the token and the PTR name are compared as written, e.g. token "example.org"
        	// passes greeting "MX1.Example.org" with PTR "mx1.example.org".
        	List helos = TGlob.csvToList(heloBypassDomains);
        	for (Iterator iterator = helos.iterator(); iterator.hasNext();) {
				String token = (String) iterator.next();
				if (helo.toLowerCase().endsWith(token) && senderIpLookupValue.endsWith(token)) {
					LoggingFW.log(10000, TAG, StringDecoder.decode("") + email.getSendersIP() + StringDecoder.decode("") + token);
					return 0;
				}				
			}
        }

        // Some badly configured hosts send an IP address as the HELO value. We detect that here.
        String heloAddress = RegexUtil.findFirstText(helo, StringDecoder.decode(""));
        // A greeting that is itself an IP address scores at once, before any DNS check of the
        // greeting.
        if (TGlob.isValidIP(heloAddress, true)) {
            printScoreString(scoreString, weight, StringDecoder.decode(""));
            LoggingFW.log(10000, TAG, StringDecoder.decode("") + email.getHelloCommand());
            return weight;
        }

        // The reverse lookup of the sender's IP failed
        if (senderIpLookupValue.equals(senderIP)) {
            printScoreString(scoreString, weight, StringDecoder.decode("") + senderIP);
            LoggingFW.log(10000, TAG, StringDecoder.decode("") + email.getHelloCommand());
            return weight;
        }

        // A PTR name that differs from the greeting scores only in strict mode; otherwise the
        // forward lookup below decides.
        if (!matchesAnyLine(senderIpLookupValue, helo)) {

            String strictMode = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

            // In strict mode, we just fail the message 
            if (strictMode.equals(StringDecoder.decode(""))) {
                printScoreString(scoreString, weight, StringDecoder.decode("") + senderIP + StringDecoder.decode("") + senderIpLookupValue + StringDecoder.decode("") + helo + "");
                LoggingFW.log(10000, TAG, StringDecoder.decode("") + email.getHelloCommand());
                return weight;
            }
        }

        // Is the sender's IP address among the entries the HELO resolves to?
        DnsResolver.getInstance().lookupValue("", helo);
        String arry[] = {StringDecoder.decode(""), StringDecoder.decode("")};
        // Forward lookup of the greeting name; no result at all means the greeting does not
        // resolve and the message is scored.
        List<String> senderIps = DnsResolver.getInstance().lookupAll("", helo, arry);
        if (senderIps == null || senderIps.size() == 0) {
            // The HELO cannot be resolved
            printScoreString(scoreString, weight, StringDecoder.decode(""));
            LoggingFW.log(10000, TAG, StringDecoder.decode("") + email.getHelloCommand());
            return weight;
        }

        for (Iterator<String> iterator = senderIps.iterator(); iterator.hasNext();) {
            String senderIPBasedOnHelo = iterator.next();
            // Entries that are not valid IPs are ignored, and the first matching entry clears the
            // message.
            if (!TGlob.isValidIP(senderIPBasedOnHelo, true)) {
                continue;
            }

            if (senderIsIpv6) {
                // For an IPv6 sender, an exact match of the IPs is accepted
                if (senderIP.equalsIgnoreCase(senderIPBasedOnHelo)) {
                    return 0;
                }
            }

            // HELO's IP should at least be from the same class C range
            int dotPos = senderIPBasedOnHelo.lastIndexOf('.');
            if (dotPos > 0) {
                if (senderIP.startsWith(senderIPBasedOnHelo.substring(0, dotPos))) {
                    return 0;
                }
            }
        }

        // Reached only when no resolved entry matched the sender IP.
        printScoreString(scoreString, weight, StringDecoder.decode(""));

        LoggingFW.log(10000, TAG, StringDecoder.decode("") + email.getHelloCommand());
        return weight;
    }
}
