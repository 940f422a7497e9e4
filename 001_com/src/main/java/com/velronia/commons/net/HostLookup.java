package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import unnamed.StringDecoder;

/**
 * Fetches the headers of a URL and records the outcome of the request.
 */
public class HostLookup {

    /**
     * List of headers. Key is the name of the header and value is the list of
     * values.
     */
    private Map<String, List<String>> addressesByName;

    // Error codes and messages

    public static final int ERR_NO_RESULT       = -1;

    public static final int ERR_UNKNOWN_HOST    = -2;

    public static final int ERR_MALFORMED_URL   = -3;

    public static final int ERR_CONNECT         = -4;

    public static final int ERR_IO              = -5;

    public static final int ERR_ILLEGAL_ARG     = -6;

    public static final int ERR_SSL             = -7;

    public static final int ERR_OTHER           = -100;

    private int errorCode;

    private String errorMessage;

    private boolean loaded;

    /**
     * Requests the headers of the given URL
     * 
     * @param hostName
     *            The URL to request
     * @param addHttpIfVoid
     *            <code>true</code> to normalize the host name into a URL
     *            first
     */
    public void resolve(String hostName, boolean addHttpIfVoid) {
        String host = "";
        try {
            String urlString = addHttpIfVoid ? FileUtil.normalizeUrl(hostName) : hostName;
            URL url = new URL(urlString);
            host = url.getHost();

            // Lets ask the server
            HttpFetcher http = new HttpFetcher();
            Map<String, List<String>> headers = http.getHeaders(urlString);

            Iterator<String> iType = headers.keySet().iterator();
            addressesByName = new HashMap<String, List<String>>(headers.size());

            // Headers without a name are skipped.
            while (iType.hasNext()) {
                String headerName = iType.next();
                if (headerName == null) {
                    continue;
                }
                List<String> values = headers.get(headerName);
                addressesByName.put(headerName.toLowerCase(), values);
                System.out.println(headerName + StringDecoder.decode("") + FileUtil.join(values)); //$NON-NLS-1$
            }
            loaded = true;
            String firstAddress = this.addressesFor(StringDecoder.decode(""));

            errorCode = FileUtil.toIntOrDefault(firstAddress, ERR_NO_RESULT);
            if (errorCode == ERR_NO_RESULT) {
                errorMessage = "";
            }
        } catch (MalformedURLException mue) {
            errorCode = ERR_MALFORMED_URL;
            errorMessage = StringDecoder.decode("") + hostName + StringDecoder.decode(""); //$NON-NLS-1$
        } catch (UnknownHostException uhe) {
            errorCode = ERR_UNKNOWN_HOST;
            errorMessage = StringDecoder.decode("") + host; //$NON-NLS-1$
        } catch (ConnectException ce) {
            errorCode = ERR_CONNECT;
            errorMessage = ""; //$NON-NLS-1$
        } catch (SSLHandshakeException e) {
            errorCode = ERR_SSL;
            errorMessage = StringDecoder.decode("") + e.getMessage(); //$NON-NLS-1$
        } catch (IOException ioe) {
            errorCode = ERR_IO;
            errorMessage = ioe.getMessage();
        } catch (IllegalArgumentException xyz) {
            errorCode = ERR_ILLEGAL_ARG;
            errorMessage = xyz.getMessage();
        } catch (Throwable th) {
            errorCode = ERR_OTHER;
            errorMessage = th.getMessage();
        }

    }

    /**
     * Returns the values of the given header joined into one string
     * 
     * @return The joined values, or an empty string if there are none
     */
    public String addressesFor(String host) {
        if (!loaded) {
            return "";
        }

        if (host == null) {
            return "";
        }

        List<String> values = addressesByName.get(host.toLowerCase());
        if (values == null) {
            return "";
        }

        return FileUtil.join(values);
    }

    /**
     * Return the description of the error encountered during the lookup.
     * 
     * @return The error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Convenience method that returns the joined values of the header with an
     * empty name
     * 
     * @return The values in text
     */
    public String getAddresses() {
        return addressesFor("");
    }

    /**
     * Return the result code of the lookup. Negative values are error codes.
     * 
     * @return The result code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the joined values of a predefined header
     * 
     * @return The values in text
     */
    public String getAddressText() {
        return addressesFor(StringDecoder.decode(""));
    }

    /**
     * Returns the joined values of a predefined header
     * 
     * @return The values in text
     */
    public String getAddressSummary() {
        return addressesFor(StringDecoder.decode(""));
    }

    /**
     * Requests the headers of the given 'uri', normalizing it first
     * 
     * @param uri
     *            The address of the host
     * @throws VelroniaException
     */
    public void lookup(String uri) throws VelroniaException {
        resolve(uri, true);
    }
}
