/*
 * Stores a requested DNS record in the HTTP session and returns a string carrying the session key
 * it was stored under. stashRecord finds the zone for the name, picks the DNS provider that
 * handles that zone, strips the zone from the name and stores a NamedRecord with the provider's
 * two parameters. cpTxt fixes the type to txt, and cpBtn4 wraps the key with provider details. The
 * provider name lives in an instance field that each successful stash overwrites, so
 * getProviderName and cpBtn4 read what the last successful call found.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.publicsuffix.PublicSuffixList;
import com.velronia.commons.util.TGlob;
import com.velronia.dnsapi.DnsProvider;
import com.velronia.dnsapi.DnsProviderRegistry;
import com.velronia.xeams.util.NamedRecord;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class DnsSubmitter {

    public DnsSubmitter() {
        super();
    }

    public String cpTxt(HttpServletRequest request, String name, String recordContents) {
        return stashRecord(request, name, recordContents, "txt");
    }

    /**
     * Returns an empty string when no provider handles the zone. Otherwise the result always
     * contains a fresh 10-character random key, so callers can detect failure with isEmpty.
     */
    private String stashRecord(HttpServletRequest request, String name, String recordContents, String type) {
        PublicSuffixList psl = PublicSuffixList.getInstance();

        String zone = psl.getDomain(name);

        /* Find the DNS provider */
        DnsProvider p = DnsProviderRegistry.getInstance().findProvider(zone);
        if (p == null) {
            /* There's no DNS provider that supports this domain */
            return "";
        }

        /* Craft a NamedRecord from all the data submitted */
        String shorterName;
        if (name.equals(zone)) {
            shorterName = StringDecoder.decode("");
        } else {
            // Removes the zone and the dot before it from the end of the name. For
            // mail.example.com in zone example.com, 16 - (11 + 1) = 4, which leaves mail. This
            // relies on the name ending in a dot followed by the zone.
            shorterName = name.substring(0, name.length() - (zone.length() + 1));
        }

        // Set only after a provider is found, so a failed lookup leaves the previous value in
        // place.
        providerName = p.getName();

        NamedRecord record = new NamedRecord(zone, shorterName, recordContents, type, p.getPrimaryParam(),
                                             p.getSecondaryParam());
        String keyName = StringDecoder.decode("") + TGlob.getARandomCharsOnly(10);
        request.getSession().setAttribute(keyName, record);
        String encName = new String(TGlob.encodeUrlSafe(recordContents.getBytes(StandardCharsets.UTF_8)));
        /* Return parameter */
        return StringDecoder.decode("") + keyName;
    }

    private String providerName;

    public String getProviderName() {
        return providerName;
    }

    /**
     * When stashing fails this returns an empty string before reading providerName. Otherwise it
     * joins the record key, an optional sidebar flag and the provider name, which appears twice,
     * with decoded constants.
     */
    public String cpBtn4(HttpServletRequest request, String name, String recordContents, String type,
            boolean show_sidebar) {
        String recordKeyName = stashRecord(request, name, recordContents, type);
        if (recordKeyName.isEmpty()) {
            return "";
        }

        String showSidebarFlag = show_sidebar ? StringDecoder.decode("") : "";
        String providerParam = StringDecoder.decode("") + providerName;

        return StringDecoder.decode("") + recordKeyName +
                StringDecoder.decode("") + showSidebarFlag +
                StringDecoder.decode("") + providerParam +
                StringDecoder.decode("") + StringDecoder.decode("") + providerName +
                StringDecoder.decode("");
    }

}
