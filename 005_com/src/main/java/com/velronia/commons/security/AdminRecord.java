/*
 * Holds one admin's stored fields (user id, password, role, level and the |-separated allowed IP
 * text), which AdminManager fills in and reads directly.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.CommonUtil;

import java.util.List;

public class AdminRecord {
   long timeStamp;
   String password;
   int role;
   int level;
   String userId;
   String allowedIps;
   
   @Override
   public String toString(){
      return userId.toString();
   }
   
   AdminRecord(){
   }
   
   List<String> getAllowedIps(){
      return CommonUtil.splitAndTrim(allowedIps, "|");
   }
   
   @Override
   public boolean equals(Object comp){
      // Matches on exact, case-sensitive user id, while AdminManager looks admins up ignoring
      // case; ArrayList.remove in AdminManager relies on this.
      if ( comp instanceof AdminRecord )
         return ((AdminRecord)comp).userId.equals(this.userId);
      return false;
   }
   
   @Override
   public int hashCode(){
      return password.hashCode();
   }
}
