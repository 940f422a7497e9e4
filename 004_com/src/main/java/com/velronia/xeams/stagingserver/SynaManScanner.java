/*
 * Sends message files to a SynaMan server over HTTP so that large attachments can be replaced by a
 * modified file, falling back to the original file on any failure. processAttachment skips
 * recipients listed in ConfigEntryFile, then re-verifies the server at most every ten minutes
 * through verifyConnection, which records availability and the minimum size in shared fields.
 * Files at or above that size, or files whose subject carries a tag from a system property, go
 * through SynaManClient; on a modified result the original is deleted and the new file is
 * returned. readHeaders supplies the header text used for tag detection and logging.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.integration.synaman.CommResult;
import com.velronia.commons.integration.synaman.SynaManClient;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class SynaManScanner {

   private long lastCheckTime = 0;                            // last time the SynaMan availability was checked
   private long minEmailSize;                                 // only attachments above this size will be submitted to SynaMan
   /**
    * Set to true by a successful verifyConnection and to false when it throws; a reply with an
    * unexpected return code leaves it unchanged.
    */
   private boolean serverAvailable = false;
   
   private static final String LOG_TAG = "SynaManGlue";
   private static SynaManScanner instance = null;

   /**
    * Verifies whether the SynaMan server is operational
    * @return null if success, error string if failure
    */
   public String verifyConnection() {
      
      try {
         String tempUrl = getSynaManUrl();
         HttpClient httpClient = new HttpClient();
         
         // The status query waits at most 30000 ms, and the XML reply's ReturnCode and
         // MinEmailSize values drive the result.
         String tempResult = httpClient.fetchTextWithTimeout(tempUrl + StringDecoder.decode(""), 30000);
         XmlConfig xConfig = new XmlConfig(tempResult);
         if (xConfig.isLoaded() == true) {
            String tempValue = xConfig.getValue("ReturnCode");
            if (tempValue.equals("") == true) {
               minEmailSize = Long.parseLong(xConfig.getValue("MinEmailSize"));
               serverAvailable = true;
               // Only success updates lastCheckTime, so after a failure the next processAttachment
               // call checks again.
               lastCheckTime = System.currentTimeMillis();
               return null;
            } else {
               return StringDecoder.decode("");
            }
         } else {
            return StringDecoder.decode("");
         }
      } catch (IOException ioe) {
         String tempException = "";
         // The cause's message, when there is one, is added to the log for more detail.
         if (ioe.getCause() != null) {
            tempException = StringDecoder.decode("") + ioe.getCause().getMessage();
         }
         LoggingFW.log(40000, this, StringDecoder.decode("") + AppConfig.getInstance().getSynaManHost() + StringDecoder.decode("") + ioe.getMessage() + " " + tempException);  
         serverAvailable = false;
         return StringDecoder.decode("") + ioe.getMessage();
      } catch (Exception ex) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + AppConfig.getInstance().getSynaManHost() + StringDecoder.decode("") + ex.getMessage());
         serverAvailable = false;
         return StringDecoder.decode("") + ex.getMessage();
      }
   }


   public static SynaManScanner getInstance() {

      if (instance == null) {
         instance = new SynaManScanner();
      }
      return instance;
   }


   private SynaManScanner() {
      // private constructor
   }


   public void resetLastCheck() {
      
      // Zero is older than any ten-minute window, so the next processAttachment call verifies the
      // server again.
      lastCheckTime = 0;
   }

   
   private String getSynaManUrl() {
      
      String serverUrl = AppConfig.getInstance().getSynaManHost();
      if (serverUrl.endsWith("")) {
         // truncate the last character
         serverUrl = TGlob.truncateString(serverUrl, serverUrl.length() - 1);
      }
      return serverUrl;
   }
   

   /**
    * Parses only the header block at the start of the file; missing headers become empty strings,
    * and any failure is logged and yields all-empty headers, so fields are never null.
    */
   private MessageHeaders readHeaders(File f) {
      
      InputStream is = null;
      try {
         is = new FileInputStream(f);
         InternetHeaders header = new InternetHeaders(is);
         MessageHeaders mheaders = new MessageHeaders(this);
         
         mheaders.subject = header.getHeader("Subject", "") == null ? "" : header.getHeader("Subject", "");
         mheaders.from = header.getHeader("From", "") == null ? "" : header.getHeader("From", "");
         String tempTo   = header.getHeader("", "") == null ? "" : header.getHeader("", "");
         String tempCc = header.getHeader("", "") == null ? "" : header.getHeader("", "");
         // The two further headers are joined with no separator.
         mheaders.extraHeader = tempTo + tempCc;

         return mheaders;
         
      } catch (Exception ex) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + ex.getMessage());
         return new MessageHeaders(this, "", "", "");
         
      } finally {
         // The stream is closed on both paths, and a close failure is ignored because the result
         // no longer depends on it.
         if (is != null) {
            try {
               is.close();
            } catch (IOException ioe) {
               // ignore this
            }
         }
      }
   }



   /**
    * Submits the passed-in attachment file to SynaMan and if there has been
    * a modification on SynaMan server, then returns that attachment instead.
    * If there is an error, it will always return the passed-in file.
    * @param attachment file to submit
    * @param sender sender of the message
    * @param recipient recipient of the message
    * @param recipients all recipients of the message
    * @return the modified file, or the passed-in file
    */
   public File processAttachment(File attachment, String sender, String recipient, List<String> recipients) {

      String serverUrl = AppConfig.getInstance().getSynaManHost();
      // Without a configured host, every file passes through unchanged.
      if (serverUrl == null || serverUrl.isEmpty() == true) {
         return attachment;
      }

      // Recipients listed in the config entry file, whether the single recipient or any of all
      // recipients, are never submitted.
      if (ConfigEntryFile.getInstance().containsValue(recipient) || 
            ConfigEntryFile.getInstance().containsAnyValue(recipients)) {
         LoggingFW.log(20000, this, StringDecoder.decode("") + recipient);
         return attachment;
      }

      // determine how often to ping the server
      if (lastCheckTime < System.currentTimeMillis() - 600000L) {
         
         // Example: with the last check at time T, the server is verified again only once the
         // clock passes T + 600000 ms.
         String tempResult = verifyConnection();
         if (tempResult != null) {
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + tempResult);
         } else {
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
         }
      }

      // A minimum size of zero, as before any successful check, disables submission entirely.
      if (serverAvailable == true && minEmailSize > 0) {
         
         boolean forceMode = false;
         MessageHeaders mheaders = null;
         
         if (System.getProperty("subject.tag.for.synaman.detachment") != null) {
            String synaManTag = System.getProperty("subject.tag.for.synaman.detachment");
            // A non-blank tag makes the headers be read, and a subject containing the tag forces
            // submission regardless of size.
            if (synaManTag.trim().length() > 0) {
               mheaders = readHeaders(attachment);
               // Look for the tag in the subject line
               String subject = mheaders.subject;
               if (subject.indexOf(synaManTag) >= 0) {
                  forceMode = true;
                  LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
               }
            }
         }
         
         // small attachments are skipped unless the subject tag forces submission
         if (minEmailSize > attachment.length() && forceMode == false) {
            // Example: with a 1000000-byte minimum, a 400000-byte file returns here unchanged,
            // while a 1000000-byte file goes on.
            return attachment;
         }
         
         // headers are only needed for debug logging
         if (LoggingFW.isDebugEnabled(LOG_TAG) == true && mheaders == null) {
            mheaders = readHeaders(attachment);
         }
         
         SynaManClient client = new SynaManClient();
         // The send uses the trimmed server URL and passes the sender and the recipients along
         // with the file.
         CommResult result = client.send(getSynaManUrl(), attachment, sender, recipient, recipients);
         if (result.getState() == CommResult.CommResultState.MODIFIED) {
            File modifiedFile = result.getModifiedFile();
            // The modified file replaces the original only if it exists; then the original is
            // deleted and the new file is returned.
            if (modifiedFile.exists() == true) {
               if (mheaders != null) {
                  LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + mheaders.from + StringDecoder.decode("") + mheaders.extraHeader + StringDecoder.decode("") + mheaders.subject + StringDecoder.decode("") + TGlob.formatFileSize(attachment.length()) + StringDecoder.decode("") + TGlob.formatFileSize(modifiedFile.length()));
               }
               attachment.delete();
               return modifiedFile;
            }
            
         } else if (result.getState() == CommResult.CommResultState.NO_LICENSE) {
            // No-license and error results are logged, and the original file is kept.
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            
         } else if (result.getState() == CommResult.CommResultState.ERROR) {
            // something went wrong
            LoggingFW.log(40000, this, result.getErrorDescrip());
            
         } else {
            // Any other state leaves the file as it is; it is logged only when headers were read.
            if (mheaders != null) {
               LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + mheaders.from + StringDecoder.decode("") + mheaders.extraHeader + StringDecoder.decode("") + mheaders.subject + StringDecoder.decode("") + TGlob.formatFileSize(attachment.length()));
            }
         }

         return attachment;
      } else {
         return attachment;
      }
   }
}
