package com.velronia.commons.util.net.smtp;

/**
 * Interface for listeners that are notified about certificates exchanged over SSL.
 * 
 * @see CertificateEventBroadcaster
 */
public interface CertificateListener {
   
   /**
    * Called to pass received and sent certificates.
    * 
    * @param received Certificate information received from peer
    * @param sent Certificate information sent to the peer
    * @param certificateInfo Captured certificate information
    */  
   public void onCertificates(String received, String sent, CertificateInfo certificateInfo);
}
