package com.velronia.commons.security;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.net.IpAddressUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds a collection of IP addresses that will be allowed to log on to the application
 *
 */
public class AllowedIpList {
   protected Set<String> ips;
   
   public AllowedIpList(){
      ips = new HashSet<String>();
   }
   
   /**
    * Removes an IP from the list
    * @param ip
    * 
    * @return true if the IP was removed
    */
   public boolean removeIp(String ip){
      if ( ips == null )
         return false;
      return ips.remove(ip);
   }

   /**
    * Adds an IP to the list
    * @param ip
    * 
    * @return true if the IP was added
    */
   public boolean addIp(String ip){
      if ( ips == null )
         ips = new HashSet<String>();
      return ips.add(ip);
   }
   
   /**
    * If the list has no IP addresses, this method will return true, e.g. allow the presence of this IP
    * @return
    */
   public boolean isAllowed(String ip){
      if ( NetAddresses.isLocalHost(ip))
         return true;
      if ( ips == null )
         return true;
      if ( ips.size() == 0 )
         return true;
      for ( Iterator<String> it = ips.iterator(); it.hasNext(); )
         if ( IpAddressUtils.matchesPattern(ip, it.next()))
            return true;
      return false;
   }

   @SuppressWarnings("unchecked")
   public String joinIps(){
      return CommonUtil.join(getIps(), "|");
   }
   
   /**
    * Gracefully handles a string with | separated IP addresses.
    * If the str is null or empty, will return false
    * 
    * @param str
    * @return
    */
   public boolean addIps( String str ){
      if ( str == null || str.isEmpty() )
         return false;
      // Add IPs to the allowed list
      List<String> l = CommonUtil.splitAndTrim(str, "|");
      ips.addAll(l);
      if ( ips.size() > 0 )
         return true;
      else
         return false;
   }
   
   public List<String> getIps(){
      List<String> ssa = new ArrayList<String>();

      if( ips != null ){
         ssa.addAll(ips);
         Collections.sort(ssa);
      }
      return ssa;
   }

}
