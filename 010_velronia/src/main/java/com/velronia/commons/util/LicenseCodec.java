/*
 * Packs license fields into an XML document built with ConfigBuilder, optionally Base64-encoded,
 * and unpacks such a string back into StringBuffers supplied by the caller. The two methods share
 * only the element keys declared below, so renaming a key on one side breaks the other.
 * decodeLicense always Base64-decodes its input first, so it reads the output of encodeLicense
 * only when compress was true.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.config.ConfigBuilder;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class LicenseCodec {
    private static final String HOST_NAME_KEY = "hostName";
    private static final String APP_ID_KEY = "appId";
    private static final String SERIAL_NUM_KEY = "serialNum";
    private static final String COMPANY_KEY = "company";
    private static final String USER_COUNT_KEY = "userCount";

    /**
     * userCount and appId are widened and stored with addLong, and the company is stored as CDATA.
     * The host name comes from the local machine, not from a parameter. Returns the empty string
     * if serialising fails.
     */
    public String encodeLicense(String company, String serialNum, int userCount, int appId, boolean compress) {

        // Put all this in an XML document
        ConfigBuilder builder = new ConfigBuilder(unnamed.G.L(""));
        builder.addElement( SERIAL_NUM_KEY, serialNum);
        builder.addLong( USER_COUNT_KEY, userCount);
        builder.addCData( COMPANY_KEY, company);
        builder.addElement(HOST_NAME_KEY, NetworkUtils.getHostName2());
        builder.addLong( APP_ID_KEY, appId);
        try {
            String xml = builder.toXmlString();
            if (compress) {
                xml = new String(Base64Codec.encode(xml.getBytes("UTF-8")));
            }
            return xml;

        } catch (IOException ex) {
            LoggingFW.log(40000, this, unnamed.G.L("") + ex.getMessage() );
        }
        return "";
    }

    /**
     * Values are appended rather than assigned, so the buffers should be empty on entry. Returns 1
     * on success, -1 when the decoded text does not load as a config, -2 when UTF-8 decoding is
     * unsupported, and -3 for any other Throwable, such as a null input failing at toCharArray.
     */
    public int decodeLicense(String compress, StringBuffer company, StringBuffer  serialNum, StringBuffer hostName, StringBuffer userCount, StringBuffer  appId) {

        try {
            compress = new String(Base64Codec.decode(compress.toCharArray()), "UTF-8");
            ConfigFile configFile = new ConfigFile( compress );
            if (configFile.isLoaded() == false) {
                return -1;
            }

            // Now parse the XML
            serialNum.append( configFile.getValue( SERIAL_NUM_KEY));
            company.append( configFile.getValue( COMPANY_KEY));
            userCount.append( configFile.getValue( USER_COUNT_KEY));
            appId.append( configFile.getValue( APP_ID_KEY));
            hostName.append( configFile.getValue( HOST_NAME_KEY));

            return 1;

        } catch (UnsupportedEncodingException ex) {
            return -2;     
        } catch (Throwable t) {
            LoggingFW.log(40000, this, unnamed.G.L("") + t.getMessage() );
            return -3;
        }
    }
}
