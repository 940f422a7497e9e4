package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;

import java.util.StringTokenizer;

/**
 * Network calculator.
 */
public class NetworkCalculator {

    /**
     * Transforms a 32-character binary string to dot-decimal notation.
     * 
     * @param binary
     *            the IP address as a 32-bit binary string
     * @return the IP address in dot-decimal notation, or 0.0.0.0 if the
     *         input is not 32 characters long
     */
    public String binaryToIP(String binary) {
        if (binary == null || binary.length() != 32) {
            return "0.0.0.0";
        }
        StringBuffer ret = new StringBuffer(20);

        // Each 8-character slice is read in base 2: 11000000101010000000000100001010 gives
        // 192.168.1.10.
        ret.append(Integer.parseInt(binary.substring(0, 8), 2)).append(".").append(Integer.parseInt(binary.substring(8, 16), 2)).append(".")
                .append(Integer.parseInt(binary.substring(16, 24), 2)).append(".").append(Integer.parseInt(binary.substring(24, 32), 2));

        return ret.toString();
    }

    private long and(long one, long two) {
        return one & two;
    }

    private String and(String one, String two) {
        try {
            long oneL = ip2long(one);
            long twoL = ip2long(two);
            return long2ip(and(oneL, twoL));
        } catch (InvalidInputException ite) {
            return "0.0.0.0";
        }
    }

    /**
     * Returns the broadcast address, which is the last IP address of the
     * network.
     * 
     * @param ip
     *            The base IP address
     * @param cidr
     *            the CIDR mask.
     * @return the Broadcast address
     */
    public String getBroadCastAddress(String ip, int cidr) {
        try {
            long ipL = ip2long(ip);
            long netMask = getNetMaskAsLong(cidr);
            netMask = complement(netMask);
            long result = ipL | netMask;

            return long2ip(result);
        } catch (Exception ite) {
            // This catches every Exception, so a NumberFormatException from a non-numeric octet
            // also maps to 0.0.0.0.
            return "0.0.0.0";
        }
    }

    /**
     * Gets the first IP address in the network.
     * 
     * @param ip
     *            the IP address
     * @param cidr
     *            the CIDR mask
     * @return the first address in the network.
     */
    public String getFirstHost(String ip, int cidr) {
        // A /32 returns the input unchanged and unparsed.
        if (cidr == 32) {
            return ip;
        }
        try {

            long ipL = ip2long(ip);
            long netMask = getNetMaskAsLong(cidr);
            long result = and(ipL, netMask);
            result++;
            return long2ip(result);
        } catch (InvalidInputException ite) {
            return "0.0.0.0";
        }
    }

    /**
     * Inverts the lower 32 bits of the given address.
     */
    private long complement(long ip) {
        // XOR flips only the low 32 bits. The next line clears any higher bits, so the result
        // stays within 0..0xFFFFFFFF.
        ip = ip ^ 0xFFFFFFFFL;
        ip = ip & 0x00FFFFFFFFL;
        return ip;
    }

    private String complement(String ip) {
        try {
            long ipL = ip2long(ip);
            return long2ip(complement(ipL));
        } catch (InvalidInputException ite) {
            return "";
        }
    }

    /**
     * Gets the last IP address in the network.
     * 
     * @param ip
     *            the IP address
     * @param cidr
     *            the CIDR mask
     * @return the last address in the network.
     */
    public String getLastHost(String ip, int cidr) {
        if (cidr == 32) {
            return ip;
        }
        try {
            long ipL = ip2long(ip);

            long netMask = getNetMaskAsLong(cidr);
            netMask = complement(netMask);

            long result = ipL | netMask;
            // The last host address is 1 less than the calculated broadcast
            // address.
            result--;

            return long2ip(result);
        } catch (InvalidInputException ite) {
            return "0.0.0.0";
        }
    }

    /**
     * Gets the network mask in dot-decimal notation.
     */
    public String getNetMask(int cidr) {
        return long2ip(getNetMaskAsLong(cidr));
    }

    /**
     * Gets the network mask.
     * 
     * @param cidr
     *            the CIDR mask
     * @return the network mask as a 32-bit value, or 0 if the CIDR mask is
     *         out of range
     */
    public long getNetMaskAsLong(int cidr) {
        // A CIDR of 0 or one outside 1..32 gives a mask of 0. Callers then treat the whole 32-bit
        // space as host bits.
        if (cidr > 32 || cidr <= 0) {
            return 0L;
        }
        // The shift is done on an int, and a negative int widens with its sign bits set. For /24,
        // -1 << 8 is 0xFFFFFF00, which becomes 0xFFFFFFFFFFFFFF00 as a long.
        long answer = (-1 << (32 - cidr));
        answer = answer & 0xFFFFFFFFL; // Retain only last 32 bits.
        return answer;

    }

    public String getNetworkAddress(String ip, int cidr) {
        return and(ip, getNetMask(cidr));
    }

    public long getTotalHostCount(String ip, int cidr) {
        String firstIP = getFirstHost(ip, cidr);
        String lastIP = getLastHost(ip, cidr);
        try {
            long first = ip2long(firstIP);
            long last = ip2long(lastIP);
            // For a /24 this is 254 - 1 + 1 = 254. A /32 gives 1 because the first and last hosts
            // are both the input.
            return (last - first + 1);
        } catch (InvalidInputException e) {
            return 0;
        }
    }

    public String getWildcard(int cidr) {
        if (cidr > 32 || cidr <= 0) {
            // Out-of-range input returns this message instead of an address, so callers cannot
            // assume dotted form.
            return cidr + " is an invalid Netmask";
        }
        String netMask = getNetMask(cidr);
        return complement(netMask);
    }

    /**
     * Transforms a Dot-decimal notation to 32-bit binary string.
     * 
     * @param ip
     *            the IP address as string in dot-decimal notation
     * @param innerPadding
     *            the separator placed between octets
     * @return the transformation into 32-bit binary string.
     */
    public String ip2BinaryString(String ip, String innerPadding) throws InvalidInputException {
        if (ip == null || ip.length() == 0) {
            throw new InvalidInputException("Input is not a valid IP address");
        }

        // Break the IP by the octet separator
        StringTokenizer st = new StringTokenizer(ip, ".");
        if (st.countTokens() != 4) {
            throw new InvalidInputException("Input is not a valid IP address");
        }

        String answer = "";

        try {
            for (int i = 0; i < 4; i++) {

                // This will be individual octets
                String octet = st.nextToken();

                int base10 = Integer.parseInt(octet);
                String temp = Integer.toBinaryString(base10);

                /*
                 * Octets with less than 8 bits are padded with 0s to force
                 * them to be 8 bits long.
                 */
                String tempToAdd = TGlob.padStringR(temp, 8, '0');
                // No separator follows the fourth octet.
                if (i == 3) {
                    answer += tempToAdd;
                } else {
                    answer += tempToAdd + innerPadding;
                }

            }
        } catch (Exception ex) {
            // Parse errors here are rethrown as InvalidInputException, unlike in ip2long.
            throw new InvalidInputException("Input is not a valid IP address");
        }

        return answer;
    }

    /**
     * Transform a Dot-decimal notation to 32-bit unsigned integer.
     * 
     * @param ip
     *            the IP address as string in dot-decimal notation
     * @return the transformation into 32-bit unsigned integer.
     */
    public long ip2long(String ip) throws InvalidInputException {
        if (ip == null || ip.length() == 0) {
            throw new InvalidInputException("Input is not a valid IP address");
        }

        // Trimming keeps surrounding spaces out of the first and last octets. StringTokenizer
        // skips empty tokens, so "1..2.3.4" still counts four octets.
        ip = ip.trim();

        // Break the IP by the octet separator
        StringTokenizer st = new StringTokenizer(ip, ".");
        if (st.countTokens() != 4) {
            throw new InvalidInputException("Input is not a valid IP address");
        }

        long answer = 0;
        for (int i = 3; i >= 0; --i) {
            // This will be individual octets
            String octet = st.nextToken();
            answer += Long.parseLong(octet) * Math.pow(256, i);

        }
        return answer;
    }

    /**
     * Transform a 32-bit unsigned integer to dot-decimal notation.
     * 
     * @param proper_address
     *            IP address as a long value
     * @return IP address in dot-decimal notation
     */
    public static String long2ip(long proper_address) {
        // Zero yields the same text that every failure path in this class returns.
        if (proper_address == 0) {
            return "0.0.0.0";
        }
        String temp = Long.toHexString(proper_address);
        temp = TGlob.padStringR(temp, 8, '0');
        // Any hex string that is not exactly eight digits after padding maps to 0.0.0.0.
        if (temp.length() != 8) {
            return "0.0.0.0";
        }
        // hex is 8 hex digits, each two one octet, in network byte order
        StringBuffer ret = new StringBuffer(20);

        ret.append(Integer.parseInt(temp.substring(0, 2), 16)).append(".").append(Integer.parseInt(temp.substring(2, 4), 16)).append(".")
                .append(Integer.parseInt(temp.substring(4, 6), 16)).append(".").append(Integer.parseInt(temp.substring(6, 8), 16));

        return ret.toString();
    } // end long2ip
}
