package com.velronia.commons.dkim;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.apache.james.jdkim.api.PublicKeyRecordRetriever;
import org.apache.james.jdkim.api.SignatureRecord;
import org.apache.james.jdkim.exceptions.PermFailException;
import org.apache.james.jdkim.exceptions.TempFailException;
import org.apache.james.jdkim.tagvalue.SignatureRecordImpl;

public class DkimKeyRecordRetriever implements PublicKeyRecordRetriever {

   private static final String DOMAIN_KEY_LABEL = "._domainkey.";

   private Map<String, List<String>> recordsByKey = new HashMap<String, List<String>> ();
   
   /**
    * Construct an instance to fake returning records for a single "selector + domain". The record can be null to simulate temporary unavailable
    * failure (TempFailException). With a non-null record, a call to {@link #getRecords(CharSequence, CharSequence, CharSequence)}) will return a
    * record only if the same selector+domain is passed.
    * 
    * @param record the raw a record as in DNS
    * @param selector the selector (first label of the subdomain)
    * @param domain the rest (domain)
    */
   public DkimKeyRecordRetriever (String record, CharSequence selector, CharSequence domain) {
      addRecord (selector.toString (), domain.toString (), record);
   } // DkimKeyRecordRetriever (record selector domain)

   public DkimKeyRecordRetriever () {
      super ();
   }
   
   
   public void addRecord (String selector, String domain, String record) {

      String key = selector + DOMAIN_KEY_LABEL + domain;

      List<String> existingRecords = recordsByKey.get (key);
      if (existingRecords == null) {
         existingRecords = new LinkedList<String> ();
         recordsByKey.put (key, existingRecords);
      }   
      if (record != null ) { // Add a newly retrieved record
         existingRecords.add (record);
      }            
   } // addRecord ()

   /**
    * <p>Checks if an existing MIME email as an <code>InputStream</code> is DKIM signed.</p>
    * 
    * <p>If you have an email as an instance of <code>File</code>, simply create a <code>FileInputStream</code> on it and pass it to this method.</p>
    * 
    * <p>If you have an email as an instance of <code>byte []</code>, use one of the following approaches:<br>
    * <br> A. Wrap the byte array in a <code>ByteArrayInputStream</code> and pass those bytes to this method as an <code>InputStream</code> instance.
    * <br> B. Write those bytes in a temporary file using {@link java.nio.file.Files#write(java.nio.file.Path, byte[], java.nio.file.OpenOption...)} or a similar method and pass
    * the input stream made from this temporary file to this method.<br>
    * 
    * <p>If you have an email as an instance of <code>MimeMessage</code>, use :
    * <ul><code>
    *    ByteArrayOutputStream baos = new ByteArrayOutputStream();<br>
    *    mm.writeTo (baos);<br>
    *    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());    
    * </code></ul>
    * 
    * <p>Then, pass <code>bais</code> to retrieve the input stream.</p>
    * 
    * @param  in An <code>InputStream<code> instance
    * @return <code>true</code> if the input stream is DKIM signed, <code>false</code> otherwise
    */
   public boolean hasDkimSignature (InputStream in) {
      
      try {

         InternetHeaders ih = new InternetHeaders(in);     
         String sig = ih.getHeader("DKIM-Signature", "");
         if (sig==null || sig.isEmpty()){
            return false;
         }else {
            SignatureRecord rec = new SignatureRecordImpl (sig);        
            rec.getSelector ();
            rec.getDToken();
         }
         return true;
         
      }catch (MessagingException me){
         LoggingFW.log (40000, this, unnamed.I.d("")+me.getMessage());
      }         
      return false;   
   } // hasDkimSignature ()
   
   
   @Override
   public List<String> getRecords (CharSequence method, CharSequence selector, CharSequence domain) throws TempFailException, PermFailException {

      if (unnamed.I.d("").equals(method)) { // method may be null
         String key = selector + DOMAIN_KEY_LABEL + domain;
         List<String> records = recordsByKey.get (key);
         if (records != null && records.size () <= 0) { // Key was returned, but there are no entries
            throw new TempFailException (unnamed.I.d(""));
         }
         return records;
      } else {
         throw new PermFailException (unnamed.I.d(""));
      }
   } // getRecords ()
   
} // class DkimKeyRecordRetriever
