/*
 * Keeps a set of string pairs in a map whose keys are compared without regard to letter case, and
 * fills it once while each instance is being built. The constructor runs the fill routine, so the
 * map is complete before any caller can reach the two readers. keys() hands out a separate copy of
 * the key set, and describe(key) turns every entry into one text line and marks the entry whose
 * key matches the argument ignoring case. Both readers walk the same map in its sorted order and
 * leave it unchanged, so their output depends only on what the fill step, or other code in the
 * package, put there.
 */
package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.StringDecoder;

/**
 * Has no public way to add or remove entries, so callers outside the package can only list keys or
 * ask for the formatted dump. The contents come from the fill routine run by the constructor.
 * Same-package code can also change the package-private map directly.
 */
public class CaseInsensitiveRegistry
{
    /**
     * A TreeMap ordered by String.CASE_INSENSITIVE_ORDER treats keys that differ only in case as
     * one key, for example "Abc" and "aBC". A later put with such a key replaces the value but
     * keeps the spelling of the key stored first. Iteration runs in case-insensitive alphabetical
     * order, not insertion order. Putting a null key throws NullPointerException, because the
     * comparator reads both strings. The field has package visibility, so classes in the same
     * package can read or change it directly and bypass the constructor's filling.
     */
    Map<String, String> entries = new TreeMap<String, String>(
            String.CASE_INSENSITIVE_ORDER);

    /**
     * Filling the map inside the constructor means no instance can be seen empty through keys() or
     * describe(). Any exception thrown while decoding or inserting an entry makes construction
     * fail, and no instance is returned.
     */
    public CaseInsensitiveRegistry()
    {
        populateDefaults();
    }

    /**
     * Returns a new ArrayList rather than the live key set. The caller may sort, add to or clear
     * the result without touching the map, and later changes to the map do not appear in a list
     * already returned. With an empty map the list is empty, not null.
     */
    public List<String> keys()
    {
        List<String> list = new ArrayList<String>();
        // addAll walks the tree's key set, so the list keeps the map's case-insensitive sorted
        // order.
        list.addAll(entries.keySet());
        return list;
    }

    /**
     * Each put pairs a key with a value, each produced by StringDecoder.decode. The order of the
     * puts matters only when two keys are equal ignoring case. In that case the value from the
     * later put survives and the key keeps the spelling from the earlier put. Because of such
     * collisions, the number of entries after filling can be smaller than the number of put calls.
     * Changing a key here also changes where its line appears in describe() and keys(), since both
     * follow the map's sorted order and not this sequence.
     */
    private void populateDefaults()
    {
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        // The value of this entry is stored as written, without going through StringDecoder.decode
        // like most neighbouring values. Its key is still decoded.
        entries.put(StringDecoder.decode(""), "");
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        // As with the other undecoded values in this routine, this entry's value goes into the map
        // exactly as written, and only the key passes through the decoder.
        entries.put(StringDecoder.decode(""), "");
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        // This entry's value also skips the decoder. In describe(), whatever is stored here is
        // printed between the same separators as every other value.
        entries.put(StringDecoder.decode(""), "");
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
        entries.put(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    /**
     * Builds one line per map entry, in the map's sorted key order. Each line holds a fixed
     * leading piece, the value, a separator, a marker field, another separator, the key and a
     * closing piece, and ends with CRLF. The marker field is filled only on the line whose key
     * equals the argument ignoring case; on all other lines it is empty. If the argument is null
     * or matches no key, no line gets the marker, because equalsIgnoreCase returns false for null.
     * An empty map yields an empty string.
     */
    public String describe(final String key)
    {
        // The buffer collects every line so the whole dump can be returned as a single string. It
        // starts empty, which is why an empty map yields an empty result.
        StringBuffer buf = new StringBuffer();
        // Iterating over the keys and looking each value up again costs one extra tree search per
        // entry. The results still match entrySet iteration because nothing changes the map during
        // the loop.
        for (String s : entries.keySet())
        {
            // The marker is reset for every key, so it cannot carry over from the matching line to
            // the lines after it.
            String foundTxt = "";
            // Compares with equalsIgnoreCase, so "KEY" and "key" both mark the entry stored as
            // "Key". This follows the map's own case-insensitive key rule.
            if (s.equalsIgnoreCase(key))
                foundTxt = StringDecoder.decode("");
            // entries.get(s) looks the value up through the same case-insensitive comparator that
            // stored it. If a stored value were null, StringBuffer.append would write the four
            // characters null. The "\r\n" line ending is fixed and does not follow the platform's
            // line separator, so the text looks the same on every system.
            buf.append(StringDecoder.decode("")).append(entries.get(s))
                    .append(StringDecoder.decode("")).append(foundTxt)
                    .append(StringDecoder.decode("")).append(s).append(StringDecoder.decode(""))
                    .append("\r\n");
        }
        // Returns a snapshot of the text. Later changes to the map do not affect a string already
        // returned.
        return buf.toString();
    }
}
