/*
 * Holds one address and an ordered list of route hosts, and renders them as an angle-bracketed
 * path. With no routes, address u@h renders as <u@h>. With one route r, it renders as <@r:u@h>.
 * Further routes are joined by the decoded separator.
 */
package com.velronia.commons.util.net.smtp;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.StringDecoder;

public final class MailPath {

   /**
    * Provides a string representation of this object
    */
   public String toString() {
      StringBuffer buff = new StringBuffer();
      buff.append('<');
      Enumeration<String> e = routes.elements();
      // The leading '@' and the trailing ':' are written only when at least one route exists.
      if (e.hasMoreElements()) {
         buff.append('@');
         buff.append(e.nextElement());
         while (e.hasMoreElements()) {
            buff.append(StringDecoder.decode(""));
            buff.append(e.nextElement());
         }
         buff.append(':');
      }
      buff.append(address);
      buff.append('>');
      return buff.toString();
   }

   public MailPath(String emailAddress) {
      address = emailAddress;
   }
   
   /**
    * Adds a node to the routing path
    * 
    * @param hostNode Host to add
    */
   public void addRoute(String hostNode) {
      routes.addElement(hostNode);
   }
   
   Vector<String> routes = new Vector<String>();
   String address;

}
