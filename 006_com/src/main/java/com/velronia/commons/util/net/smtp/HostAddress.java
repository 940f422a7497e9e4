package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.Tokenizer;

import unnamed.StringDecoder;

/**
 * Utility class to parse a host address and an optional port.
 */
public class HostAddress {

   String host;
   int port;

   public boolean parseAddress(String addr) {
      int index;
      if (CommonUtil.countChar(addr, ':') > 2
            && addr.startsWith(StringDecoder.decode("")) && (index = addr.indexOf(StringDecoder.decode(""))) > 0) {
         // Address with more than two colons (such as IPv6) followed by a port
         try {
            port = Integer.parseInt(addr.substring(index + 2));
            host = addr.substring(1, index);
            return true;
         } catch (NumberFormatException e) {
            // ignore error and try the other format
         }
      }
      if (addr.indexOf(StringDecoder.decode("")) > 0) {
         Tokenizer tk = new Tokenizer(addr, StringDecoder.decode(""));
         if (tk.countTokens() == 2) {
            addr = tk.getToken(0);
            try {
               port = Integer.parseInt(tk.getTokenOrDefault(1, port + ""));
               host = addr;
               return true;
            } catch (NumberFormatException e) {
               return false;
            }
         }
      }
      return false;
   }
   
   /**
    * Parses the host address to determine if there is a port in it
    * 
    * @param host The address
    * @param defPort Port used when the address does not contain one
    */
   public HostAddress(String host, int defPort) {
      port = defPort;
      this.host = host;
      parseAddress(this.host);
   }
}
