package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class CertificateEventBroadcaster {

   private static CertificateEventBroadcaster instance = null;  
   private List<CertificateListener> listeners;
      
   /**
    * Broadcasts information about a particular certificate to all listeners
    * 
    * @param info SSL certificate information
    */
   public void notifyCertificates(String received, String sent, CertificateInfo info) {
      try {
	      for (CertificateListener listener : listeners) {
	         listener.onCertificates(received, sent, info);
         }         
      }
      catch (Throwable e) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
      }
   }

   private CertificateEventBroadcaster() {
      listeners = new ArrayList<CertificateListener>();
   }
   
   public static CertificateEventBroadcaster getInstance() {
      if (instance == null) {
         instance = new CertificateEventBroadcaster();
      }
      return instance;
   }
   
   /**
    * Registers a listener for received certificates
    * @param listener Listener to add
    */
   public void addListener(CertificateListener listener) {
      listeners.add(listener);
   }

   /**
    * Removes the listener for received certificates
    * @param listener Listener to remove
    */
   public void removeListener(CertificateListener listener) {
      listeners.remove(listener);
   }
}
