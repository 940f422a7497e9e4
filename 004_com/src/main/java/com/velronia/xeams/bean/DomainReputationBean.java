/*
 * Checks the hosts of a list of URLs once, at construction, with DomainInspector. It keeps a table
 * that maps each flagged host to the reason text the inspector wrote. isBlackListed then answers
 * by looking up the host alone, ignoring scheme, port and path.
 */
package com.velronia.xeams.bean;

import com.velronia.xeams.rulesengine.custom.DomainInspector;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DomainReputationBean {
    private Hashtable<String, String> blacklist;

    public String isBlackListed(String url) {
        // the protocol is ignored; just consider the domain
        try {
            URL u = new URL(url);
            // Returns null both for hosts that were not flagged and for URLs that fail to parse.
            return blacklist.get(u.getHost());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public DomainReputationBean(List<String> urlList) {
        blacklist = new Hashtable<String, String>();

        // The set ensures each distinct host is inspected only once, however many URLs share it.
        Set<String> domainSet = new HashSet<String>();
        for (String s : urlList) {
            try {
                URL u = new URL(s);
                domainSet.add(u.getHost());
            } catch (MalformedURLException e) {
                /* cannot extract domain; skip it */
            }
        }

        for (String d : domainSet) {
            StringBuffer reason = new StringBuffer();
            if (isBadDomain(d, reason)) {
                blacklist.put(d, reason.toString());
            }
        }
    }

    /**
     * An empty host is reported as not bad without calling the inspector, so it never enters the
     * table.
     */
    private boolean isBadDomain(String domainName, StringBuffer reason) {
        if (null == domainName || domainName.isEmpty()) {
            return false;
        }

        return new DomainInspector().isBad(null, domainName, reason);
    }
}
