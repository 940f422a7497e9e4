package com.velronia.commons.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

/**
 * Converts a network in CIDR notation to a range of IP addresses. The network
 * and broadcast addresses are part of the range only when the subnet is
 * inclusive.
 */
public class Ipv4Subnet  {

    /** 32-bit IPv4 address */
    private int address          = 0;

    /** 32-bit subnet mask */
    private int netmask          = 0;

    /** 32-bit network base address */
    private int networkAddress   = 0;

    /** 32-bit broadcast address */
    private int broadcastAddress = 0;

    /** Whether the network and broadcast addresses belong to the range. */
    private boolean inclusive = false;

    private final static String EMPTY_TEXT = ""; //$NON-NLS-1$

    private final static String EMPTY_LITERAL = ""; //$NON-NLS-1$

    /** IPv4 address pattern */
    private static final Pattern ADDRESS_PATTERN = Pattern.compile(EMPTY_LITERAL); //$NON-NLS-1$

    /** IPv4 CIDR pattern, address plus prefix length */
    private static final Pattern PREFIX_PATTERN = Pattern.compile(EMPTY_LITERAL); //$NON-NLS-1$

    private static final int ADDRESS_BITS = 32;

    /**
     * Converts the octets of an IP address to text.
     * 
     * @param address
     *            The ip in int[] format
     * @return The ip in human readable format
     */
    private String formatAddress(int[] address) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < address.length; i++) {
            builder.append(address[i]);
            if (i != address.length - 1) {
                builder.append(StringDecoder.decode(EMPTY_LITERAL));
            }
        }
        return builder.toString();
    }

    /**
     * Splits an IP address into its octets
     * 
     * @param address
     *            The IP address
     * @return The octets making up the IP address
     */
    private int[] toOctets(int address) {
        int[] bytes = new int[4];
        for (int i = 3; i >= 0; i--) {
            bytes[i] |= (address >>> (((3 - i) * 8)) & 255);
        }
        return bytes;
    }

    /**
     * Combines the four octet groups of the matcher into one int.
     */
    private int addressFromMatcher(Matcher rangeMatcher) {
        int ipAddress = 0;
        for (int range = 1; range <= 4; range++) {
            int octet = Integer.parseInt(rangeMatcher.group(range));
            // Octets outside 0..255 are rejected.
            octet = requireInRange(octet, -1, 255);
            ipAddress |= (0xff & octet) << (8 * (4 - range));
        }
        return ipAddress;
    }

    /**
     * Configures the subnet.
     * 
     * @param address
     *            The IP of the subnet
     * @param mask
     *            The subnet mask of the subnet
     */
    public Ipv4Subnet(String address, String mask) {
        // extract CIDR notation
        String cidrNotation = formatCidr(address, mask);
        setRange(cidrNotation);
    }

    public Ipv4Subnet(String cidrNotation) {
        setRange(cidrNotation);
    }

    /**
     * Parses the specified raw IP address representation into an address,
     * stored in an integer.
     * 
     * @param address
     *            The address to parse
     * @return The bit representation in integer format
     */
    private int parseAddress(String address) {
        int bits = 0; // Return value
        Matcher aMatcher = ADDRESS_PATTERN.matcher(address);
        if (aMatcher.matches()) {
            bits = addressFromMatcher(aMatcher);
        } else {
            throw new IllegalArgumentException(StringDecoder.decode(EMPTY_TEXT) + address
                    + StringDecoder.decode(EMPTY_TEXT));
        }
        return bits;
    }

    /**
     * Convenience method to get the number of bits set in an integer
     * 
     * @param integer
     *            The integer
     * @return The number of bits set
     */
    int countBits(int integer) {
        // one divide-and-conquer cycle
        integer -= ((integer >> 1) & 0x55555555);
        integer = (integer & 0x33333333) + ((integer >> 2) & 0x33333333);
        integer = (integer + (integer >> 4)) & 0x0F0F0F0F;
        integer += (integer >> 8);
        integer += (integer >> 16);
        integer = integer & 0x0000003F;
        return integer;
    }

    /**
     * @return Returns the inclusive.
     */
    public boolean isInclusive() {
        return inclusive;
    }

    /**
     * @param inclusive
     *            The inclusive to set.
     */
    public void setInclusive(boolean inclusive) {
        this.inclusive = inclusive;
    }

    /**
     * Configures from a raw range and assigns the various IP addresses for the
     * ip and netmask given in CIDR notation
     * 
     * @param text
     *            The raw ip address in CIDR notation
     */
    private void setRange(String text) {
        Matcher cidrMatcher = PREFIX_PATTERN.matcher(text);
        if (cidrMatcher.matches()) {
            this.address = addressFromMatcher(cidrMatcher);
            // Create a bit-mask
            int cidrPrefix = Integer.parseInt(cidrMatcher.group(5));
            cidrPrefix = requireInRange(cidrPrefix, 0, ADDRESS_BITS);
            for (int bitIndex = 0; bitIndex < cidrPrefix; bitIndex++) {
                this.netmask |= (0x80000000 >>> bitIndex);
            }
            this.networkAddress = this.address & this.netmask;
            this.broadcastAddress = this.networkAddress | ~this.netmask;
        } else {
            throw new IllegalArgumentException(StringDecoder.decode(EMPTY_TEXT) + text
                    + StringDecoder.decode(EMPTY_TEXT));
        }
    }

    /**
     * Converts <code>address</code> and <code>mask</code> to CIDR notation.
     * 
     * @param address
     *            IP address as text.
     * @param mask
     *            Network mask as text.
     * @return The address followed by the prefix length of the mask.
     */
    private String formatCidr(String address, String mask) {
        return address + EMPTY_TEXT + countBits(parseAddress(mask));
    }

    /**
     * Returns a helper that computes the address range of this subnet.
     */
    public final Object rangeInfo() {
        return new Object() {
            /**
             * @return Network address int
             */
            private int networkInt() {
                return networkAddress;
            }

            /**
             * @return Broadcast address int
             */
            private int broadcastInt() {
                return broadcastAddress;
            }

            /**
             * Gets the address
             * 
             * @return The address of the subnet.
             */
            public String addressString() {
                return formatAddress(toOctets(addressInt()));
            }

            /**
             * @return Netmask as text.
             */
            public String netmaskString() {
                return formatAddress(toOctets(netmaskInt()));
            }

            /**
             * @return Address in CIDR notation.
             */
            public String addressWithMaskString() {
                return formatCidr(this.addressString(), this.netmaskString());
            }

            /**
             * @return Network address as text.
             */
            public String networkString() {
                return formatAddress(toOctets(networkInt()));
            }

            /**
             * @return Broadcast address as text.
             */
            public String broadcastString() {
                return formatAddress(toOctets(broadcastInt()));
            }

            /**
             * Whether the given address lies in the host range.
             */
            private boolean isInRange(int address) {
                int low = address - this.firstIndex();
                int high = lastIndex() - firstIndex();
                if (low < 0 || low > high) {
                    return false;
                } else {
                    return true;
                }
            }

            /**
             * @return First host address.
             */
            public String firstHostString() {
                return formatAddress(toOctets(firstIndex()));
            }

            /**
             * @return Last host address as text.
             */
            public String lastHostString() {
                return formatAddress(toOctets(lastIndex()));
            }

            /**
             * @return Netmask as int.
             */
            private int netmaskInt() {
                return netmask;
            }

            /**
             * @return IP address as int.
             */
            private int addressInt() {
                return address;
            }

            /**
             * Number of addresses in the host range.
             */
            public int usableCount() {
                int count = (this.broadcastInt() - networkInt()) + (isInclusive() ? 1 : -1);
                return count < 0 ? 0 : count;
            }

            /**
             * All addresses of the host range as text.
             */
            public String[] listAddresses() {
                int count = this.usableCount();
                String[] hosts = new String[count];
                if (count == 0) {
                    return hosts;
                }
                int firstHost = this.firstIndex();
                for (int i = 0, j = firstHost; j <= lastIndex(); j++, i++) {
                    hosts[i] = formatAddress(toOctets(j));
                }
                return hosts;
            }

            /**
             * Whether the given address lies in the host range.
             */
            public boolean containsAddress(String address) {
                int addressInt = parseAddress(address);
                return this.isInRange(addressInt);
            }

            /**
             * Parses the given address into its int form.
             */
            public int addressToInt(String address) {
                return parseAddress(address);
            }

            @Override
            public String toString() {
                StringBuilder line = new StringBuilder();
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(this.addressWithMaskString());
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(this.netmaskString());
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(this.networkString());
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(this.broadcastString());
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(this.firstHostString());
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(this.lastHostString());
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                line.append(this.usableCount());
                line.append(StringDecoder.decode(EMPTY_LITERAL));
                return line.toString();
            }

            /**
             * The first index in the host range. If the {@link Ipv4Subnet}
             * instance is inclusive, then the first index will be the network
             * address. Otherwise, it will be the address after the network
             * address, or 0 if the range has no room for hosts.
             * 
             * @return <code>int</code> - the first index in the range of
             *         addresses.
             */
            private int firstIndex() {
                if (isInclusive()) {
                    return networkInt();
                } else {
                    int networks = broadcastInt() - networkInt();
                    return networks > 1 ? networkInt() + 1 : 0;
                }
            }

            /**
             * The last index in the host range. If the {@link Ipv4Subnet}
             * instance is inclusive, then the last index will be the broadcast
             * address. Otherwise, it will be the last non-broadcast address,
             * or 0 if the range has no room for hosts.
             * 
             * @return <code>int</code> - the last index in the range of
             *         addresses.
             */
            private int lastIndex() {
                if (isInclusive()) {
                    return broadcastInt();
                } else {
                    int networks = broadcastInt() - networkInt();
                    return networks > 1 ? broadcastInt() - 1 : 0;
                }
            }

        };
    }

    /**
     * Ensures a provided <code>int</code> value falls within the allowed
     * <code>int</code> range.
     * 
     * @param val
     *            <code>int</code> value to check.
     * @param begin
     *            Exclusive lower bound.
     * @param end
     *            Inclusive upper bound.
     * @return The value checked for accuracy.
     */
    private int requireInRange(int val, int begin, int end) {
        if (val <= begin || val > end) {
            throw new IllegalArgumentException(StringDecoder.decode(EMPTY_TEXT) + val
                    + StringDecoder.decode(EMPTY_TEXT) + begin + StringDecoder.decode(EMPTY_TEXT)
                    + end + StringDecoder.decode(EMPTY_TEXT));
        }
        return val;
    }

}
