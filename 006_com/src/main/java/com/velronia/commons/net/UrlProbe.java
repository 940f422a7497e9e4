package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Fetches a URL and returns information about whether the URL is accessible
 * or not. The information includes such as content type, and error messages,
 * if applicable.
 */
public class UrlProbe {
   private int statusCode;
   public static final int ERR_UNSET = -1;
   public static final int ERR_IO = -5;
   public static final int ERR_CONNECT = -4;
   public static final int ERR_UNKNOWN_HOST = -2;
   public static final int ERR_ILLEGAL_ARGUMENT = -6;
   public static final int ERR_MALFORMED_URL = -3;
   public static final int ERR_SSL_HANDSHAKE = -7;
   public static final int ERR_OTHER = -100;
   private Map<String, List<String>> headers;
   private boolean loaded;
   private String errorMessage;

   /**
    * Fetches the headers from the URL. Failures are recorded in the status code
    * and the error message.
    * @param urlString
    * @param appendSchemeForUrl
    */
   public void fetchHeaders(final String urlString, final boolean appendSchemeForUrl) {
      String originalUrl = urlString;
      String url = null;
      String host = "";

      try {
         url = (appendSchemeForUrl ?  FileUtils.normalizeUrl(urlString) : urlString);
         host = new URL(url).getHost();
         HttpClient h = new HttpClient();
         Map<String, List<String>> tempHeaders = h.getResponseHeaders(url);
         headers = new HashMap<String, List<String>>(tempHeaders.size());
         Iterator<String> iterator = tempHeaders.keySet().iterator();
         String eachKey = null;
         while (iterator.hasNext()) {
            eachKey = iterator.next();
            if (eachKey == null) {
               continue;
            }
            List<String> values = tempHeaders.get(eachKey);
            headers.put(eachKey.toLowerCase(), values);
            System.out.println(eachKey + StringDecoder.decode("") + FileUtils.joinValues(values));
         }

         loaded = true;
         statusCode = FileUtils.parseIntOrDefault(getHeader(StringDecoder.decode("")), ERR_UNSET);
         if (statusCode == ERR_UNSET) {
            errorMessage = "";
         }
         
      } catch (MalformedURLException e) {
         statusCode = ERR_MALFORMED_URL;
         errorMessage = StringDecoder.decode("") + originalUrl + StringDecoder.decode("");
      } catch (UnknownHostException e) {
         statusCode = ERR_UNKNOWN_HOST;
         errorMessage = StringDecoder.decode("") + host;
      } catch (ConnectException e) {
         statusCode = ERR_CONNECT;
         errorMessage = "";
      } catch (javax.net.ssl.SSLHandshakeException e) {
         statusCode = ERR_SSL_HANDSHAKE;
         errorMessage = StringDecoder.decode("") + e.getMessage();
      } catch (IOException e) {
         statusCode = ERR_IO;
         errorMessage = e.getMessage();
      } catch(IllegalArgumentException e) {
         statusCode = ERR_ILLEGAL_ARGUMENT;
         errorMessage = e.getMessage();
      } catch(Throwable t) {
         statusCode = ERR_OTHER;
         errorMessage = t.getMessage();
      }


   }

   /**
    * Returns the values of the header with an empty name.
    * @return the associated header and an empty string if no header(s) were found.
    */
   public String getDefaultHeader() {
      return getHeader("");
   }

   /**
    * Returns the values of the named header joined together. An empty string
    * if the headers were not loaded or the header was not found.
    * @param name the header name, case insensitive
    * @return the header values, an empty string if no headers were found.
    */
   public String getHeader(final String name) {
      if (!loaded) {
         return "";
      }

      if (name == null) {
         return "";
      }

      List<String> values = headers.get(name.toLowerCase());
      if (values == null) {
         return "";
      }
      return FileUtils.joinValues(values);

   }


   public String getRedirectHeader() {
      return getHeader(StringDecoder.decode(""));
   }

   public String getErrorMessage() {
      return errorMessage;
   }

   public int getStatusCode() {
      return statusCode;
   }

   /**
    * Fetches the headers of the URL after normalizing it.
    * @param urlString
    */
   public void fetchUrl(final String urlString) throws VelroniaException {
      final boolean acceptOnlyWellFormedUrl = true;
      fetchHeaders(urlString, acceptOnlyWellFormedUrl);
   }

   public String getContentType() {
      return getHeader(StringDecoder.decode(""));
   }

}
