package com.velronia.xeams.bean;

import com.velronia.commons.ipcountry.IpCountryLookup;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.regex.RegexUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Date;

import javax.mail.internet.MailDateFormat;

import unnamed.StringDecoder;

/**
 * 
 * One row in the detail section of Trace results.
 * This class parses Received: lines. 
 * 
 */
public class TraceRecord{
   
   String ip;
   String receivedLine;
   Date receivedOn;
   TimezoneOffsetCompute offsetCompute;
   
   public Date getReceivedOn(){
      return receivedOn;
   }

   /**
    * Returns the delay (in milliseconds) between the message arriving here and arriving at "past".
    * 
    * @param past
    * @return amount of time, or -1 if it cannot be computed
    */
   public long getDelay(TraceRecord past){
      if (past == null) return -1;
      if (past.receivedOn == null || receivedOn == null ) return -1;
      return past.receivedOn.getTime() - receivedOn.getTime();
   }
   
   public String getIPCountry(){
      if (! IpCountryLookup.isLoaded()) return "";
      IpCountryLookup ipCountryLookup = IpCountryLookup.getInstance();
      return ipCountryLookup.resolve(ip);
   }
   
   public TraceRecord(final String receivedLine, final String ip, final TimezoneOffsetCompute offsetCompute){
      this.receivedLine = receivedLine;
      this.ip = ip;
      this.offsetCompute = offsetCompute;
      
      parseReceivedOn();
   }

   /**
    * Performs a reverse look to get the ptr record for the IP. If PTR record does not exist, 
    * then assume no domain name
    * 
    */
   public String getDomainName(){
      String domainName = DnsResolver.lookupPtrRecords(ip);
      if (domainName.equals(ip)){
         try {
            InetAddress inetAddress = InetAddress.getByName(ip);
            domainName = inetAddress.getHostName();  // will do a reverse lookup and may take quite a while
         } catch (UnknownHostException e) {
            domainName = ip;
         }
      }
      return domainName.equals(ip)? "": domainName;
   }
   
   public String getIP(){
      return ip;
   }
   
   public String getRecievedLine(){
      return receivedLine;
   }
   
   /**
    * Tries to parse the received date from the receivedLine. It is used as a fallback by parseReceivedOn. If a receive date can be found, then
    * it returns true. If we were unable to resolve date, it returns false
    */
   private boolean parseReceivedDate() {
      String searchTerm = StringDecoder.decode("");
      int startingToken  = RegexUtil.indexOfPattern(receivedLine, searchTerm);
      if (startingToken == -1) return false;
      String afterToken  = receivedLine.substring(startingToken).trim();
      
      try{
         MailDateFormat mailDateFormat = new MailDateFormat();
         receivedOn = mailDateFormat.parse(afterToken);
      }catch (ParseException pe){
         return false;
      }
      return true;
   }

   /**
    * Returns the delay as a string.
    * @param past Received line a level up. ... or the level below.
    * @return
    */
   public String getDelayAsStr(final TraceRecord past) {
      long delay = getDelay(past);
      if(delay == 0){
         return StringDecoder.decode("");
      }else if (delay == -1){
         return "";
      }else if (delay < 0){ 
         return StringDecoder.decode("") + TGlob.formatTimeWithUnits(-1 * delay) + StringDecoder.decode("");
      }else{
         return TGlob.formatTimeWithUnits(delay);
      }
   }

   public String getReceivedOnStr() {
      if (receivedOn == null) return "";
   
      if (offsetCompute != null && offsetCompute.isOffsetAvailable()){
         return TGlob.formatDate(receivedOn.getTime(), offsetCompute.getOffset());
      }else{
         return TGlob.formatDate(receivedOn.getTime());
      }
   }
   
   /**
    * Using MailDateFormat
    */
   private void parseReceivedOn() {
      try{
         MailDateFormat pFormat = new MailDateFormat();
         
         // Find the ;
         String toParse = null;
         int semicolonIndex;
         if((semicolonIndex = receivedLine.lastIndexOf(';')) >= 0){
            toParse = receivedLine.substring(semicolonIndex + 1).trim();
         }else{
            toParse = receivedLine;
         }
         
         try {
            receivedOn = pFormat.parse(toParse);
         } catch (ParseException e) {
            parseReceivedDate();
         }   
      }catch(Throwable t){
         // Do nothing
      }
      
   }
}
