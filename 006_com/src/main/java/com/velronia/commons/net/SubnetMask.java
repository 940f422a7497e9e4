/*
 * Models an IPv4 range as 32-bit ints: the parsed address, a mask with the top prefix bits set,
 * and the network and broadcast addresses derived from them. Both constructors end in parseCidr.
 * The two-argument one first turns a dotted mask into a prefix length by counting its set bits.
 * describe returns an anonymous view that reads these fields on every call, so a later setNegated
 * changes its host range and count. Octets move between ints and text through parseOctets,
 * toOctets and joinOctets.
 */
package com.velronia.commons.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

public class SubnetMask {
   private boolean negated;
   private int networkAddress;
   private int broadcastAddress;

   /**
    * Constructor
    * @param subnetCidrString
    */
   public SubnetMask(final String subnetCidrString) {
      networkAddress = 0;
      broadcastAddress = 0;
      negated = false;
      parseCidr(subnetCidrString);
   }

   /**
    * Constructor
    * @param ipAddress
    * @param mask
    */
   public SubnetMask(String ipAddress, String mask) {
      networkAddress = 0;
      broadcastAddress = 0;
      negated = false;
      String cidr = formatCidr(ipAddress, mask);
      parseCidr(cidr);
   }

   /**
    * Returns a view with information about the range represented by this SubnetMask.
    */
   public final Object describe() {
      // The view keeps this reference and reads the fields through it on each call rather than
      // copying them.
      final SubnetMask subnet = this;
      return new Object() {

         private int address() {
            return subnet.address;
         }

         private int mask() {
            return subnet.mask;
         }

         public String addressText () {
            return formatCidr(joinOctets(toOctets(address())), joinOctets(toOctets(mask())));
         }

         public String[] hosts() {
            // bail if no host can be represented
            int count = hostCount();
            String[] hosts = new String[count];
            if (count == 0) {
               return hosts;
            }
            int idx = 0;
            for (int i = firstHost(); i <= lastHost(); i++) {
               hosts[idx++] = joinOctets(toOctets(i));
            }
            return hosts;
         }

         public String firstHostText() {
            return joinOctets(toOctets(firstHost()));
         }

         public String maskText () {
            return joinOctets(toOctets(mask()));
         }

         public boolean contains (String address) {
            return containsInt(subnet.parseAddress(address));
         }

         private boolean containsInt(int address) {
            int low  = firstHost();
            int high = lastHost();
            int addr = address - low;
            return (addr >= 0) && (addr <= high - low);
         }

         private int firstHost() {
            // network and broadcast addresses count as hosts
            if (subnet.isNegated()) {
               return network();
            }

            // use (network+1) to (broadcast-1)
            return (broadcast() - network() > 1) ? network() + 1 : 0;
         }

         private int lastHost() {
            // network and broadcast addresses count as hosts
            if (subnet.isNegated()) {
               return broadcast();
            }

            // use (network+1) to (broadcast-1)
            return (broadcast() - network() > 1) ? broadcast() - 1: 0;
         }

         public int hostCount() {
            // network and broadcast addresses count as hosts when negated
            int count = broadcast() - network() + (subnet.isNegated() ? (1) : (-1));
            return count < 0 ? 0 : count;
         }

         public String addressString () {
            return joinOctets(toOctets(address()));
         }

         public int parse (String toParse) {
            return subnet.parseAddress(toParse);
         }

         public String networkText() {
            return joinOctets(toOctets(network()));
         }

         private int broadcast() {
            return subnet.broadcastAddress;
         }

         private int network() {
            return subnet.networkAddress;
         }

         public String broadcastText() {
            return joinOctets(toOctets(broadcast()));
         }

         @Override
         public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append(StringDecoder.decode("")).append(addressText()).append(StringDecoder.decode("")).
            append(StringDecoder.decode("")).append(maskText()).append(StringDecoder.decode("")).
            append(StringDecoder.decode("")).append(networkText()).append(StringDecoder.decode("")).
            append(StringDecoder.decode("")).append(broadcastText()).append(StringDecoder.decode("")).
            append(StringDecoder.decode("")).append(firstHostText()).append(StringDecoder.decode("")).
            append(StringDecoder.decode("")).append(lastHostText()).append(StringDecoder.decode("")).
            append(StringDecoder.decode("")).append(hostCount()).append(StringDecoder.decode(""));
            return buf.toString();
         }

         public String lastHostText() {
            return joinOctets(toOctets(lastHost()));
         }
      };
   }

   //**************************************************************************
   // Protected/private section
   //**************************************************************************
   private String formatCidr(String ipAddress, String mask) {
      int ipAddressInt = parseAddress(mask);
      int bitCount = bitCount(ipAddressInt);
      String cidr = ipAddress + SEPARATOR + bitCount;
      return cidr;
   }

   private static final String SEPARATOR   = "";
   private static final String SEPARATOR_2 = ""; 

   private static final Pattern IP_PATTERN =
         Pattern.compile("");

   private static final Pattern CIDR_PATTERN =
         Pattern.compile("");

   private static final int MAX_PREFIX = 32;

   private int address       = 0;

   private int mask = 0;

   private int parseAddress(String address) {
      Matcher matcher = IP_PATTERN.matcher(address);
      if (matcher.matches()) {
         return parseOctets(matcher);
      } else {
         // Because non-matching text throws, the view's contains throws on bad input rather than
         // returning false.
         throw new IllegalArgumentException(StringDecoder.decode("") +
               address +
               StringDecoder.decode(""));
      }
   }

   private void parseCidr(String cidr) {
      Matcher matcher = CIDR_PATTERN.matcher(cidr);
      if (matcher.matches()) {
         address = parseOctets(matcher);

         // Group 5 holds the prefix length; groups 1 to 4 are the octets read by parseOctets.
         int cidrPartIdx = 5;
         int prefix = checkRange(Integer.parseInt(matcher.group(cidrPartIdx)), 0, MAX_PREFIX);

         int value = 0;
         // Sets the top prefix bits one at a time, so /24 gives 0xFFFFFF00.
         for (int j = 0; j < prefix; j++) {
            value |= (1 << (MAX_PREFIX - 1 - j));
         }
         mask = value;
         networkAddress = address & mask;
         broadcastAddress = networkAddress | (~mask);
      } else {
         throw new IllegalArgumentException(StringDecoder.decode("") +
               cidr +
               StringDecoder.decode(""));
      }
   }

   private int checkRange(int preInt, int min, int max) {
      // The lower bound is exclusive and the upper inclusive. Callers pass -1 to allow octets 0 to
      // 255, and 0 to allow prefixes 1 to 32, so /0 is rejected.
      if (preInt > min && preInt <= max) {
         return preInt;
      } else {
         throw new IllegalArgumentException(StringDecoder.decode("") + preInt + StringDecoder.decode("") +
               min + StringDecoder.decode("") + max + StringDecoder.decode(""));
      }
   }

   private int parseOctets (Matcher matcher) {
      int startCursor = 1;
      int input  = 0;
      for (int k1 = startCursor; k1 <= 4; k1++) {
         int coord = (Integer.parseInt(matcher.group(k1)));
         coord = checkRange(coord, -1, 255);
         input |= ((coord & 0xFF) << 8 * (4 - k1));
      }
      return input;
   }

   private int[] toOctets (int input) {
      int retBytes[] = new int[4];
      for (int k1 = 3; k1 >= 0; k1--) {
         // Reverses parseOctets: index 0 takes the top byte and index 3 the lowest. The & 0xFF
         // keeps each octet within 0 to 255 even when the int is negative.
         retBytes[k1] |= (input >>> 8 * (3 - k1) & 0xFF);
      }
      return retBytes;
   }

   /**
    * @return true if the network and broadcast addresses are counted as hosts
    */
   public boolean isNegated() {
      return negated;
   }

   /**
    * Set this to true to count the network and broadcast addresses as hosts
    */
   public void setNegated(boolean b) {
      this.negated = b;
   }

   /**
    * Counts set bits by summing in parallel over 2-, 4- and 8-bit fields, then folding the byte
    * sums together. The 0x3f keeps the total, which is at most 32.
    */
   int bitCount(int i) {
      i -= ((i >>> 1) & 0x55555555);
      i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);
      i = (i + (i >>> 4)) & 0x0f0f0f0f;
      i += (i >>> 8);
      i += (i >>> 16);
      return i & 0x3f;
   }

   private String joinOctets(int[] octets) {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < octets.length; i++) {
         buf.append(octets[i]);
         if (i != octets.length - 1) {
            buf.append(StringDecoder.decode(""));
         }
      }
      return buf.toString();
   }
}
