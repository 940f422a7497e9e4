package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.IpRangeMatcher;
import org.apache.commons.net.util.SubnetUtils;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <b>Class:</b> IPAddressUtil<br>
 * Utility functions for dealing with IP addresses.
 */
public class IpAddressUtil 
   {
   private static final String EMPTY_VALUE = "";

   // ============================================================================================
   /**
    * Converts the binary number representation of an IP address into the dotted address 
    * representation.
    * <p>
    * This method assumes that the number is 32 bits long.
    * 
    * @param binaryIp Binary number (as string) representing an IP address.
    * @return the dotted 4-part IP address. 
    */
   public String binaryToDotted(final String binaryIp)
      {
      if (binaryIp == null || binaryIp.length() != 32)
         {
         return unnamed.StringDecoder.decode("");
         }

      final StringBuffer buffer = new StringBuffer(20);
      buffer.append(Integer.parseInt(binaryIp.substring(0, 8), 2)).append(unnamed.StringDecoder.decode(""));
      buffer.append(Integer.parseInt(binaryIp.substring(8, 16), 2)).append(unnamed.StringDecoder.decode(""));
      buffer.append(Integer.parseInt(binaryIp.substring(16, 24), 2)).append(unnamed.StringDecoder.decode(""));
      buffer.append(Integer.parseInt(binaryIp.substring(24, 32), 2));

      return buffer.toString();
      }

   // ============================================================================================
   /**
    * Returns the number of addresses from the address following the network address up to 
    * the address returned by {@link #broadcastOf(String, int)}, inclusive. 
    * 
    * @param address IP Address.
    * @param subnetMask Subnet mask (prefix) of the address.
    * @return the number of addresses, or 0 on invalid input
    */
   public long addressCount(final String address, final int subnetMask)
      {
      final String networkAdd = this.nextAddressAfterNetwork(address, subnetMask);
      final String broadcastAdd = this.broadcastOf(address, subnetMask);
      try 
         {
         return dottedToLong(broadcastAdd) - dottedToLong(networkAdd) + 1;
         }
      catch (InvalidInputException impossible) { return 0; }
      }

   // ============================================================================================
   /**
    * Converts IP addresses to a uniform format. Handles following cases:<br>
    * 1. Null returns null<br>
    * 2. Partial IP: the missing octets are filled in<br>
    * 3. CIDR representation (x.x.x.x/n): the first or last address of the range<br>
    * 4. Anything else is returned as it is.<br>
    * 
    * @param ip IPv4 address
    * @param normalizeToNetAddress if true then the first IP in the range is returned otherwise
    *        the last one  
    * @return the normalized address.
    */
   public static String normalizeAddress(final String ip, boolean normalizeToNetAddress)
   {
      // Handles partial IP
      if (ip == null)
      {
         return null;
      } 
      else if (ip.endsWith(unnamed.StringDecoder.decode("")))
      {
         final TokenHolder ap = new TokenHolder(ip.substring(0, ip.length() - 1), '.', true);
         final StringBuffer buffer = new StringBuffer();

         int i = 0;
         while (i < 4)
         {
            if (i > 0)
            {
               buffer.append(unnamed.StringDecoder.decode(""));
            }
            // Get arg
            String arg = ap.getArg(i);
            if (arg.isEmpty())
            {
               buffer.append(normalizeToNetAddress ? EMPTY_VALUE : unnamed.StringDecoder.decode("")); 
            } else
            {
               buffer.append(arg);
            }
            i++;
         }
         return buffer.toString();
      } 
      // Handle CIDR range
      else if (ip.indexOf(47) > 0)
      {
         try
         {
            final SubnetUtils cidr = new SubnetUtils(ip);
            cidr.setInclusiveHostCount(true);
            final SubnetUtils.SubnetInfo rangeInfo = cidr.getInfo();
            if (normalizeToNetAddress)
            {
               return rangeInfo.getLowAddress();
            }
            else
            {
               return rangeInfo.getHighAddress();
            }
         }
         catch (Exception e)
         {
            LoggingFW.log(40000, "", unnamed.StringDecoder.decode("") + ip + unnamed.StringDecoder.decode("") + e.getMessage());
            return unnamed.StringDecoder.decode("");
         }
      }
      return ip;
   }

   // ============================================================================================
   /**
    * Converts a dotted-decimal address to its binary representation, each octet padded 
    * to 8 bits.
    * <p>
    * If there is an error in conversion, it throws InvalidInputException.
    * 
    * @param dottedAdd IP address in dotted form.
    * @param separator The separator to put between the binary octets. Typically no 
    *                  separator is used.
    * @return Binary number (as string) representing the dotted IP address.
    * @throws InvalidInputException if a valid IP address is not passed.
    */ 
   public String dottedToBinary(final String dottedAdd, final String separator) throws InvalidInputException
      {
      if (dottedAdd == null || dottedAdd.length() == 0)
         {
         throw new InvalidInputException(unnamed.StringDecoder.decode(""));
         }
   
      final StringTokenizer st = new StringTokenizer(dottedAdd, unnamed.StringDecoder.decode(""));
      if (st.countTokens() != 4)
         {
         throw new InvalidInputException(unnamed.StringDecoder.decode(""));
         }
   
      int num;
      String binNum = EMPTY_VALUE;
      try
         {
         for (int i = 0; i < 4; i++)
            {
            num = Integer.parseInt(st.nextToken());
            if (i == 3)
               {
               binNum += FileUtil.padLeft(Integer.toBinaryString(num), 8, '0');
               }
            else
               {
               binNum += FileUtil.padLeft(Integer.toBinaryString(num), 8, '0') + separator;
               }
            }
         }
      catch (Exception e)
         {
         throw new InvalidInputException(unnamed.StringDecoder.decode(""));
         }
   
      return binNum;
      }

   // ============================================================================================
   /**
    * Given a dotted IP address and a prefix, this function returns the broadcast address
    * in dotted form. If an error occurs, a fallback string is returned.
    * 
    * @param dottedAdd IP address in dotted format.
    * @param prefix Prefix
    */
   public String broadcastAddressOf(final String dottedAdd, final int prefix)
      {
      try
         {
         final long mask = prefixToMaskLong(prefix);
         long l1 = dottedToLong(dottedAdd);
         // (keep network bits the same)
         l1 = l1 | invertLow32(mask);
         return longToDotted(l1);
         }
      catch (Exception impossible)
         {
         }
      return unnamed.StringDecoder.decode("");
      }

   // ============================================================================================
   public String prefixToMask(final int prefix)
      {
      return longToDotted(prefixToMaskLong(prefix));
      }

   // ============================================================================================
   /**
    * Converts the dotted form of an IP address to the LONG form, each octet 
    * weighted by a power of 256 (counting from right to left).<br>
    * A wildcard address has its wildcards replaced by zero and is completed
    * until it is a valid address. A trailing "/xx" is removed.<br>
    * If an error occurs, InvalidInputException is raised.
    * 
    * @param dottedAdd Dotted form of an IP address.
    * @return Long form of the Ip Address
    * @throws InvalidInputException
    */
   public static long dottedToLong(String dottedAdd) throws InvalidInputException
      {
      if (dottedAdd == null || dottedAdd.length() == 0)
         {
         throw new InvalidInputException(unnamed.StringDecoder.decode(""));
         }
   
      if (dottedAdd.contains(unnamed.StringDecoder.decode("")))
         {
         dottedAdd = dottedAdd.replace('*', '0');
         if (!FileUtil.isValidIp(dottedAdd))
            {
            dottedAdd += unnamed.StringDecoder.decode("");
            }
         if (!FileUtil.isValidIp(dottedAdd))
            {
            dottedAdd += unnamed.StringDecoder.decode("");
            }
         if (!FileUtil.isValidIp(dottedAdd))
            {
            dottedAdd += unnamed.StringDecoder.decode("");
            }
         if (!FileUtil.isValidIp(dottedAdd))
            {
            throw new InvalidInputException(unnamed.StringDecoder.decode(""));
            }
         }
      if (dottedAdd.indexOf(47) > 0)
         {
         dottedAdd = dottedAdd.substring(0, dottedAdd.indexOf(47));
         }
      dottedAdd = dottedAdd.trim();
   
      final StringTokenizer st = new StringTokenizer(dottedAdd, unnamed.StringDecoder.decode(""));
      if (st.countTokens() != 4)
         {
         throw new InvalidInputException(unnamed.StringDecoder.decode(""));
         }
   
      // Basic logic is a * (256 ***3) .....
      long inum = 0;
      for (int i = 3; i >= 0; i--)
         {
         final double dbl = Long.parseLong(st.nextToken()) * Math.pow(256, i);
         inum += dbl;
         }
   
      return inum;
      }

   // ============================================================================================
   /**
    * Returns the dotted form of the bitwise inverse (low 32 bits) of the given dotted 
    * address, for example the wildcard form of a subnet mask.
    * 
    * @param dotted
    * @return inverted representation of the given dotted format
    */ 
   private String normalizeDotted(final String dotted)
      {
      try
         {
         return longToDotted(invertLow32(dottedToLong(dotted)));
         }
      catch (InvalidInputException impossible)
         {
         return EMPTY_VALUE;
         }
      }

   // ============================================================================================
   /**
    * Test if a given IP address matches a pattern
    * 
    * @param ip IP address to test
    * @param searchPattern IP pattern
    * @return true if IP matches required pattern otherwise false
    */
   public static boolean matchesPattern(final String ip, final String searchPattern)
      {
      if (searchPattern == null || ip == null)
         {
         return false;
         }

      try
         {
         if (searchPattern.endsWith(unnamed.StringDecoder.decode("")))
            {
            return ip.startsWith(searchPattern.substring(0, searchPattern.indexOf(42)));
            }
         else if (System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")).equals(unnamed.StringDecoder.decode("")))
            {
            final IpRangeMatcher matcher = new IpRangeMatcher(searchPattern);
            return matcher.matches(ip);
            }
         else if (searchPattern.indexOf(47) > 0)
            {
            try
            {
                final SubnetUtils cidr = new SubnetUtils(searchPattern);
                cidr.setInclusiveHostCount(true);
                final SubnetUtils.SubnetInfo rangeInfo = cidr.getInfo();
                return rangeInfo.isInRange(ip);
            }
            catch (Exception e)
            {
                LoggingFW.log(40000, "", unnamed.StringDecoder.decode("") + searchPattern + unnamed.StringDecoder.decode("") + e.getMessage());
                return false;
            }
         }
         else if (FileUtil.isPattern(searchPattern))
         {
            return FileUtil.matches(ip, searchPattern);
         }
         else
            {
            return ip.equalsIgnoreCase(searchPattern);
            }
         }
      catch (IllegalArgumentException matcherInvalidPattern)
         {
         return false;
         }
      }

   // ============================================================================================
   /**
    * Converts to an IP address with the following cases:<br>
    * 1. An IP address is returned as is<br>
    * 2. One of several listed IPs is returned<br>
    * 3. Returns an IPv6 address as is<br>
    * 4. Simple host name (gets translated into IP)<br>
    * 5. If nothing above works the original string is returned.<br>
    * The host name/IP may be followed by a port number. In that case,
    * the port is separated from the IP address and appended as is to
    * the final response. If at the end the IP address or host name still
    * contains a colon, it is assumed to be IPv6.
    * 
    * @param hostIn IP Address or host name. May contain a port number.
    * @return IP address. If port is included it is appended to the IP address.
    */
   public String normalizeHost(final String hostIn)
      {
      if (hostIn == null)
      {
         return null;
      }
      final String hostIp;
      String port = EMPTY_VALUE;
      if (FileUtil.countChar(hostIn, ':') == 1)
      {
         // There is just one colon. Could be host name/IP with port
         // Separate port as it just confuses other methods
         port = hostIn.substring(hostIn.indexOf(':'));
         hostIp = hostIn.substring(0, hostIn.indexOf(':'));
      }
      else
      {
         hostIp = hostIn;
      }

      if (FileUtil.isIpAddress(hostIp, true))
      {
         return hostIp + port; // So far so good
      }
      
      if (hostIp.indexOf(',') > 0)
      {
         // Pick one of the listed addresses
         final List arr = FileUtil.toList(hostIp);
         final int i = FileUtil.randomInt(0, arr.size() - 1);
         return (String) arr.get(i) + port;
      }
      else if (FileUtil.countChar(hostIp, ':') > 1)
      {
         // Count is > 1 since we removed the port already. Assume it is an IPv6
         // address
         return hostIp;
      }

      // Assume string is a valid host name
      final String ip = DnsLookup.getInstance().lookupHost(null, hostIp);
      if (FileUtil.isValidIp(ip))
      {
         return ip + port;
      }
      else
      {
         return hostIp + port;
      }
   }

   // ============================================================================================
   private long bitwiseAnd(final long n1, final long n2)
   {
      return (n1 & n2);
   }
      
   // ============================================================================================
   /**
    * Inverts all bits and keeps only the low order 32 bits.
    */
   private long invertLow32(long n1)
   {
      n1 = (n1 ^ 0xffffffffffffffffl) & 0xffffffffL;
      return n1;
   }
      
   // ============================================================================================
   // ======== Fetch Network Range 
   // ============================================================================================
   
   /**
    * Bitwise AND operation on 2 long vectors x.y.z.w.
    * Result returned in dotted notation.
    */
   private String bitwiseAndDotted(final String addr, final String mask)
   {
      try
      {
         return longToDotted(bitwiseAnd(dottedToLong(addr), dottedToLong(mask)));
      }
      catch (InvalidInputException impossible)
      {
         return unnamed.StringDecoder.decode("");
      }
   }
   
   /**
    * Returns the network address associated with a dotted quad and a prefix.
    * The return value contains zeros for the non-network bits and the user values for the 
    * network-bits.
    */
   public String networkAddressOf(final String dottedAdd, final int prefix) 
      {
      final String mask = prefixToMask(prefix);
      return bitwiseAndDotted(dottedAdd,mask);
      }
      
   /**
    * Returns the address preceding the broadcast address associated with a dotted quad 
    * and a prefix.
    */
   public String broadcastOf(final String dottedAdd, final int prefix) 
      {
      // A /32 does not have a broadcast associated with it. It's just an IP address by itself.
      if (prefix == 32)
         {
         return dottedAdd;
         }
   
      try
         {
         final long mask = prefixToMaskLong(prefix);
         return longToDotted(
               (dottedToLong(dottedAdd) | invertLow32(mask)) - 1);
         }
      catch (InvalidInputException impossible)
         {
         return unnamed.StringDecoder.decode("");
         }
      }
      
   /**
    * Given a network prefix, return a 32 bit mask in java long representation.
    * Returns 0 for a prefix outside of 1..32.
    */
   public long prefixToMaskLong(final int prefix) 
      {
      if (prefix > 32 || prefix <= 0)
         {
         return 0;
         }
   
      long n = 0xffffffffL; // 32 one-bits
      n <<= 32 - prefix;
   
      return n & 0xffffffffL;
      }
      
   /**
    * Assumptions:<br>
    * (1) addr represents a legitimate IPv4 dotted address
    * (2) prefix is in legal CIDR range of 1 to 32 inclusive.
    * <p>
    * Returns: Returns the address following the network address 
    * associated with a dotted quad and a prefix.
    * Returns the address itself on a /32 network.
    */
   public String nextAddressAfterNetwork(final String dottedAdd, final int prefix) 
      {
      if (prefix == 32)
         {
         return dottedAdd;
         }
   
      try
         {
         return longToDotted(
               1 + bitwiseAnd(
                     dottedToLong(dottedAdd), prefixToMaskLong(prefix)));
         }
      catch (InvalidInputException impossible)
         {
         return unnamed.StringDecoder.decode("");
         }
      }

   /**
    * <b>Warning:</b><br>
    * Assumes that the input address is strictly in the dotted format.<br>
    * Converts the first three octets of a dotted address to the equivalent long format;
    * the fourth octet is not added.<br>
    * Throws an exception if the address does not have four octets.
    */
   public static long parseDottedLongStrict(String ip) throws InvalidInputException
      {
      if (ip == null || ip.length() == 0)
         {
         throw new InvalidInputException(unnamed.StringDecoder.decode(""));
         }
      
      ip = ip.trim();      
      final StringTokenizer st = new StringTokenizer(ip, unnamed.StringDecoder.decode(""));
      if (st.countTokens() != 4)
         {
         throw new InvalidInputException(unnamed.StringDecoder.decode(""));
         }
      
      long inum = 0;
      for (int i = 3; i >= 1; i--)
         {
         double dbl = Long.parseLong(st.nextToken()) * Math.pow(256, i);
         inum += dbl;
         }
   
      return inum;
      }
      
      
   /**
    * Given a prefix (network bits to host bits), return a human-friendly representation
    * 
    *  @param prefix a CIDR prefix in the range 1..32 inclusive
    *  @return a human-friendly representation of the underlying address mask.
    */ 
   public String formatPrefix(int prefix) 
      {
      if (prefix > 32 || prefix <= 0)
         {
         return prefix + unnamed.StringDecoder.decode("");
         }
   
      return this.normalizeDotted(prefixToMask(prefix));
      }
   
   // ============================================================================================
   // ======== Convert Long to Dotted Format
   // ============================================================================================
   /**
    * Resolves the given host or address and returns its IPv4 address.
    * Returns null for IPv6 addresses and for hosts that cannot be resolved.
    */
   public static String resolveIpv4Address(final String input)
      {
      InetAddress ip = null;
      try
      {
         ip = Inet6Address.getByName(input);
         if (ip instanceof Inet6Address)
         {
            return null; // we want to be ipv4 only
         }
         else if (!(ip instanceof Inet4Address))
         {
            return null;
         }

      }
      catch (UnknownHostException e1)
      {
         return null;
      }
      return ip.getHostAddress();
      }

   /**
    * Converts long form of an IP address to the dotted form. When the long form is
    * divided by 256 (counting from right to left), you will find the integer mapping
    * to each octet.
    * 
    * @param netIpAddress Long form of an IP address.
    * @return Dotted form of an IP Address
    */
   public static String longToDotted(final long netIpAddress)
      {
      if (netIpAddress == 0)
         {
         return unnamed.StringDecoder.decode("");
         }
   
      final String hex = FileUtil.padLeft(Long.toHexString(netIpAddress), 8, '0');
      if (hex.length() != 8)
         {
         return unnamed.StringDecoder.decode("");
         }
   
      final StringBuffer buffer = new StringBuffer(20);
      buffer.append(Integer.parseInt(hex.substring(0, 2), 16)).append(unnamed.StringDecoder.decode(""));
      buffer.append(Integer.parseInt(hex.substring(2, 4), 16)).append(unnamed.StringDecoder.decode(""));
      buffer.append(Integer.parseInt(hex.substring(4, 6), 16)).append(unnamed.StringDecoder.decode(""));
      buffer.append(Integer.parseInt(hex.substring(6, 8), 16));
   
      return buffer.toString();
      }
   }
