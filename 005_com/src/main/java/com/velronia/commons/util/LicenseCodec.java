/*
 * Builds license data as an XML document and reads it back. buildLicense writes the serial number,
 * user count, company, this machine's host name and the application id, optionally as Base64 of
 * the UTF-8 bytes. parseLicense decodes that Base64 form and appends each field to a buffer the
 * caller supplies. Both sides name elements through the same key constants.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.config.XmlConfigWriter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.StringCodec;

public class LicenseCodec {
   
   private static final String companyKey = "company";
   private static final String appIdKey = "appId";
   private static final String userCountKey = "userCount";
   private static final String hostNameKey = "hostName";
   private static final String serialNumKey = "serialNum";

   public LicenseCodec() {
   }

   public String buildLicense(String company, String serialNum, int userCount, int appId, boolean encodeIt) {
      XmlConfigWriter xw = new XmlConfigWriter(StringCodec.xorDecode(""));
      xw.addTextElement(serialNumKey, serialNum);
      xw.addLongElement(userCountKey, userCount);
      // The company goes into CDATA, so characters such as < or & need no escaping.
      xw.addCDataElement(companyKey, company);
      xw.addTextElement(hostNameKey, NetAddresses.getHostNameSilently());
      xw.addLongElement(appIdKey, appId);      
      try {
         String xml = xw.toPrettyString();
         return encodeIt ? new String(Base64FileUtil.encodeBase64(xml.getBytes("UTF-8"))) : xml;
      } catch (IOException e) {
         LoggingFW.log(40000, this, StringCodec.xorDecode("") + e.getMessage());
         // A failed build returns an empty string, not null.
         return "";
      }
   }
   
   public int parseLicense(String data, StringBuffer company, StringBuffer serialNum, StringBuffer hostName, StringBuffer userCount, StringBuffer appId) {
      try {
         // Input is always Base64-decoded, so only output built with encodeIt true can be parsed
         // here.
         String xml = new String(Base64FileUtil.decodeBase64(data.toCharArray()), "UTF-8");
         ConfigurationAdapter xc = new ConfigurationAdapter(xml);         
         if (!xc.hasDocument()) {
            return -1;
         }
         
         // Values are appended, not set, so a buffer that already holds text keeps that text in
         // front of the parsed value.
         serialNum.append(xc.getValueOrEmpty(serialNumKey));
         company.append(xc.getValueOrEmpty(companyKey));
         userCount.append(xc.getValueOrEmpty(userCountKey));
         appId.append(xc.getValueOrEmpty(appIdKey));
         hostName.append(xc.getValueOrEmpty(hostNameKey));
         // Return codes are 1 for parsed, -1 when there is no XML document, -2 when UTF-8 is
         // unsupported, and -3 for any other failure, null data included.
         return 1;
      } catch (UnsupportedEncodingException e) {
         return -2;
      } catch (Throwable e) {
         LoggingFW.log(40000, this, StringCodec.xorDecode("") + e.getMessage());
         return -3;
      }      
   }   

}
