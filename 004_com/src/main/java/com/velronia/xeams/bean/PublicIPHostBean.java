/*
 * Reads an IP and an FQDN from the VersionChecker singleton once, in the constructor, and reports
 * whether a usable host came back.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.VersionChecker;

/**
 * Functions related to various public IP host services.
 */
public class PublicIPHostBean {
   private String ip;
   private String fqdn;
   
   public PublicIPHostBean (){
      try {
         VersionChecker vc = VersionChecker.getInstance();
         ip = vc.getLatestVersion();
         fqdn = vc.getDownloadUrl();
      } catch (VelroniaException e) {
         // If the lookup fails, both values are left empty, so isPublicHostAvailable returns
         // false.
         ip = "";
	 fqdn = "";
      }
   }

   public boolean isPublicHostAvailable(){
      if(ip != null && ! ip.isEmpty()) {
         // A result whose FQDN equals the IP counts as unavailable, as does a null or empty IP.
         if(fqdn.equals(ip)) {
            return false;
         }
         return true;
      }else {
         return false;
      }
   }
   
   public String getIP(){
      return ip;
   }
   
   public String getFQDN(){
      return fqdn;
   }
}
