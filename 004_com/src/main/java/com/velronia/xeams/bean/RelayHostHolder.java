/*
 * Decides whether a remote peer may relay mail through one configured host entry, optionally
 * limited to listed senders. On the first isRelayingAllowed call the host is classified as an
 * IP-style pattern or a host name, and the result is cached in relayMode. IP-style entries are
 * matched with IpAddress.matchesHost. Name-style entries need a PTR record for the peer whose name
 * lies in the configured domain and resolves back to the peer. In both modes the sender filter
 * must also pass.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.IpAddress;
import com.velronia.commons.util.net.DnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class RelayHostHolder {
    private String host;
    private String senderDomains;
    private String friendlyName;

    /**
     * 0 means not yet classified, 1 IP-style pattern, 2 host name; setHost does not reset it, so a
     * host changed after the first check keeps its old mode.
     */
    private byte relayMode = 0;

    public RelayHostHolder(String friendlyName, String host, String senderDomains) {
        this.host = host;
        // A null sender list becomes empty, which isRelayingAllowed treats as allowing any sender.
        if (senderDomains == null) {
            senderDomains = "";
        }
        this.senderDomains = senderDomains;
        this.friendlyName = friendlyName;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public String getSenderDomains() {
        return senderDomains;
    }

    public String toString() {
        if (senderDomains != null && !senderDomains.isEmpty()) {
            return host + StringDecoder.decode("") + senderDomains + ")";
        } else {
            return host;
        }
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setSenderDomains(String senderDomains) {
        this.senderDomains = senderDomains;
    }

    public String getFriendlyNameNeverNull() {
        if (friendlyName == null) {
            return host;
        } else {
            return friendlyName;
        }
    }

    /**
     * Returns true if relaying is allowed for the given remote host and sender.
     */
    public boolean isRelayingAllowed(String remoteHost, String from) {
        // This check comes before remoteHost is read, so a null remoteHost is not touched when
        // host is null.
        if (host == null) {
            return false;
        }

        int pos;
        // Drops an IPv6 zone suffix, e.g. fe80::1%eth0 becomes fe80::1; a '%' at index 0 is left
        // in place.
        if ((pos = remoteHost.indexOf('%')) > 0) {
            remoteHost = remoteHost.substring(0, pos);
        }
        String ip = host;

        if (relayMode == 0) {
            if ((pos = ip.indexOf('/')) >= 0) {
                ip = host.substring(0, pos);
            }
            if (ip.indexOf('*') > 0) {
                ip = ip.replace('*', '1');
            }
            if (TGlob.isValidIP(ip, true)) {
                relayMode = 1;
            } else {
                relayMode = 2;
            }
        }

        // Check if this sender is allowed to send us emails
        boolean isMatchingSender = false;
        if (senderDomains == null || senderDomains.isEmpty()) {
            isMatchingSender = true;
        } else if (from != null && from.trim().length() > 0) {
            // The syntax is domain|domain, so we need to break it up
            List<String> domains = TGlob.csvToList(senderDomains, "|");
            // Each '|' entry must equal the whole lowercased address; with a non-empty list and a
            // null or blank sender the match stays false.
            from = EmailAddressUtil.extractAddress(from).toLowerCase();
            for (String s : domains) {
                if (s.equals(from)) {
                    isMatchingSender = true;
                }
            }
        }

        if (relayMode == 1) {
            if (isMatchingSender && IpAddress.matchesHost(remoteHost, host)) {
                return true;
            }
        } else if (relayMode == 2) {
            String hostToTest = host;
            String address = remoteHost;

            if (hostToTest.startsWith(StringDecoder.decode(""))) {
                hostToTest = hostToTest.substring(2);
                address = remoteHost;
            }

            String ptr;
            if ((ptr = DnsResolver.lookupPtrRecords(address)) != null) {
                // A found PTR record decides the result here; no PTR record falls through to the
                // final false.
                if (isMatchingSender && matchesDomain(ptr, hostToTest) && isForwardConfirmed(ptr, address)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    private static String normalizeName(String name) {
        String n = name.trim().toLowerCase();
        if (n.endsWith(".")) {
            n = n.substring(0, n.length() - 1);
        }
        return n;
    }

    /**
     * Matches the name or any subdomain: Mail.Example.com. against .example.com normalizes to
     * mail.example.com and example.com, which match; badexample.com does not, since a dot must
     * come before the domain.
     */
    private static boolean matchesDomain(String name, String domain) {
        String n = normalizeName(name);
        String d = normalizeName(domain);
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        return n.equals(d) || n.endsWith("." + d);
    }

    /**
     * True when any address the name resolves to equals the remote address; an unresolvable name
     * or address yields false.
     */
    private static boolean isForwardConfirmed(String name, String address) {
        try {
            InetAddress remote = InetAddress.getByName(address);
            for (InetAddress a : InetAddress.getAllByName(normalizeName(name))) {
                if (a.equals(remote)) {
                    return true;
                }
            }
        } catch (UnknownHostException e) {
            // Not resolvable
        }
        return false;
    }
}
