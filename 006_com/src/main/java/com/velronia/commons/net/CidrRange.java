/*
 * Parses an address with an optional slash-separated prefix length and resolves it once. contains
 * resolves each candidate the same way and compares its leading prefix bits with the stored
 * address bytes.
 */
package com.velronia.commons.net;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.InetAddress;
import java.net.UnknownHostException;

import unnamed.StringDecoder;

/**
 * Immutable */
public final class CidrRange {
   private final int prefixLength; // -1 means a single host, not a prefix
   private final InetAddress network;

   /**
    * Constructs a range from a CIDR string. Can handle IPv4 and IPv6 addresses.
    * Can handle other CIDR components, such as /24
    * @param cidr
    */
   public CidrRange(String cidr) {
      // A slash at index zero does not count, so such input is treated as a single host.
      if(cidr.indexOf('/') > 0){
         Tokenizer tokenizer = new Tokenizer(cidr, "");
         cidr = tokenizer.getToken(0);
         prefixLength = Integer.parseInt(tokenizer.getToken(1));
      } 
      else{
         prefixLength = -1;
      }
      network = resolveAddress(cidr);
   }

   private InetAddress resolveAddress(String cidr) {
      try{
         InetAddress i =  InetAddress.getByName(cidr); 
         return i;
      }
      catch(UnknownHostException e){
         throw new IllegalArgumentException(StringDecoder.decode("")+cidr,e);
      }
   }

   public boolean contains(String ipAddress) {
      try {
         InetAddress test = resolveAddress(ipAddress);
         // Address families are different InetAddress subclasses, so an IPv4 candidate never
         // matches an IPv6 range, or the other way round.
         if (!network.getClass().equals(test.getClass())) {
            return false;
         }

         if (prefixLength < 0) {
            return test.equals(network);
         }

         byte[] networkBytes = network.getAddress();
         byte[] testBytes = test.getAddress();

         // compare the prefixed bits of the addresses
         int bytes = prefixLength / 8;
         // For /20, bytes is 2 and 20 & 7 is 4, so 0xff00 >> 4 is 0x0ff0, which the cast turns
         // into 0xf0. Only the top four bits of byte 2 are then compared.
         final byte mask = (byte)(0xff00 >> (prefixLength &0x07));

         for (int loop=0; loop < bytes; loop++){
            if (testBytes[loop] !=networkBytes[loop]) {
               return false;
            }
         }

         // A prefix that is a multiple of eight gives mask 0, so for /32 the byte past the end of
         // an IPv4 address is never read.
         if(mask != 0){
            return (testBytes[bytes] &mask)==(networkBytes[bytes]&mask);
         }

         return true;

      } catch(IllegalArgumentException e) {
         LoggingFW.log(10000, this, 
               StringDecoder.decode("") + ipAddress);
         return false;
      }
   }
}
