/*
 * Serves DKIM public key records from a map filled in memory, for a DKIM verifier that asks for
 * keys through getRecords. Records are added per selector and domain and looked up under the same
 * combined key. hasDkimSignature is separate: it only reads the message headers and checks that a
 * DKIM-Signature value parses.
 */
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

import unnamed.StringDecoder;

public class InMemoryKeyRecordRetriever implements PublicKeyRecordRetriever
{
   /**
    * Keys are selector + "._domainkey." + domain, for example s1._domainkey.example.org; each key
    * holds its records in the order they were added.
    */
   private Map<String, List<String>> records = new HashMap<String, List<String>>();
   private static final String DOMAINKEY_INFIX = "._domainkey.";


   public InMemoryKeyRecordRetriever( String dkimRecord, CharSequence selector, CharSequence domainName )
   {
      addRecord( selector.toString(), domainName.toString(), dkimRecord );
   }

   public InMemoryKeyRecordRetriever()
   {
   }

   /**
    * A null record still registers the key with an empty list, so getRecords later throws
    * TempFailException for it instead of returning null.
    */
   public void addRecord( String selector, String domainName, String dkimRecord )
   {
      String key = selector + DOMAINKEY_INFIX + domainName;
      List<String> recordList = records.get( key );
      if (recordList == null)
      {
         recordList = new LinkedList<String>();
         records.put(key, recordList);
      }
      if (dkimRecord != null) {
         recordList.add( dkimRecord );
      }
   }

   /**
   * This function checks if the mail contains a parsable DKIM-Signature entry.
   *
   * @param input InputStream of mail message.
   * @return true if there is a non-empty 'DKIM-Signature' entry that can be parsed.
   */
   public boolean hasDkimSignature( InputStream input )
   {
      try
      {
         InternetHeaders internetHeaders = new InternetHeaders(input);
         final String headerName = "DKIM-Signature";
         // With an empty delimiter, several DKIM-Signature headers would be joined into one string
         // with no separator.
         String dkimSig = internetHeaders.getHeader(headerName, "");
         if (dkimSig != null && !dkimSig.isEmpty())
         {
            SignatureRecord sigRec = new SignatureRecordImpl(dkimSig);
            // The results are discarded; any exception these calls throw propagates, since only
            // MessagingException is caught.
            sigRec.getSelector();
            sigRec.getDToken();
            return true;
         }
      }
      catch( MessagingException e )
      {
         LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
      }
      return false;
   }

   // @impl PublicKeyRecordRetriever.getRecords
   @Override
   public List<String> getRecords( CharSequence methodAndOptions, CharSequence selector, CharSequence domain )
         throws TempFailException, PermFailException
   {
      // Only one fixed method string is accepted; any other value throws PermFailException.
      if (StringDecoder.decode("").equals(methodAndOptions))
      {
         String key = selector + DOMAINKEY_INFIX + domain;
         List<String> strings = records.get(key);
         // An unknown key returns null, while a key registered with no records throws
         // TempFailException.
         if (strings != null && strings.size() <= 0) {
            throw new TempFailException( StringDecoder.decode("") );
         }
         return strings;
      }
      else
      {
         throw new PermFailException(StringDecoder.decode(""));
      }
   }

}
