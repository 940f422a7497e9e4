/*
 * Turns an ICAP response's status line and header lines into a status object and an ordered map
 * from header name to a list of values. parseStatusLine matches the whole line against one
 * precompiled pattern and copies its four groups into a new object. parseHeaders walks the lines
 * in order and carries the current key forward, so a line without its own key is added to the
 * previous key's list. The parser keeps no per-call state, and getInstance hands out one shared
 * object held by this package's InstanceHolder.
 */
package com.velronia.icapclient.impl.parser;

import com.velronia.icapclient.dto.ICAPHeaderInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

public final class IcapResponseParser {

    /**
     * Package-private, so code outside the package gets the parser through getInstance.
     */
    IcapResponseParser() {
    }

    /**
     * Compiled once and shared by every call; parseStatusLine reads groups 1 to 4 from it, so the
     * pattern must define at least four capture groups.
     */
    private static final Pattern statusPattern = Pattern.compile(StringDecoder.decode(""));

    /**
     * Returns a new object on every call; on null, blank or non-matching input the fields keep
     * their defaults and nothing is thrown, but a match whose third group is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    public ICAPHeaderInformation parseStatusLine(String statusLine) {
        ICAPHeaderInformation statusInfo = new ICAPHeaderInformation();
        if ((statusLine != null) && !statusLine.trim().isEmpty()) {
            Matcher matcher = statusPattern.matcher(statusLine);
            if (matcher.matches()) {
                statusInfo.setProtocol(matcher.group(1));
                statusInfo.setVersion(matcher.group(2));
                statusInfo.setStatus(Integer.parseInt(matcher.group(3)));
                statusInfo.setMessage(matcher.group(4));
            }
        }
        return statusInfo;
    }

    public Map<String, List<String>> parseHeaders(List<String> header) {
        Map<String, List<String>> headerMap = new LinkedHashMap<String, List<String>>();

        // Lines without a key of their own are added to the previous key
        String key = "X-ICAP-Statusline";
        for (String hdrLine:header) {
            // With no colon, indexOf gives -1, so substring(0) makes the whole trimmed line the
            // value. For example, "  more" goes under the previous key as "more", and a line
            // before any header goes under the initial key.
            int colon = hdrLine.indexOf(':');
            String value = hdrLine.substring(colon+1).trim();
            // A colon at index 0 is treated like no colon, so ":x" keeps the current key and adds
            // "x".
            if (colon > 0) {
                // The key is neither trimmed nor case-folded, so "Date" and "date" become separate
                // map entries even though the checks below ignore case.
                key = hdrLine.substring(0, colon);
                value = hdrLine.substring(colon+1).trim();
            }

            List<String> attrList = headerMap.get(key);
            if (attrList == null) {
                attrList = new ArrayList<String>();
                headerMap.put(key, attrList);
            }

            if (key.equalsIgnoreCase("Date")) {
                // do not parse Date header
                attrList.add(value);
            } else if (key.equalsIgnoreCase("X-Infection-Found")) {
                addTrimmed(attrList, value.split(StringDecoder.decode("")));
            } else if (key.equalsIgnoreCase("X-Violations-Found")) {
                // Each newline-separated piece becomes its own entry, trimmed by addTrimmed.
                String[] values = value.split("\n");
                addTrimmed(attrList, values);
            } else {
                addTrimmed(attrList, value.split(StringDecoder.decode("")));
            }
        }
        return headerMap;
    }

    /**
     * Appends in array order; String.split returns one empty string for an empty value, so an
     * empty header still adds one "" entry.
     */
    private void addTrimmed(List<String> target, String[] values) {
        for (int i=0; i<values.length; i++) {
            target.add(values[i].trim());
        }
    }

    /**
     * The JVM initialises InstanceHolder only once, so every caller receives the same parser.
     */
    public static IcapResponseParser getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
