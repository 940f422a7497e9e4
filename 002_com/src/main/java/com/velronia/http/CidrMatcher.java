/*
 * Checks whether an address string lies in a network given as an address with an optional slash
 * prefix length. The constructor stores the prefix, or -1 without one, and resolves the network
 * once. matches resolves each candidate and compares it either exactly or by its leading prefix
 * bits, and answers false if resolution fails.
 */
package com.velronia.http;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;

import java.net.InetAddress;
import java.net.UnknownHostException;

import unnamed.StringDecoder;

public final class CidrMatcher {
    private final InetAddress network;
    private final int prefixLength;
 
    private InetAddress resolveAddress(String data) {
        try {
            return InetAddress.getByName(data);
        } catch (final UnknownHostException e) {
            // The unchecked exception carries the input and the cause; matches catches it, logs
            // the address and returns false.
            throw new IllegalArgumentException(StringDecoder.decode("") + data,
                    e);
        }
    }
 
    public CidrMatcher(String cidr) {
        if ((cidr.indexOf('/') > 0)) {
            final Tokenizer st = new Tokenizer(cidr, "");
            cidr = st.getToken(0);
            prefixLength = Integer.parseInt(st.getToken(1));
        } else {
            prefixLength = -1;
        }
        network = resolveAddress(cidr);
    }
 
    public boolean matches(final String address) {
        try {
            final InetAddress addr = resolveAddress(address);
 
            // Addresses of different classes, such as IPv4 against IPv6, are rejected, which also
            // keeps both byte arrays the same length.
            if (!network.getClass().equals(addr.getClass())) {
                return false;
            }
 
            if (prefixLength < 0) {
                return addr.equals(network);
            }
 
            final byte[] remAddr = addr.getAddress();
            final byte[] reqAddr = network.getAddress();
 
           // Number of bytes to compare first
            int nBytes = prefixLength / 8;
 
            // Mask of the bits to compare in the next byte
            byte nBits = (byte) (0xFF00 >> (prefixLength & 0x07));
 
            int i = 0;
            while(i < nBytes) {
                if (remAddr[i]!=reqAddr[i]) {
                    return false;
                }
                i++;
            }
            // The mask is 0 when the prefix ends on a byte boundary. Prefix 20 gives nBytes 2 and
            // mask 0xF0, the top four bits of byte 2, while prefix 16 gives mask 0. Returning here
            // also avoids reading index 4 of an IPv4 address at prefix 32.
            if (nBits == 0)  {
                return true;
            }
            return (nBits & remAddr[nBytes]) == (nBits & reqAddr[nBytes]);
        } catch (final IllegalArgumentException e) {
            LoggingFW.log(10000,this,StringDecoder.decode("")+address);
            return false;
        }
    }
}
