/*
 * Packs a serial number, user limit, company, the local host name and an application id into an
 * XML document built by XmlBuilder. The result is optionally Base64-encoded over its UTF-8 bytes.
 * decode reverses this into caller-supplied StringBuffers, and it always Base64-decodes first, so
 * it expects the encoded form.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlBuilder;
import com.velronia.commons.util.lookup.XmlConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

public class PublicLinkSettings {

    private static final String APP_ID_KEY      = "appId";
    private static final String HOST_NAME_KEY   = "hostName";
    private static final String COMPANY_KEY     = "company";
    private static final String USER_COUNT_KEY  = "userCount";
    private static final String SERIAL_NUM_KEY  = "serialNum";
    
    public String encode(String company, String serialNumber, int maxUserAllowed, int appId, boolean base64Encode)
    {
        String xml;
        try
        {
            XmlBuilder xmlBuilder = new XmlBuilder(StringDecoder.d(""));
            xmlBuilder.addText(SERIAL_NUM_KEY, serialNumber);
            xmlBuilder.addLong(USER_COUNT_KEY, maxUserAllowed);
            xmlBuilder.addCData(COMPANY_KEY, company);
            // The host name comes from the machine running encode, not from a parameter.
            xmlBuilder.addText(HOST_NAME_KEY, NetworkUtils.getHostName3());
            xmlBuilder.addLong(APP_ID_KEY, appId);
            
            xml = xmlBuilder.toXmlString();
            if (base64Encode) {
                // The bytes are taken as UTF-8 here, and decode reads them back as UTF-8, so the
                // two methods must keep the same charset.
                return new String(Base64Codec.encode(xml.getBytes("UTF-8")));
            } else {
                return xml;
            }
        }
        catch (IOException e)
        {
            LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage());
            // An IOException is logged at 40000 and yields an empty string.
            return "";
        }
    }
    
    /**
     * Returns 1 when the buffers are filled. It returns -1 when the XML does not load, leaving the
     * buffers untouched, -2 for an unsupported encoding, and -3 for any other Throwable, including
     * a null input, which is logged. Values are appended rather than replaced, so reused buffers
     * accumulate text.
     */
    public int decode(String encoded, StringBuffer logonOnName, StringBuffer serialNumber, StringBuffer hostName, StringBuffer maxUserAllowed, StringBuffer appId)
    {
        try
        {
            // Decode from base 64
            char[] dataArray = encoded.toCharArray();
            byte[] decoded = Base64Codec.decode(dataArray);
            encoded = new String(decoded, "UTF-8");
            
            XmlConfig xmlConfig = new XmlConfig (encoded);
            if (!xmlConfig.isLoaded())
            {
                return -1;
            }
            
            // The company element goes into logonOnName. The user count and app id stay text, so
            // the caller parses them.
            serialNumber.append (xmlConfig.getValue(SERIAL_NUM_KEY));
            logonOnName.append(xmlConfig.getValue(COMPANY_KEY));
            maxUserAllowed.append(xmlConfig.getValue(USER_COUNT_KEY));
            appId.append(xmlConfig.getValue(APP_ID_KEY));
            hostName.append(xmlConfig.getValue(HOST_NAME_KEY));
            return 1;
        }
        catch (UnsupportedEncodingException e)
        {
            // This will never happen
            return -2;
        }
        catch (Throwable t)
        {
            LoggingFW.log(40000, this, StringDecoder.d("") + t.getMessage());
        }
        
        return -3;
    }
    
}
