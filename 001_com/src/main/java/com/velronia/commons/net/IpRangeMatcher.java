/*
 * Parses an address specifier with an optional prefix length once into a resolved InetAddress,
 * then tests candidate addresses against it. Without a prefix, the match is exact equality; with
 * one, only the leading prefix bits of both raw byte arrays are compared. Both sides go through
 * resolveAddress, so unresolvable input surfaces as IllegalArgumentException.
 */
package com.velronia.commons.net;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.InetAddress;
import java.net.UnknownHostException;

import unnamed.StringDecoder;

/**
 * Compare a given IP address against an IP address specifier. The suffix
 * <code>/value</code> is valid when appended to a valid IP address - for
 * example: <code>192.168.1.100/8</code> This would make IP addresses
 * <code>192.*.*.*</code> match the specifier.
 */
public final class IpRangeMatcher {

    private final InetAddress address;

    /**
     * Number of leading bits to compare, or -1 when the specifier has none, which means an exact
     * match.
     */
    private final int prefixLength;

    /**
     * 
     * @param address
     *            A classless IP string specifier.
     */
    public IpRangeMatcher(String address) {
        int index = address.indexOf('/');
        // Requires index > 0, so a leading '/' is not read as a prefix.
        if (index > 0) {
            TokenHolder args = new TokenHolder(address, "");
            address = args.get(0);
            // A non-numeric prefix throws NumberFormatException out of the constructor.
            prefixLength = Integer.parseInt(args.get(1));
        } else {
            prefixLength = -1;
        }
        this.address = resolveAddress(address);
    }

    public boolean matches(String address) {
        try {
            InetAddress remoteAddress = resolveAddress(address);
            // IPv4 and IPv6 addresses are different InetAddress subclasses, so they never match
            // each other.
            if (!this.address.getClass().equals(remoteAddress.getClass())) {
                return false;
            }

            if (prefixLength < 0) {
                return remoteAddress.equals(this.address);
            }

            byte[] remAddr = remoteAddress.getAddress();
            byte[] reqAddr = this.address.getAddress();

            int prefixChars = prefixLength / 8;
            // For prefix 12: prefixChars is 1, and 0xFF00 >> 4 is 0x0FF0, which becomes 0xF0 as a
            // byte. So byte 0 is compared whole and byte 1 only in its top four bits; on multiples
            // of 8 the mask is 0.
            byte prefixMask = (byte) (0xFF00 >> (prefixLength & 7));

            for (int i = 0; i < prefixChars; i++) {
                if (remAddr[i] != reqAddr[i]) {
                    return false;
                }
            }

            if (prefixMask != 0) {
                return ((remAddr[prefixChars] & prefixMask) == (reqAddr[prefixChars] & prefixMask));
            }
            return true;
        } catch (IllegalArgumentException e) {
            // An unresolvable candidate is logged and treated as a non-match instead of
            // propagating.
            LoggingFW.log(10000, this, StringDecoder.decode("") + address);
            return false;
        }
    }

    private InetAddress resolveAddress(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(StringDecoder.decode("") + address, e);
        }

    }
}
